package red.asd.lmsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.activity.WelcomeActivity;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.receiver.PushMessageReceiver;
import red.asd.lmsc.util.NetWorkUtil;
import shopserver.ShopServer;

/** Runs the app's real activities under Robolectric against the server stand-in. */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.ensureStarted(ShopServer.DEFAULT_PORT);
        // Robolectric keeps the app's classes between tests: clear the app's static state.
        setStatic(UserInfo.class, "userInfo", null);
        setStatic(NetWorkUtil.class, "reqKey", null);
        setStatic(NetWorkUtil.class, "xyVer", null);
        setStatic(WelcomeActivity.class, "isRequesting", false);
        MainActivity.hasReceiver = false;
        MainActivity.isForeground = false;
        PushMessageReceiver.setJpushUrl(null);
        ShadowWXApi.reset();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds (background requests call back there). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the view has a height and a visible part inside its window. */
    protected static void assertOnScreen(String what, View view) {
        View root = view.getRootView();
        Rect rect = new Rect();
        assertTrue(what + " is not on screen", view.isShown() && view.getHeight() > 0
                && view.getGlobalVisibleRect(rect) && rect.intersect(0, 0, root.getWidth(), root.getHeight()));
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the app starts an activity, and returns its intent. */
    protected static Intent nextStarted(String what) {
        Intent[] next = new Intent[1];
        waitFor(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until the app starts an activity, checks its class and returns the intent. */
    protected static Intent waitForStart(Class<?> expected) {
        Intent next = nextStarted("start of " + expected.getSimpleName());
        assertNotNull(next.getComponent());
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the app from its launcher and returns the screen the welcome page goes to. */
    protected static Intent launch(Class<?> expected) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(WelcomeActivity.class, launcher);
        return waitForStart(expected);
    }

    protected static String newMobile() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** The newest code that the stand-in's SMS gateway sent to the mobile, as a phone would read it. */
    protected String smsCode(String mobile) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(server.getOutboxPath()), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(mobile + " ")) {
                return lines.get(i).replaceAll(".*[^0-9]([0-9]{6})$", "$1");
            }
        }
        throw new AssertionError("no SMS to " + mobile);
    }

    /** An account that the server knows, stored on the device as a past login would have. */
    protected UserInfo storedAccount(String password) {
        Map<String, String> fields = server.addUser(newMobile(), password);
        UserInfo user = new UserInfo();
        user.setUid(fields.get("uid"));
        user.setSuid(fields.get("suid"));
        user.setSid(fields.get("sid"));
        user.setName(fields.get("name"));
        user.setHeadimgurl(fields.get("headimgurl"));
        user.setAppLoginKey(fields.get("appLoginKey"));
        UserInfo.saveUserInfo(RuntimeEnvironment.getApplication(), user);
        return user;
    }
}
