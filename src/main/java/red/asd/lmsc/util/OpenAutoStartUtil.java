/*
 * Opens the system details screen for this app, where the user changes its settings. The new-task
 * flag lets any context, including the application context, start it.
 */
package red.asd.lmsc.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class OpenAutoStartUtil {

    //打开本应用的设置页面
    public static void jumpStartInterface(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
