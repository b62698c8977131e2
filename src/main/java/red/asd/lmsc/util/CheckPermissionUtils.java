/*
 * Lists which scanning permissions the app does not yet hold. The result is a String array that
 * can go straight into a permission request.
 */
package red.asd.lmsc.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissionUtils {
    //扫码需要的权限
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    //返回尚未授予的权限
    public static String[] checkPermission(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty array means everything is granted. With CAMERA as the only entry, the result
        // has zero or one element.
        return missing.toArray(new String[0]);
    }
}
