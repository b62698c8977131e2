/*
 * Signs the user in either with a login name and password or through the WeChat SDK. Each time the
 * screen starts, the consent checkbox is restored from preferences and the agreement dialog opens
 * if consent is missing; both login paths refuse to proceed until the box is checked. A successful
 * password login refreshes and saves the UserInfo instance, remembers the login name and opens the
 * main screen.
 */
package red.asd.lmsc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import red.asd.lmsc.R;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.log.Logger;
import red.asd.lmsc.net.Http2Util;
import red.asd.lmsc.user.UserUtil;
import red.asd.lmsc.util.DesUtil;
import red.asd.lmsc.util.DialogUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.SPUtils;
import red.asd.lmsc.util.ToastUtil;
import red.asd.lmsc.util.WxUtil;

public class LoginActivity extends CopyRightActivity {
    private EditText et_usename, et_password;
    private TextView tv_forget_pwd;
    private Button btnLogin, btnReg, btnWXLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initView();
        // Makes the consent checkbox visible here; its checked state is set later in onStart from
        // the saved preference.
        showCheckBox();
    }

    /**
     * Reads the versioned consent flag, defaulting to false when never stored; false unchecks the
     * box and opens the agreement dialog.
     */
    private void showAgreeDialog() {
        boolean agreeXYShow = (boolean) SPUtils.get(this, "agreeXYShow" + NetWorkUtil.getXYVer(), false);
        if (agreeXYShow) {
            setCheckAgree(true);
        } else {
            setCheckAgree(false);
            DialogUtil.showAgreeDialog(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showAgreeDialog();
    }

    String usename, password;
    boolean isClick;

    /**
     * Dispatches taps by view id; password login checks consent inside checkLogin, WeChat login
     * checks it here.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reg:
                gotoRegAct();
                break;
            case R.id.tv_forget_pwd:
                gotoForgetPwdAct();
                break;
            case R.id.btn_login:
                checkLogin();
                break;
            case R.id.btn_wxlogin:
                if (!isCheckAgree()) {
                    ToastUtil.showToast("请先阅读并同意用户协议和隐私政策");
                } else {
                    checkWXLogin();
                }
                break;
        }
    }

    private void gotoRegAct() {
        Intent intent = new Intent(getApplicationContext(), RegActivity.class);
        startActivity(intent);

    }

    private void gotoForgetPwdAct() {
        Intent intent = new Intent(getApplicationContext(), ForgerPwdActivity.class);
        startActivity(intent);
    }

    /**
     * The SDK client is created and the app registered before the install check; without the
     * installed client only a toast is shown. The request asks for the snsapi_userinfo scope with
     * a fixed state string.
     */
    private void checkWXLogin(){
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // 将应用的appId注册到微信
        api.registerApp("YOUR_WX_APP_ID");
        if (!WxUtil.isWeChatAppInstalled(this, api)) {
            ToastUtil.showToast("请先安装微信客户端");
        } else {
            // send oauth request
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "lmscappwxlogin";
            api.sendReq(req);
        }
    }

    /**
     * Both fields are trimmed, so input of only spaces counts as empty; the empty check comes
     * before the consent check.
     */
    private void checkLogin() {
        isClick = false;
        usename = et_usename.getText().toString().trim();
        password = et_password.getText().toString().trim();
        if (!TextUtils.isEmpty(usename) && !TextUtils.isEmpty(password)) {
            if (!isCheckAgree()) {
                ToastUtil.showToast("请先阅读并同意用户协议和隐私政策");
                return;
            }
            gotoLogin();
        } else {
            ToastUtil.showToast("用户名或密码不能为空");
        }
    }

    private void gotoLogin() {
        Map<String, String> map = new HashMap<>();
        map.put("loginname", usename);
        // The password goes through DesUtil.getEncStr before sending; the login name is sent as
        // trimmed.
        map.put("password", DesUtil.getEncStr(password));
        Http2Util.doPostAsyn(NetWorkUtil.getLoginUrl(), map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        // The data object must be present: getJSONObject throws when it is
                        // missing, and the catch turns that into the network-error toast. Other
                        // statuses show the server's message.
                        if (status == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data != null) {
                                UserInfo instance = UserInfo.getInstance(getApplicationContext());
                                UserUtil.refreshUser(instance, data);
                                UserInfo.saveUserInfo(getApplicationContext(), instance);
                                SPUtils.put(getApplicationContext(), "loginname", usename);
                                // Any stored password is dropped after a successful login, so
                                // later visits prefill only the login name.
                                SPUtils.remove(getApplicationContext(), "loginpwd");
                                gotoMainAct();
                            }
                        } else {
                            ToastUtil.showToast(getApplicationContext(), jsonObject.getString("msg"));
                        }
                    } catch (Exception e) {
                        ToastUtil.showToast("网络异常");
                    }
                } else {
                    ToastUtil.showToast("网络异常");
                }
            }
        });
    }

    /**
     * Finishing removes the login screen from the back stack, so back from the main screen does
     * not return to it.
     */
    private void gotoMainAct() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void initView() {
        super.initView();
        et_usename = findViewById(R.id.et_usename);
        et_password = findViewById(R.id.et_password);
        tv_forget_pwd = findViewById(R.id.tv_forget_pwd);
        btnLogin = findViewById(R.id.btn_login);
        btnReg = findViewById(R.id.btn_reg);
        btnWXLogin = findViewById(R.id.btn_wxlogin);
        // Appending "" turns the stored preference value into text; an absent key yields the empty
        // default.
        et_usename.setText(SPUtils.get(getApplicationContext(), "loginname", "") + "");
        et_password.setText(SPUtils.get(getApplicationContext(), "loginpwd", "") + "");
    }
}
