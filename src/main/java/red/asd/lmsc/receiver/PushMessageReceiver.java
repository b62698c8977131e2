/*
 * Routes push broadcasts. For a tapped notification it reads a URL from the extras JSON. If the
 * main screen is running, the URL goes to it by broadcast. Otherwise the URL is parked in a static
 * field and the welcome screen is started. For a custom message that arrives while the main screen
 * is in the foreground, the message text and extras are relayed through a local broadcast. Every
 * other action is only logged.
 */
package red.asd.lmsc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.activity.WelcomeActivity;
import red.asd.lmsc.broadcast.BroadcastUtil;
import red.asd.lmsc.log.Logger;
import red.asd.lmsc.util.ExampleUtil;

/**
 * 推送消息接收
 */
public class PushMessageReceiver extends BroadcastReceiver {
    //应用未运行时打开的推送地址,由LeftFragment读取一次
    private static String jpushUrl;

    public static String getJpushUrl() {
        return jpushUrl;
    }

    public static void setJpushUrl(String url) {
        jpushUrl = url;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // An intent without extras has nothing to route, so it is dropped before logging.
        if (bundle == null) {
            return;
        }
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Logger.i("收到推送" + intent.getAction() + " extras=" + extras);
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            String url = getUrl(extras);
            // Blank extras, malformed JSON or a missing key all end up here as null or an empty
            // string. In each case the tap opens nothing.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // When the main screen has registered its receiver, it loads the URL directly. The
            // welcome-screen path is needed because a receiver's context is not an activity, which
            // is why FLAG_ACTIVITY_NEW_TASK is added.
            if (MainActivity.hasReceiver) {
                BroadcastUtil.sendBroadcastToRefreshUrl(context, url);
            } else {
                setJpushUrl(url);
                Intent start = new Intent(context, WelcomeActivity.class);
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(start);
            }
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && MainActivity.isForeground) {
            Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
            msgIntent.putExtra(MainActivity.KEY_MESSAGE, bundle.getString(JPushInterface.EXTRA_MESSAGE));
            // Blank extras are left out of the relayed intent instead of being sent empty.
            if (!ExampleUtil.isEmpty(extras)) {
                msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
        }
    }

    /**
     * Returns null for blank or unparsable extras. optString returns an empty string when the JSON
     * lacks the URL key.
     */
    private String getUrl(String extras) {
        if (ExampleUtil.isEmpty(extras)) {
            return null;
        }
        try {
            return new JSONObject(extras).optString(MainActivity.KEY_URL);
        } catch (Exception e) {
            return null;
        }
    }
}
