/*
 * Launches the manifest's launcher activity under Robolectric with native graphics. It then waits
 * through AppTestBase.nextStarted for the activity that this first screen starts, and opens that
 * one too. Along the way it prints and saves PNG images of each screen and of any dialog still
 * showing, and prints the text of every toast shown. Both activities are built from the class
 * named in their intents, so the run follows whatever the manifest and the welcome page pick
 * rather than fixed classes.
 */
package red.asd.lmsc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

/**
 * The start (README), run by name only: does the host's part and no more. It starts the
 * manifest's launcher activity with the real application against the server stand-in, runs the
 * main looper until the welcome page opens the next screen, and prints and draws what it reached.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the first layout and any start the screen
        // requests have happened before the image is taken.
        Activity welcome = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        save(welcome.getWindow().getDecorView(), "1-" + welcome.getClass().getSimpleName());
        // nextStarted idles the main looper until an intent shows up, which lets background work
        // call back; it fails after 15 seconds.
        Intent next = nextStarted("the first screen after the welcome page");
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // Idles once more so work posted during the new screen's setup, such as dialogs or toasts,
        // has run before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen reached: " + screen.getClass().getName());
        save(screen.getWindow().getDecorView(), "2-" + screen.getClass().getSimpleName());
        // Only the newest dialog is looked at, and only while it still shows, so one already
        // dismissed is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog shown: " + dialog.getClass().getName());
            save(dialog.getWindow().getDecorView(), "3-" + dialog.getClass().getSimpleName());
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The toast's text is read from the shadow's private field named text by reflection.
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            System.out.println("Toast: " + text.get(Shadow.extract(toast)));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; an implicit one has a null component and
        // this line throws.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void save(View view, String name) throws Exception {
        // Sizes are clamped to at least 1 because a view that was never laid out reports 0, which
        // createBitmap does not take; a 0x0 view gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String path = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
