/*
 * Resets a forgotten password by SMS code. Tapping the code link checks the phone number, starts a
 * 60-second countdown and posts a request whose reply supplies codeKey; the reset button then
 * validates the fields and posts mobile, code, codeKey and the new password, returning to login on
 * success. The getCode flag and the timer together block repeat code requests until the countdown
 * ends or a request fails.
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
import red.asd.lmsc.log.Logger;
import red.asd.lmsc.net.Http2Util;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.ToastUtil;

public class ForgerPwdActivity extends CopyRightActivity {
    private EditText et_mobile, et_code, et_password, et_password_cfm;
    private TextView tv_code;
    private Button btnToLogin, btnToFindPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initView();
    }

    /**
     * Dispatches taps by view id; the code link is ignored while getCode is true, that is, while a
     * countdown runs.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_toFindPwd:
                toCheckFindPwd();
                break;
            case R.id.btn_toLogin:
                gotoLoginAct();
                break;
            case R.id.tv_code:
                if (!getCode) {
                    toGetCode();
                }
                break;
        }
    }

    /**
     * Shared between validation and the asynchronous requests; codeKey stays null until a code
     * request succeeds, which toCheckFindPwd uses to demand a code first.
     */
    private String mobile, code, codeKey, pwd;

    /**
     * Checks run in order and stop at the first failure: phone present, exactly 11 characters,
     * digits only, code key obtained, code entered, password 6 to 18 characters inclusive, both
     * entries equal. For example "1380013800a" passes the length test but fails isDigitsOnly, and
     * a 5-character password is rejected while an 18-character one passes.
     */
    private void toCheckFindPwd() {
        mobile = et_mobile.getText().toString();
        code = et_code.getText().toString();
        pwd = et_password.getText().toString();
        String cfm = et_password_cfm.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showToast(this, "请输入手机号");
            return;
        }

        if (mobile.length() != 11) {
            ToastUtil.showToast(this, "手机号输入有误");
            return;
        }
        if (TextUtils.isDigitsOnly(mobile)) {
            if (codeKey == null) {
                ToastUtil.showToast(this, "请先获取验证码");
                return;
            }
            if (TextUtils.isEmpty(code)) {
                ToastUtil.showToast(this, "请输入验证码");
                return;
            }
            if (TextUtils.isEmpty(pwd)) {
                ToastUtil.showToast(this, "请输入密码");
                return;
            }
            if (pwd.length() < 6 || pwd.length() > 18) {
                ToastUtil.showToast(this, "请控制密码在6~18位");
                return;
            }
            if (pwd.equals(cfm)) {
                toFindPwd();
            } else {
                ToastUtil.showToast(this, "两次密码输入不一致");
            }

        } else {
            ToastUtil.showToast(this, "手机号输入有误");
        }

    }

    /**
     * True from the moment a code request starts until onFinish resets it.
     */
    private boolean getCode;
    /**
     * Counts down 60 seconds in one-second ticks; each tick shows whole seconds left, so 45300 ms
     * remaining shows 45.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String timer = String.valueOf((int) (millisUntilFinished / 1000));
            tv_code.setText(timer + "秒后可再获取");
        }

        @Override
        public void onFinish() {
            tv_code.setText(getResources().getString(R.string.tv_code));
            getCode = false;
        }
    };

    private void toGetCode() {
        mobile = et_mobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showToast(this, "请输入手机号");
        } else if (mobile.length() != 11) {
            ToastUtil.showToast(this, "手机号输入有误");
        } else if (TextUtils.isDigitsOnly(mobile)) {
            // The flag and countdown start before the network call, so a second tap during the
            // request is already ignored.
            getCode = true;
            countDownTimer.start();
            getMobileCode();
        } else {
            ToastUtil.showToast(this, "手机号输入有误");
        }
    }

    private void getMobileCode() {
        Map<String, String> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("type", "2");
        Http2Util.doPostAsyn(NetWorkUtil.getBaseReqUrl() + "toAppGetSms", map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                boolean isJsonSuc = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            codeKey = jsonObject.getString("data");
                            if (codeKey != null) {
                                ToastUtil.showToast(getApplicationContext(), jsonObject.getString("msg"));
                                isJsonSuc = true;
                            }
                        } else {
                            ToastUtil.showToast(getApplicationContext(), jsonObject.getString("msg"));
                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                            // Returning here skips the generic failure toast, since the server
                            // message was already shown.
                            return;
                        }
                    } catch (Exception e) {
                        isJsonSuc = false;
                    }
                }
                if (!isJsonSuc) {
                    countDownTimer.cancel();
                    countDownTimer.onFinish();
                    ToastUtil.showToast(getApplicationContext(), "请求失败,请重试");
                }
            }
        });
    }

    private void toFindPwd() {
        Map<String, String> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("code", code);
        map.put("codeKey", codeKey);
        map.put("pwd", pwd);
        Http2Util.doPostAsyn(NetWorkUtil.getBaseReqUrl() + "toAppFindLoginPwd", map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                boolean isJsonSuc = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            isJsonSuc = true;
                            ToastUtil.showToast(getApplicationContext(), jsonObject.getString("msg"));
                            gotoLoginAct();
                        } else {
                            ToastUtil.showToast(getApplicationContext(), jsonObject.getString("msg"));
                            return;
                        }
                    } catch (Exception e) {
                        isJsonSuc = false;
                    }
                }
                if (!isJsonSuc) {
                    ToastUtil.showToast(getApplicationContext(), "获取失败,请重试");
                }
            }
        });
    }

    /**
     * Cancelling stops pending ticks from writing to tv_code after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Finishing this screen keeps back from returning to it.
     */
    private void gotoLoginAct() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoMainAct(String loginToken) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("url", loginToken);
        startActivity(intent);
        finish();
    }

    /**
     * Calls the parent first so the agreement links are wired, then binds this screen's fields.
     */
    @Override
    public void initView() {
        super.initView();
        et_mobile = findViewById(R.id.et_mobile);
        et_code = findViewById(R.id.et_code);
        et_password = findViewById(R.id.et_password);
        et_password_cfm = findViewById(R.id.et_password_cfm);
        tv_code = findViewById(R.id.tv_code);
        btnToLogin = findViewById(R.id.btn_toLogin);
        btnToFindPwd = findViewById(R.id.btn_toFindPwd);
    }
}
