/*
 * Drives MainActivity as the welcome page opens it, with accounts stored through
 * AppTestBase.storedAccount. It checks the account drawer, the account list dialog, adding
 * accounts by page link, the bottom bar's WebView navigation and the notification listener
 * service. Most steps act on real views or on the static MainActivity.webView and then idle the
 * main looper or wait with waitFor, since the app's requests answer on background threads and post
 * back there. Accounts are compared through label, the name(uid:…) text that both the drawer
 * header and the list rows show.
 */
package red.asd.lmsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import red.asd.lmsc.activity.LoginActivity;
import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.service.NoticeListener;
import red.asd.lmsc.user.UserUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.SPUtils;

public class MainScreenTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensFirstAccountsPageAndSwitchesThroughTheAccountList() {
        String a = storedAccount("secret1").getUid();
        UserInfo b = storedAccount("secret2");
        // The welcome page's auto login refreshes the cached UserInfo object, which is b: keep copies.
        String b0Sid = b.getSid(), bUid = b.getUid();
        MainActivity main = openMain().get();
        // The first stored account is the one shown, so its index page has to load before the
        // drawer is opened.
        waitForPage(a);
        assertOnScreen("the page", main.findViewById(R.id.image_more));
        // Opening the drawer slides the panes, and settlePanes runs that slide to its end before
        // any positions are checked.
        tapCentre(main.findViewById(R.id.image_show));
        settlePanes();
        assertOnScreen("the drawer", main.findViewById(R.id.lv));
        // The right pane's left edge at or past the left pane's right edge means the page has slid
        // fully aside and no longer overlaps the drawer.
        assertTrue("the page covers the drawer",
                main.findViewById(R.id.fragment_right).getLeft() >= main.findViewById(R.id.fragment_left).getRight());
        String agent = MainActivity.webView.getSettings().getUserAgentString();
        // Only the suffix is checked, so the test holds whatever the WebView's default user agent
        // in front of it is.
        assertTrue(agent, agent.endsWith("/lmscapp1.2.6"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, MainActivity.webView.getSettings().getMixedContentMode());
        assertEquals(label(a), drawerName(main));

        // The dialog is opened directly rather than by a tap, then taken as the newest dialog.
        main.lf.showUserDialog();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView lv = find(list.getWindow().getDecorView(), ListView.class);
        // getDropDownView(0) builds the first entry as the drop-down would show it, apart from the
        // rows already laid out.
        TextView dropDown = ((BaseAdapter) lv.getAdapter()).getDropDownView(0, null, lv).findViewById(R.id.tv_uid_name);
        assertEquals(label(a), dropDown.getText().toString());
        // Keeps the object shown before the switch, to check afterwards that switching replaced
        // MainActivity.userInfo instead of rewriting it.
        UserInfo shown = MainActivity.userInfo;
        row(list, bUid).findViewById(R.id.tv_uid_name).performClick();
        // Switching gives b a new sid, so the stored sid moving away from b0Sid marks the switch
        // as done.
        waitFor("switch to " + bUid, () -> !b0Sid.equals(UserUtil.getUser(app, bUid).getSid()));
        waitForPage(bUid);
        settlePanes();
        assertOnScreen("the page", main.findViewById(R.id.image_more));
        assertFalse(list.isShowing());
        assertEquals(label(bUid), drawerName(main));
        assertEquals("the account shown before keeps its data", a, shown.getUid());
    }

    @Test
    public void removingAndExitingAccountsUpdatesTheListUntilLoginOpens() {
        String a = storedAccount("secret1").getUid();
        String b = storedAccount("secret2").getUid();
        String c = storedAccount("secret3").getUid();
        MainActivity main = openMain().get();
        waitForPage(a);

        main.lf.showUserDialog();
        Dialog list = ShadowDialog.getLatestDialog();
        // Deletes c, the last of three, so a and b stay and their order in the stored list can be
        // compared.
        row(list, c).findViewById(R.id.iv_uid_delete).performClick();
        confirm();
        waitForToast("移除成功");
        assertEquals(Arrays.asList(label(a), label(b)), UserUtil.getUsers(app));
        // The open dialog's adapter must shrink as well, not only the stored list.
        assertEquals(2, find(list.getWindow().getDecorView(), ListView.class).getAdapter().getCount());
        list.dismiss();

        // Position 2 ends the shown account: after confirming, one of the two accounts is left and
        // the page moves to b.
        drawerItem(main, 2);
        confirm();
        assertEquals(1, UserUtil.getUserCount(app));
        waitForPage(b);
        assertEquals(label(b), drawerName(main));
        // Blanks the page so the next waitForPage can only pass once the home button has loaded
        // b's index again.
        MainActivity.webView.loadUrl("about:blank");
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        waitForPage(b);

        // Ending the last account empties the store, getUsers then gives null rather than an empty
        // list, and the screen finishes after starting LoginActivity.
        drawerItem(main, 2);
        confirm();
        assertEquals(0, UserUtil.getUserCount(app));
        assertNull(UserUtil.getUsers(app));
        assertEquals(new ComponentName(app, LoginActivity.class), component(shadowOf(main).getNextStartedActivity()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void addingAnAccountByItsPageLink() {
        String a = storedAccount("secret1").getUid();
        storedAccount("secret2");
        MainActivity main = openMain().get();
        waitForPage(a);
        Map<String, String> c = server.addUser(newMobile(), "secret3");
        UserInfo shown = MainActivity.userInfo;

        // The link carries c's uid and the sid the server issued; addByLink types it into the
        // dialog from drawer position 1 and confirms.
        addByLink(main, server.getBaseUrl() + "lmscindex?uid=" + c.get("uid") + "&sid=" + c.get("sid"));
        waitForToast("添加成功");
        assertEquals("the account shown before keeps its data", a, shown.getUid());
        assertEquals(3, UserUtil.getUserCount(app));
        waitForPage(c.get("uid"));
        // The account is stored with a sid other than the one in the link.
        assertNotEquals(c.get("sid"), UserUtil.getUser(app, c.get("uid")).getSid());

        // A link that is not an index page, and a uid already added, are each refused with a
        // toast, and the count stays at 3.
        addByLink(main, server.getBaseUrl() + "showPro?spid=7");
        waitForToast("不支持的链接,请复制主页链接");
        addByLink(main, server.getBaseUrl() + "lmscindex?uid=" + a + "&sid=0123");
        waitForToast("此账号已添加，请勿重复添加");
        assertEquals(3, UserUtil.getUserCount(app));
    }

    @Test
    public void bottomBarGoesBackForwardAndRefreshes() {
        storedAccount("secret1");
        MainActivity main = openMain().get();
        BottomNavigationView bar = main.findViewById(R.id.navigation);
        ShadowWebView web = shadowOf(MainActivity.webView);

        // With an empty history both buttons only toast; the counts of 1 checked further down also
        // prove these taps called neither goBack nor goForward.
        bar.setSelectedItemId(R.id.navigation_back);
        assertEquals("不能再后退了", ShadowToast.getTextOfLatestToast());
        bar.setSelectedItemId(R.id.navigation_go);
        assertEquals("不能再前进了", ShadowToast.getTextOfLatestToast());

        String first = server.getBaseUrl() + "showPro?spid=1", second = server.getBaseUrl() + "showPro?spid=2";
        // Two entries leave the WebView on the second, so back moves to the first and forward
        // returns to the second, which getOriginalUrl follows.
        web.pushEntryToHistory(first);
        web.pushEntryToHistory(second);
        bar.setSelectedItemId(R.id.navigation_back);
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(first, MainActivity.webView.getOriginalUrl());
        bar.setSelectedItemId(R.id.navigation_go);
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(second, MainActivity.webView.getOriginalUrl());

        bar.setSelectedItemId(R.id.navigation_refresh);
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void noticeListenerRunsInForegroundOnlyWithNotificationAccess() {
        storedAccount("secret1");
        ComponentName listener = new ComponentName(app, NoticeListener.class);
        // The setting lists enabled listeners separated by colons; another app's entry comes
        // first, so the app has to find its own among several.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.other/.Listener:" + listener.flattenToString());
        ActivityController<MainActivity> main = openMain();
        // With access granted, opening the main screen starts NoticeListener.
        assertEquals(listener, component(shadowOf(app).getNextStartedService()));

        // Robolectric only records the start, so the service is built here to run its create,
        // which must put it in the foreground with a notification.
        NoticeListener service = Robolectric.buildService(NoticeListener.class).create().get();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertNotNull("no foreground notification", notice);
        assertEquals("料码商城正在运行", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // After access is removed, a pause and resume makes the activity check again: it stops the
        // service and starts nothing.
        main.pause().resume();
        assertEquals(listener, component(shadowOf(app).getNextStoppedService()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** MainActivity as the welcome page opens it after auto-logging in the first stored account. */
    private ActivityController<MainActivity> openMain() {
        SPUtils.put(app, "agreeXYShow1", true);
        // launch opens the welcome page from the launcher intent and waits for it to start
        // MainActivity; the activity is then built from that very intent.
        return Robolectric.buildActivity(MainActivity.class, launch(MainActivity.class)).setup();
    }

    /** Touches the view's centre through its window, as a finger would, so a view over it could take the tap. */
    private static void tapCentre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates is the location plus half the size: a 100x40 view at (20,
        // 300) is tapped at (70, 320).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // DOWN and UP at the same point 50 ms apart make a tap, which goes through the root's
        // normal touch dispatch.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the panes' slide to its end: Robolectric draws no frames, which would run it. */
    private static void settlePanes() {
        // 60 steps of 16 ms move the clock 960 ms, and computeScroll after each step moves the
        // pane by the scroller's progress, as a drawn frame would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            MainActivity.spl.computeScroll();
        }
    }

    /** Waits until the WebView shows the stored account's index page. */
    private void waitForPage(String uid) {
        // Compares with the index URL built from the account as stored now, so after a new login
        // only the URL with the fresh sid matches.
        waitFor("index page of " + uid, () -> NetWorkUtil.getIndexUrl(UserUtil.getUser(app, uid))
                .equals(shadowOf(MainActivity.webView).getLastLoadedUrl()));
    }

    private String label(String uid) {
        return UserUtil.getUser(app, uid).getName() + "(uid:" + uid + ")";
    }

    private static ComponentName component(Intent intent) {
        // Gives null for a null intent, which the shadows return when nothing was started or
        // stopped.
        return intent == null ? null : intent.getComponent();
    }

    private static String drawerName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.name)).getText().toString();
    }

    private static void drawerItem(MainActivity main, int position) {
        ListView lv = main.findViewById(R.id.lv);
        // getChildAt counts the visible rows, so it matches the list position only while the list
        // is not scrolled.
        lv.performItemClick(lv.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addByLink(MainActivity main, String link) {
        // Cleared so waitForToast cannot pass on the same text left over from an earlier link.
        ShadowToast.reset();
        drawerItem(main, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(link);
        confirm();
    }

    /** Taps the positive button of the newest dialog. */
    private static void confirm() {
        // Idles first so the dialog from the last click exists, and again afterwards so the
        // button's work runs.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the account list dialog that shows the uid. */
    private static View row(Dialog list, String uid) {
        // Idling lets the list lay out its rows; only the rows laid out are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = find(list.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView name = lv.getChildAt(i).findViewById(R.id.tv_uid_name);
            // Matched by the (uid:…) suffix, since the name part can change after a login.
            if (name.getText().toString().endsWith("(uid:" + uid + ")")) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + uid + " among " + lv.getChildCount());
    }

    /**
     * Depth-first, starting with the view itself; returns the first view of the type, or null when
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
