/*
 * Tells in-process listeners to load a new url by sending a local broadcast with action
 * "red.asd.lmsc.REFRESH_URL" and the url in the "url" extra. Receivers must register for that
 * exact action on LocalBroadcastManager.
 */
package red.asd.lmsc.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastUtil {
    public static void sendBroadcastToRefreshUrl(Context context, String url) {
        Intent intent = new Intent("red.asd.lmsc.REFRESH_URL");
        intent.putExtra("url", url);
        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
        lbManager.sendBroadcast(intent);
    }
}
