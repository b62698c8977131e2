/*
 * Saves a remote image to the shared Pictures collection. A background thread downloads it with
 * BitmapUtil, creates a MediaStore entry and writes JPEG data into it, then reports the outcome
 * with a toast. ToastUtil posts that toast to the main thread.
 */
package red.asd.lmsc.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.OutputStream;

import red.asd.lmsc.application.BaseApplication;

public class ImageUtil {

    //下载图片并保存到相册
    public static void savePhotoByUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapUtil.returnBitMap(url);
                if (bitmap != null && saveToAlbum(bitmap)) {
                    ToastUtil.showToast("已保存到相册");
                } else {
                    ToastUtil.showToast("保存失败");
                }
            }
        }).start();
    }

    private static boolean saveToAlbum(Bitmap bitmap) {
        ContentResolver resolver = BaseApplication.baseApplication.getContentResolver();
        ContentValues values = new ContentValues();
        // The millisecond timestamp gives each save its own file name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "lmsc_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // The insert creates the entry before any data is written. A null Uri means nothing was
        // created, and the save counts as failed.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            // Quality 100 keeps the most JPEG detail. The bytes go straight into the entry's
            // output stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return true;
        } catch (Exception e) {
            // After a write failure the half-created entry is deleted so no empty image stays in
            // the album.
            resolver.delete(uri, null, null);
            return false;
        }
    }
}
