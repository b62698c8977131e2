/*
 * Shows short toasts through the application context, so the caller's context is not held. On the
 * main thread the toast shows at once; from any other thread it is posted to the main looper.
 */
package red.asd.lmsc.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import red.asd.lmsc.application.BaseApplication;

/**
 * 短提示,任何线程都可调用
 */
public class ToastUtil {

    public static void showToast(String msg) {
        showToast(BaseApplication.baseApplication, msg);
    }

    public static void showToast(Context context, final String msg) {
        final Context appContext = context.getApplicationContext();
        // A thread without a looper gets null here and takes the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
