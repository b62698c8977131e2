/*
 * Reads this app's version name and version code. If the package lookup fails, they come back as
 * "" or 0.
 */
package red.asd.lmsc.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class VersionUtils {

    /**
     * Flags 0 ask for basic package info, which already holds both version fields.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }
}
