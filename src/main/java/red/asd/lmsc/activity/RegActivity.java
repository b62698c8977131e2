/*
 * Registers a new account by phone number. Tapping the code label posts the number to toAppGetSms
 * and starts a 60-second countdown on that label; a successful reply stores codeKey. Registration
 * checks the form locally, then posts mobile, code, codeKey and password to toAppMobileReg. A
 * successful reply refreshes and saves the user, stores its uid and login key in preferences, and
 * opens the main screen with the index URL. The getCode flag and the countdown work together: the
 * flag blocks repeat code requests until the timer finishes or a failed request resets it early.
 */
package red.asd.lmsc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import red.asd.lmsc.R;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.log.Logger;
import red.asd.lmsc.net.Http2Util;
import red.asd.lmsc.user.UserUtil;
import red.asd.lmsc.util.DialogUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.SPUtils;
import red.asd.lmsc.util.ToastUtil;

/**
 * 注冊页面
 */
public class RegActivity extends CopyRightActivity {

    private EditText et_mobile, et_code, et_password, et_password_cfm;//手机号,验证码,密码,重复密码
    private Button btnToLogin, btnToReg;

    private TextView tv_code; //发出验证码

    /**
     * mobile, code and pwd are captured from the inputs just before a request and read when the
     * request body is built. codeKey stays null until a code reply with status 200 supplies it,
     * and it is kept after the countdown ends.
     */
    private String mobile, code, pwd, codeKey;

    /**
     * Set to true when a code request starts and back to false only in onFinish, so taps on
     * tv_code are ignored while a countdown is running.
     */
    private boolean getCode;

    //等待计时器
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {

        // Runs for 60 seconds in one-second steps and rewrites tv_code with the whole seconds
        // left.
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,400 ms left gives 59 and the label reads
            // "59秒后可再获取".
            String time = String.valueOf((int) (millisUntilFinished / 1000));
            tv_code.setText(time + "秒后可再获取");
        }

        @Override
        public void onFinish() {
            // Also called directly after a failed code request, which restores the label text and
            // clears getCode without waiting out the 60 seconds.
            tv_code.setText(getResources().getString(R.string.tv_code));
            getCode = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        initView();
        //显示用户协议Dialog
        DialogUtil.showAgreeDialog(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks so the timer does not keep updating tv_code after the activity is
        // destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toReg:
                toReg();
                break;
            case R.id.btn_toLogin:
                gotoLoginAct();
                break;
            case R.id.tv_code:
                // A tap during the countdown does nothing; without this check each tap would
                // restart the timer and send another SMS request.
                if (!getCode) {
                    toGetCode();
                }
                break;
        }
    }

    /**
     * 注册
     */
    private void toReg() {
        // Checks run in order and only the first failure is shown. The phone number must be
        // exactly 11 digits, a code must already have been requested, the password must match its
        // confirmation, and the agreement must be accepted.
        mobile = et_mobile.getText().toString();
        code = et_code.getText().toString();
        pwd = et_password.getText().toString();
        String pwdCfm = et_password_cfm.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showToast("请输入手机号");
        } else if (mobile.length() != 11) {
            ToastUtil.showToast("手机号输入有误");
        } else if (!TextUtils.isDigitsOnly(mobile)) {
            ToastUtil.showToast("手机号输入有误");
        } else if (codeKey == null) {
            ToastUtil.showToast("请先获取验证码");
        } else if (TextUtils.isEmpty(code)) {
            ToastUtil.showToast("请输入验证码");
        } else if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showToast("请输入密码");
        } else if (pwd.length() < 6 || pwd.length() > 18) {
            ToastUtil.showToast("请控制密码在6~18位");
        } else if (!pwd.equals(pwdCfm)) {
            ToastUtil.showToast("两次密码输入不一致");
        } else if (!isCheckAgree()) {
            ToastUtil.showToast("请先阅读并同意用户协议和隐私政策");
        } else {
            toMobileReg();
        }
    }


    /**
     * 获取手机验证码接口
     */
    private void toGetCode() {
        mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showToast("请输入手机号");
        } else if (mobile.length() != 11) {
            ToastUtil.showToast("手机号输入有误");
        } else if (!TextUtils.isDigitsOnly(mobile)) {
            ToastUtil.showToast("手机号输入有误");
        } else {
            // The flag and the timer are set before the request goes out, so a second tap made
            // while the request is pending is already blocked.
            getCode = true;
            countDownTimer.start();
            getMobileCode();
        }
    }

    /**
     * 成功获取返回key
     */
    private void getMobileCode() {
        Map<String, String> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("type", "1");
        Http2Util.doPostAsyn(NetWorkUtil.getBaseReqUrl() + "toAppGetSms", map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                boolean succ = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int status = json.getInt("status");
                        // Only status 200 yields a key; the server's msg is shown as the
                        // confirmation.
                        if (status == 200) {
                            codeKey = json.getString("data");
                            String msg = json.getString("msg");
                            if (codeKey != null) {
                                ToastUtil.showToast(getApplicationContext(), msg);
                                succ = true;
                            }
                        } else {
                            // On a server-reported error the server's message is shown, the
                            // countdown is ended early so the user can retry at once, and the
                            // method returns so the generic failure toast is not added.
                            ToastUtil.showToast(getApplicationContext(), json.getString("msg"));
                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // Reached for an empty reply or for a JSON parsing exception; either way the
                // countdown is reset and a retry message is shown.
                if (!succ) {
                    countDownTimer.cancel();
                    countDownTimer.onFinish();
                    ToastUtil.showToast("请求失败,请重试");
                }
            }
        });
    }

    /**
     * 注册接口
     */
    private void toMobileReg() {
        Map<String, String> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("code", code);
        map.put("codeKey", codeKey);
        map.put("pwd", pwd);

        Http2Util.doPostAsyn(NetWorkUtil.getBaseReqUrl() + "toAppMobileReg", map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                boolean succ = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getInt("status") == 200) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                // On success the shared UserInfo instance is updated from data and
                                // persisted. Its uid and login key are also written under loginuid
                                // and loginkey before the main screen opens.
                                UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
                                UserUtil.refreshUser(userInfo, data);
                                UserInfo.saveUserInfo(getApplicationContext(), userInfo);
                                String url = NetWorkUtil.getIndexUrl(userInfo);
                                SPUtils.put(getApplicationContext(), "loginuid", userInfo.getUid());
                                SPUtils.put(getApplicationContext(), "loginkey", userInfo.getAppLoginKey());
                                gotoMainAct(url);
                                succ = true;
                            }
                        } else {
                            // The server's error message is shown and the method returns, so the
                            // generic failure toast below does not also appear.
                            ToastUtil.showToast(json.getString("msg"));
                            return;
                        }
                    } catch (Exception e) {
                    }
                    // 注册成功后提示服务器返回的信息
                    if (succ) {
                        // The reply is parsed again only to show its msg. If msg is missing, the
                        // toast is skipped, but the registration and navigation above have already
                        // happened.
                        try {
                            JSONObject json = new JSONObject(result);
                            String msg = json.getString("msg");
                            ToastUtil.showToast(msg);
                        } catch (Exception e) {
                        }
                    }

                }
                if (!succ) {
                    // Covers an empty reply, a parsing exception, and a status-200 reply that did
                    // not reach the navigation step.
                    ToastUtil.showToast("获取失败,请重试");
                }
            }
        });
    }

    /**
     * 回到登录页面
     */
    private void gotoLoginAct() {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        // Closes the registration screen so going back from login does not return to it.
        finish();
    }


    private void gotoMainAct(String url) {
        Intent main = new Intent(getApplicationContext(), MainActivity.class);
        main.putExtra("url", url);
        startActivity(main);
        finish();
    }


    @Override
    public void initView() {
        // The parent setup runs first, then the views are bound. The agreement checkbox is shown
        // with the agreed state set to false, so toReg's agreement check needs the user to agree
        // on this screen.
        super.initView();
        et_mobile = findViewById(R.id.et_mobile);
        et_code = findViewById(R.id.et_code);
        et_password = findViewById(R.id.et_password);
        et_password_cfm = findViewById(R.id.et_password_cfm);
        tv_code = findViewById(R.id.tv_code);
        btnToLogin = findViewById(R.id.btn_toLogin);
        btnToReg = findViewById(R.id.btn_toReg);
        this.showCheckBox();
        this.setCheckAgree(false);
    }
}
