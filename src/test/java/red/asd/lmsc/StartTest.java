/*
 * Tests the app's start-up paths under Robolectric. A first launch shows the agreement dialog over
 * the login screen with the box unticked. A stored account plus the agreement flag signs in again
 * on its own. An unreachable server gives a toast, and a tap then retries. Accepting the agreement
 * ticks the box and saves the flag, and the privacy link opens the web view on the agreement page.
 * The tests share the base class's server and the state kept in SPUtils and UserInfo, so each one
 * must leave the server running.
 */
package red.asd.lmsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import red.asd.lmsc.activity.LoginActivity;
import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.activity.MyWebviewActivity;
import red.asd.lmsc.activity.WelcomeActivity;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.SPUtils;
import red.asd.lmsc.view.AgreeDialog;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartOpensLoginWithAgreementDialog() {
        LoginActivity login = open(LoginActivity.class, launch(LoginActivity.class));
        // The latest dialog is read straight after opening, so the agreement dialog must already
        // be shown during the activity's start-up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreeDialog);
        assertTrue(dialog.isShowing());
        // The login screen's agree box stays unticked until the agreement is accepted, because no
        // agreement flag has been stored in this test.
        assertFalse(login.isCheckAgree());
    }

    @Test
    public void storedAccountWithAgreementLogsInAutomatically() {
        UserInfo user = storedAccount("secret1");
        String oldSid = user.getSid();
        // Stores the same "agreeXYShow" plus version flag that the last test reads back, with the
        // version written as 1, so MainActivity starts without asking again.
        SPUtils.put(RuntimeEnvironment.getApplication(), "agreeXYShow1", true);
        launch(MainActivity.class);
        UserInfo now = UserInfo.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(user.getUid(), now.getUid());
        // The uid must still be the stored account. A different sid shows that start-up made a
        // fresh login request instead of only reusing the stored session.
        assertFalse(oldSid.equals(now.getSid()));
    }

    @Test
    public void serverDownToastsAndTapRetries() {
        WelcomeActivity welcome;
        // The server is stopped before the welcome screen opens, so its first request fails and
        // the error toast appears.
        server.stop();
        try {
            welcome = open(WelcomeActivity.class, new Intent());
            waitForToast("服务器异常,请点击重试");
        } finally {
            server.start();
        }
        // The tap comes after the restart, so the retried request can reach the server, and the
        // test then waits for the login screen to be started.
        welcome.findViewById(R.id.wel).performClick();
        waitForStart(LoginActivity.class);
    }

    /** Real text measuring, so that the dialog's text takes its real height. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void agreeTicksAndIsRememberedAndLinksOpenTheAgreement() {
        LoginActivity login = open(LoginActivity.class, launch(LoginActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertOnScreen("不同意", dialog.findViewById(R.id.btn_agree_no));
        assertOnScreen("同意", dialog.findViewById(R.id.btn_agree_yes));
        // Tapping agree must close the dialog, tick the login box and save the flag under the key
        // for the current agreement version.
        dialog.findViewById(R.id.btn_agree_yes).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(((CheckBox) login.findViewById(R.id.checkBox_agree)).isChecked());
        assertEquals(true, SPUtils.get(login, "agreeXYShow" + NetWorkUtil.getXYVer(), false));

        login.findViewById(R.id.tv_yinsi_xieyi).performClick();
        // The link starts an activity rather than opening the page itself, so the started intent
        // is checked and then opened by hand to inspect its WebView.
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(MyWebviewActivity.class.getName(), page.getComponent().getClassName());
        MyWebviewActivity web = open(MyWebviewActivity.class, page);
        assertEquals(NetWorkUtil.getYinSiXYUrl(), shadowOf((android.webkit.WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
    }
}
