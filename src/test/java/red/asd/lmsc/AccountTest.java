/*
 * Robolectric tests that drive the login, register, password-reset and WeChat-login screens by
 * typing into fields and clicking buttons. They rely on helpers and a server field from
 * AppTestBase. Assertions check the toasts shown, the activities started and the saved login data.
 * Where a screen opens with the agreement dialog, the test presses its yes button before using the
 * form.
 */
package red.asd.lmsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import red.asd.lmsc.activity.ForgerPwdActivity;
import red.asd.lmsc.activity.LoginActivity;
import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.activity.RegActivity;
import red.asd.lmsc.util.SPUtils;

public class AccountTest extends AppTestBase {

    /**
     * setText changes the field directly, so text watchers fire but no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Returns the login page with its agreement dialog already accepted, so each test starts from
     * that state.
     */
    private static LoginActivity loginPage() {
        LoginActivity login = open(LoginActivity.class, launch(LoginActivity.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_yes).performClick();
        return login;
    }

    /** Asks for an SMS code on the register or reset page and types the one the phone received. */
    private void getCode(Activity page, String mobile) throws Exception {
        type(page, R.id.et_mobile, mobile);
        click(page, R.id.tv_code);
        // Waiting for the sent toast makes sure the code request has finished before the code is
        // typed.
        waitForToast("验证码已发送");
        type(page, R.id.et_code, smsCode(mobile));
    }

    private static void setPasswords(Activity page, String pwd, String cfm) {
        type(page, R.id.et_password, pwd);
        type(page, R.id.et_password_cfm, cfm);
    }

    /**
     * A successful login is shown by MainActivity being started. The intent that started it is
     * returned.
     */
    private static Intent logIn(LoginActivity login, String name, String pwd) {
        type(login, R.id.et_usename, name);
        type(login, R.id.et_password, pwd);
        click(login, R.id.btn_login);
        return waitForStart(MainActivity.class);
    }

    @Test
    public void registerThenLogInWithThatPassword() throws Exception {
        LoginActivity login = loginPage();
        click(login, R.id.btn_reg);
        // The register page opens its own agreement dialog, which is accepted here as well.
        RegActivity reg = open(RegActivity.class, waitForStart(RegActivity.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_yes).performClick();
        String mobile = newMobile();
        getCode(reg, mobile);
        setPasswords(reg, "abc123", "abc123");
        click(reg, R.id.btn_toReg);
        Intent main = waitForStart(MainActivity.class);
        // After registering, the main screen is started with the index page URL carrying the new
        // uid.
        assertTrue(main.getStringExtra("url").contains("lmscindex?uid="));

        LoginActivity again = open(LoginActivity.class, new Intent()); // agreement accepted: no dialog
        logIn(again, mobile, "abc123");
        // Only the login name is remembered; the saved password is empty. A later login page
        // therefore shows the name filled in and the password blank.
        assertEquals(mobile, SPUtils.get(again, "loginname", ""));
        assertEquals("", SPUtils.get(again, "loginpwd", ""));
        LoginActivity third = open(LoginActivity.class, new Intent());
        assertEquals(mobile, ((TextView) third.findViewById(R.id.et_usename)).getText().toString());
        assertEquals("", ((TextView) third.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() throws Exception {
        String mobile = newMobile();
        // The user exists with the old password before the reset starts.
        server.addUser(mobile, "old123");
        LoginActivity login = loginPage();
        click(login, R.id.tv_forget_pwd);
        ForgerPwdActivity reset = open(ForgerPwdActivity.class, waitForStart(ForgerPwdActivity.class));
        getCode(reset, mobile);
        setPasswords(reset, "new456", "new456");
        click(reset, R.id.btn_toFindPwd);
        // A completed reset leads back to the login page.
        LoginActivity next = open(LoginActivity.class, waitForStart(LoginActivity.class));

        type(next, R.id.et_usename, mobile);
        type(next, R.id.et_password, "old123");
        click(next, R.id.btn_login);
        // The old password is refused after the reset, and the new one then reaches the main
        // screen.
        waitForToast("用户名或密码错误");
        logIn(next, mobile, "new456");
    }

    @Test
    public void formsRefuseBadInput() throws Exception {
        LoginActivity login = loginPage();
        // With both fields blank, the empty-field toast appears. With both filled but the
        // agreement unchecked, the agreement toast appears.
        click(login, R.id.btn_login);
        waitForToast("用户名或密码不能为空");
        ((LoginActivity) login).setCheckAgree(false);
        type(login, R.id.et_usename, "a");
        type(login, R.id.et_password, "b");
        click(login, R.id.btn_login);
        waitForToast("请先阅读并同意用户协议和隐私政策");

        RegActivity reg = open(RegActivity.class, new Intent());
        // A seven-digit number fails mobile validation before any code is requested.
        type(reg, R.id.et_mobile, "1390000");
        click(reg, R.id.tv_code);
        waitForToast("手机号输入有误");
        String taken = newMobile();
        server.addUser(taken, "abc123");
        type(reg, R.id.et_mobile, taken);
        click(reg, R.id.tv_code);
        waitForToast("该手机号已注册");
        // After the already-registered refusal, the code button still shows its original label.
        assertEquals(reg.getString(R.string.tv_code), ((TextView) reg.findViewById(R.id.tv_code)).getText().toString());
        getCode(reg, newMobile());
        // A three-character password is outside the 6 to 18 range. The next pair has a valid
        // length but mismatched confirmation, so it fails on the mismatch.
        setPasswords(reg, "abc", "abc");
        click(reg, R.id.btn_toReg);
        waitForToast("请控制密码在6~18位");
        setPasswords(reg, "abc123", "abc124");
        click(reg, R.id.btn_toReg);
        waitForToast("两次密码输入不一致");
    }

    @Test
    public void weChatLogin() {
        LoginActivity login = loginPage();
        // The agreement is checked before WeChat's presence. With WeChat missing, the test asserts
        // that no request reached the SDK stub.
        login.setCheckAgree(false);
        click(login, R.id.btn_wxlogin);
        waitForToast("请先阅读并同意用户协议和隐私政策");
        login.setCheckAgree(true);
        click(login, R.id.btn_wxlogin);
        waitForToast("请先安装微信客户端");
        assertTrue(ShadowWXApi.sent.isEmpty());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package with WeChat's name in the shadow package manager lets the next
        // click send a request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        click(login, R.id.btn_wxlogin);
        // The sent request is a SendAuth with user-info scope and the app's fixed state string.
        SendAuth.Req req = (SendAuth.Req) ShadowWXApi.sent.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("lmscappwxlogin", req.state);
    }
}
