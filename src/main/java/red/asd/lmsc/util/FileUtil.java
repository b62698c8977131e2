/*
 * Deletes a single file or a whole directory tree.
 */
package red.asd.lmsc.util;

import java.io.File;

public class FileUtil {

    //删除文件或目录
    public static void deleteLocal(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for plain files. Children are removed first because a non-empty
        // directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteLocal(child);
            }
        }
        file.delete();
    }
}
