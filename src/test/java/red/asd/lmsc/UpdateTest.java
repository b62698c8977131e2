/*
 * Tests the update check against the base class's server. One test advertises a newer version and
 * follows the dialog through the download to the install request. It compares the saved file byte
 * for byte with what the server serves. The other test starts the check from the drawer when
 * nothing is newer, and expects the up-to-date toast and no update dialog. After each test the
 * advertised version goes back to 26, so the order the tests run in doesn't matter.
 */
package red.asd.lmsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.net.CheckVersionTask;
import red.asd.lmsc.view.VersionDialog;

public class UpdateTest extends AppTestBase {

    /**
     * Without this reset, a run where the download test goes first would leave 27 advertised, and
     * the drawer test would get an update dialog instead of the up-to-date toast.
     */
    @After
    public void sameVersionAgain() {
        server.setUpdate(26, "1.2.6", "修复已知问题", "0");
    }

    @Test
    public void newerVersionDownloadsAndAsksToInstall() throws Exception {
        storedAccount("abc123");
        // Code 27 is one above the 26 that the drawer test treats as current, so the check finds a
        // newer version.
        server.setUpdate(27, "1.2.7", "新增扫码", "0");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The check runs asynchronously after start-up, so the test polls for the dialog instead
        // of reading it at once.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof VersionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.2.7", ((TextView) dialog.findViewById(R.id.lay_view)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.version_content)).getText().toString().contains("新增扫码"));

        dialog.findViewById(R.id.update).performClick();
        // The install request is waited for because the download behind the update button finishes
        // in the background.
        Intent install = nextStarted("the install request");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("red.asd.lmsc.FileProvider", install.getData().getAuthority());
        // The expected bytes come from downloading the same address again, so the test holds
        // whatever the server generates for this version.
        byte[] served;
        try (InputStream in = new URL(server.getBaseUrl() + "download/lmsc.apk").openStream()) {
            served = in.readAllBytes();
        }
        String saved = RuntimeEnvironment.getApplication().getExternalFilesDir("Download") + "/lmsc.apk";
        assertArrayEquals(served, Files.readAllBytes(Paths.get(saved)));
        // The progress dialog is kept in a static field of CheckVersionTask, and it must be closed
        // once the download has finished.
        assertTrue(!CheckVersionTask.progressDialog.isShowing());
    }

    @Test
    public void checkFromTheDrawerWhenUpToDate() {
        storedAccount("abc123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv);
        // Clicks position 3 with id 3, the fourth row of the drawer list; the test relies on that
        // row starting the version check.
        list.performItemClick(list, 3, 3);
        waitForToast("当前已是最新版本");
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof VersionDialog));
    }
}
