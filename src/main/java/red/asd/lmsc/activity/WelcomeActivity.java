/*
 * Entry screen that fetches public configuration from the server, saves it, and then either logs
 * in a stored user automatically or opens the login screen. getPublicData runs on creation and
 * again on each tap of the layout while no request is pending; the static isRequesting flag blocks
 * overlapping requests. After the data is saved, checkActivity picks automatic login only when a
 * stored user exists and the current agreement version has been accepted. The automatic-login
 * reply decides between the main and login screens, and each of its failure paths ends at login.
 */
package red.asd.lmsc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import red.asd.lmsc.R;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.log.Logger;
import red.asd.lmsc.net.Http2Util;
import red.asd.lmsc.user.UserUtil;
import red.asd.lmsc.util.HttpUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.SPUtils;
import red.asd.lmsc.util.ToastUtil;

/**
 * 欢迎页类
 *
 * @describe APP指定初始页面
 */
public class WelcomeActivity extends Activity {

    LinearLayout linearLayout;
    /**
     * Static, so its value is shared by every instance of this activity for the life of the
     * process.
     */
    private static boolean isRequesting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launch only brings an existing task to the front, this new instance closes at
        // once instead of restarting the startup flow.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        // 隐藏状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();
        getPublicData();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        linearLayout = findViewById(R.id.wel);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are how a failed fetch is retried; while a request is in flight they only
                // show a waiting message.
                if (!isRequesting) {
                    getPublicData();
                } else {
                    ToastUtil.showToast("正在获取服务器数据,请稍候");
                }
            }
        });
    }

    /**
     * 等待失败可手动重新get
     */
    private void getPublicData() {
        // Set before the request is sent and cleared first thing in the callback, whatever the
        // result, so a later tap can retry.
        isRequesting = true;
        final HashMap<String, String> map = new HashMap<>();
        HttpUtil.doPostAsyn(NetWorkUtil.getPublicDateUrl(), map, new HttpUtil.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                isRequesting = false;
                Logger.i("返回结果：" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // The configuration is saved before checkActivity runs. For a non-200
                        // status, an exception or an empty reply, the screen stays open with a
                        // message, waiting for a tap.
                        if (json.getInt("status") == 200) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                NetWorkUtil.saveData(getApplicationContext(), data);
                                checkActivity();
                            }
                        } else {
                            ToastUtil.showToast(json.getString("msg"));
                        }
                    } catch (Exception e) {
                        ToastUtil.showToast("服务器异常,请点击重试");
                    }
                } else {
                    ToastUtil.showToast("服务器异常,请点击重试");
                }
            }
        });
    }

    /**
     * 判断是否自动登录
     */
    private void checkActivity() {
        // The preference key joins "agreeXYShow" with the agreement version from NetWorkUtil, so
        // agreeing to one version does not count for another. The default false means a missing
        // entry is treated as not agreed.
        Boolean agreexy = (Boolean) SPUtils.get(this, "agreeXYShow" + NetWorkUtil.getXYVer(), false);
        UserInfo userInfo = UserUtil.getFirstUser(getApplicationContext());
        // Both conditions are needed; a stored user who has not accepted the current agreement
        // version goes to the login screen instead.
        if (userInfo != null && agreexy) {
            //存在用户且已同意协议,进入自动登录流程
            autoLogin(userInfo.getUid(), userInfo.getAppLoginKey());
        } else {
            startLoginActivity();
        }
    }

    /**
     * 自动登录接口
     */
    private void autoLogin(String uid, String key) {
        Map<String, String> map = new HashMap<>();
        map.put("loginType", "1");
        map.put("uid", uid);
        map.put("appLoginKey", key);
        Http2Util.doPostAsyn(NetWorkUtil.getAutoLoginUrl(), map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                boolean succ = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // On status 200 with data, the shared UserInfo is refreshed and saved
                        // before the main screen opens. Any other outcome leaves succ false.
                        if (json.getInt("status") == 200) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
                                UserUtil.refreshUser(userInfo, data);
                                UserInfo.saveUserInfo(getApplicationContext(), userInfo);
                                startMainActivity();
                                succ = true;
                            }
                        } else {
                            ToastUtil.showToast(json.getString("msg"));
                        }
                    } catch (Exception e) {
                    }
                } else {
                    ToastUtil.showToast("网络异常");
                }
                // Non-200 replies, parsing exceptions and empty replies all end here, so a failed
                // automatic login always falls back to the login screen after its message.
                if (!succ) {
                    startLoginActivity();
                }
            }
        });
    }

    private void startLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        // Closes the welcome screen so back navigation does not return to it.
        finish();
    }

    private void startMainActivity() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }


    private void test() {
        TimerTask task = new TimerTask() {
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.this.finish();
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 2000);
    }

}
