/*
 * Downloads an APK through the system DownloadManager into the app's external downloads folder as
 * lmsc.apk, then opens the package installer when a completion broadcast reports success.
 * onStartCommand passes the "url" extra to download, which first registers the completion receiver
 * and then builds and enqueues the request. download records the file path in the static
 * DOWNLOAD_PATH, which installApk reads when the broadcast arrives. The receiver field is shared
 * by receiver(), which replaces any earlier registration, and onDestroy, which unregisters it.
 * onBind returns null, so the service can only be started and not bound.
 */
package red.asd.lmsc.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

import red.asd.lmsc.R;
import red.asd.lmsc.util.ToastUtil;

public class DownloadService extends Service {
    /**
     * Holds the id returned by enqueue, and keeps its old value if enqueue throws.
     */
    private long refernece;               //下载队列id
    private String url;
    /**
     * Static, so it keeps the path of the latest download for the whole process, not just for one
     * service instance.
     */
    public static String DOWNLOAD_PATH;   //最终路径

    private IntentFilter filter;
    /**
     * Null until the first download, so non-null means a registration exists that receiver() and
     * onDestroy must undo.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            url = intent.getStringExtra("url");
            // A download starts only for a non-empty url, so a null intent or a missing extra does
            // nothing.
            if (url != null && !TextUtils.isEmpty(url)) {
                download(url);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void download(String url) {
        ToastUtil.showToast(DownloadService.this, "新版本开始下载,请稍候");

        // Registering before enqueue means the receiver is already listening when the completion
        // broadcast arrives.
        receiver();

        //获取下载服务
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        //把url转成uri
        Uri uri = Uri.parse(url);
        //创建请求
        DownloadManager.Request request = new DownloadManager.Request(uri);

        //获取下载的存储目录
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lmsc.apk");
        // The file name is fixed, so any copy left from an earlier download is deleted before the
        // new one is pointed at that path.
        if (file.exists()) {
            file.delete();
        }
        //设置Uri
        request.setDestinationUri(Uri.fromFile(file));
        // Saved before enqueue so that installApk can rebuild the File later from this path.
        DOWNLOAD_PATH = file.getAbsolutePath();
        //设置在通知栏显示
        request.setDescription("新版本下载中...");
        request.setTitle(getString(R.string.app_name));
        //通知栏只在下载进行时显示，下载完成后隐藏。
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        //下载的文件的ContentType
        request.setMimeType("application/vnd.android.package-archive");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        //加入队列
        try {
            // The same id later arrives in the completion broadcast's EXTRA_DOWNLOAD_ID.
            refernece = downloadManager.enqueue(request);
        } catch (Exception e) {

        }
    }

    /**
     * Each call creates a new receiver object, so the previous one is unregistered first to avoid
     * leaving two registrations active.
     */
    public void receiver(){
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Falls back to -1 when the extra is missing, and the query then filters on that
                // value.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                System.out.println("id: " + id);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                Cursor c = downloadManager.query(query);
                // moveToFirst is false when no download row matches the id, so nothing is
                // installed; the cursor is closed on both branches.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Only STATUS_SUCCESSFUL leads to installation; any other status just closes
                    // the cursor.
                    if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        //提示用户安装
                        installApk();
                    }
                    c.close();
                } else {
                    c.close();
                    return;
                }
            }
        };
        registerReceiver(receiver, filter);
    }


    private void installApk() {
        File file = new File(DOWNLOAD_PATH);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        // 适配安卓版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数三:对应 AndroidManifest.xml中provider节点里面的authorities
            uri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // 未开始下载时没有注册广播
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
