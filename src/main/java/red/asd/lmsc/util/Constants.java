/*
 * Shared constants: the two signature algorithm choices and the public download directory.
 */
package red.asd.lmsc.util;

import android.os.Environment;

public class Constants {

    public enum SignType {
        MD5, HMACSHA256
    }

    //公共下载目录
    public static final String APK_PATH = Environment.DIRECTORY_DOWNLOADS;

    /**
     * Resolved once when the class loads. It ends with a slash so a file name can be appended
     * directly.
     */
    public static final String APK_PATH_ABSOULT = Environment.getExternalStoragePublicDirectory(APK_PATH).getAbsolutePath() + "/";
}
