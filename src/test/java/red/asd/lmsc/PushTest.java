/*
 * Sends the broadcasts that JPush delivers through the application, so the receiver in the
 * manifest handles them, and checks what the app does. An opened notification's url is loaded in
 * MainActivity.webView when the main screen runs. When the main screen has not been opened, the
 * welcome page starts and the url is loaded once as the main screen opens. A custom message is
 * shown as a toast while the main screen is in front.
 */
package red.asd.lmsc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.activity.WelcomeActivity;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.util.SPUtils;

public class PushTest extends AppTestBase {

    /** What the push service broadcasts; the manifest's receiver gets it. */
    private static void push(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static String loadedUrl() {
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    @Test
    public void openedNotificationLoadsItsPageInTheRunningApp() {
        storedAccount("abc123");
        Robolectric.buildActivity(MainActivity.class).setup();
        String url = "http://localhost/notice?id=1";
        // The extra holds a JSON object whose url field names the page to show.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"url\":\"" + url + "\"}");
        waitFor("the pushed page", () -> url.equals(loadedUrl()));
    }

    @Test
    public void openedNotificationStartsTheAppOnItsPage() {
        UserInfo user = storedAccount("abc123");
        SPUtils.put(RuntimeEnvironment.getApplication(), "agreeXYShow1", true);
        String url = "http://localhost/notice?id=2";
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"url\":\"" + url + "\"}");
        // No main screen is open here, so the opened notification has to start the welcome page.
        waitForStart(WelcomeActivity.class);
        // launch waits for the welcome page to start MainActivity, which then shows the pushed url
        // instead of the index page.
        open(MainActivity.class, launch(MainActivity.class));
        waitFor("the pushed page", () -> url.equals(loadedUrl()));
        // once only: the next start shows the account's index page
        open(MainActivity.class, new Intent());
        waitFor("the index page", () -> loadedUrl().contains("lmscindex?uid=" + user.getUid()));
    }

    @Test
    public void customMessageInFrontIsToasted() {
        storedAccount("abc123");
        Robolectric.buildActivity(MainActivity.class).setup();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "上新了");
        // The toast is the key, " : ", the message and a newline; isForeground confirms the screen
        // counted as in front.
        waitForToast(MainActivity.KEY_MESSAGE + " : 上新了\n");
        assertEquals(true, MainActivity.isForeground);
    }
}
