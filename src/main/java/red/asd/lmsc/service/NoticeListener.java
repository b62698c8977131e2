/*
 * Runs as a notification listener service that puts itself in the foreground as soon as it is
 * created. It shows a persistent notice built by NotificationUtil and removes that notice when it
 * is destroyed. It asks the system to restart it and redeliver its intent after it is killed. Each
 * posted notification reaches onNotificationPosted, which reads its extras.
 */
package red.asd.lmsc.service;

import static android.content.ContentValues.TAG;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import red.asd.lmsc.util.NotificationUtil;

public class NoticeListener extends NotificationListenerService {

    private static final int NOTIFICATION_ID = android.os.Process.myPid();

    @Override
    // 要实现监听消息的功能，只需创建一个NotificationListenerService的子类即可，一旦app创建，就会自动绑定service。
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()开始干活了");
        setForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 返回START_REDELIVER_INTENT，服务被清理后可以自动重启
        Log.i(TAG, "onStartCommand继续干活");
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onListenerConnected() {
        //通知监听连接时会走这个回调

    }

    @Override
    public void onListenerDisconnected() {
        //通知监听取消时会走这个回调
    }

    private void setForeground() {
        // 设置前台服务，避免手机根据后台任务自动关闭服务
        startForeground(1, getNotification());
    }

    private Notification getNotification() {
        return NotificationUtil.makeNotice(this.getBaseContext(), "料码商城正在运行", "如需及时收到通知请保持此通知栏常驻", false);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        Log.i(TAG, "onDestroy()结束了");
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        //当有新的通知到来
        Notification notification = sbn.getNotification();
        // sbn.getNotification() is checked for null before its extras are read.
        if (notification != null) {
            Bundle extras = notification.extras;

        }

    }
}
