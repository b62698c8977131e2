/*
 * Shows the agreement dialog and the version-update dialog with the app's dialog style. The update
 * details are passed through unchanged, including mustUpdate as a string.
 */
package red.asd.lmsc.util;

import android.app.Activity;
import android.content.Context;

import red.asd.lmsc.R;
import red.asd.lmsc.view.AgreeDialog;
import red.asd.lmsc.view.VersionDialog;

public class DialogUtil {

    public static void showAgreeDialog(Activity activity) {
        new AgreeDialog(activity, R.style.MyDialog, R.layout.dialog_agree).show();
    }

    public static void showUploadApkDialog(Context context, String msg, String versionName, String downloadUrl, String mustUpdate) {
        new VersionDialog(context, R.style.MyDialog, R.layout.dialog_version, msg, versionName, downloadUrl, mustUpdate).show();
    }
}
