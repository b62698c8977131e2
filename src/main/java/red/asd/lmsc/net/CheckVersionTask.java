/*
 * Handles app updates: checkVersinon asks the server for the latest version code and, when it is
 * newer than the installed one, shows DialogUtil's update dialog. startDownload fetches the APK
 * with HTTPCaller into app-specific storage behind a horizontal progress dialog, then opens the
 * installer; downloadApk instead hands the file to the system DownloadManager. State is static and
 * shared: isInit lets the HTTP configuration run once, and progressDialog holds the dialog of the
 * latest download.
 */
package red.asd.lmsc.net;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.ansen.http.entity.HttpConfig;
import com.ansen.http.net.HTTPCaller;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import red.asd.lmsc.util.Constants;
import red.asd.lmsc.util.DialogUtil;
import red.asd.lmsc.util.FileUtil;
import red.asd.lmsc.util.HttpUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.ToastUtil;
import red.asd.lmsc.util.VersionUtils;

public class CheckVersionTask {


    /**
     * Set once initHttp has configured HTTPCaller; stays true for the life of the process.
     */
    private static boolean isInit = false;

    /**
     * Replaced on each startDownload call; the progress callbacks read this field rather than a
     * local copy.
     */
    public static ProgressDialog progressDialog;




    /**
     * 请求网络  检查版本更新
     */
    public static void checkVersinon(final Context context, final boolean toShowToast) {



        //参数
        Map<String, String> params = new HashMap();
        // Posts an empty parameter map; a null result in the callback is treated as a network
        // failure.
        HttpUtil.doPostAsyn(NetWorkUtil.getCheckUpdateUrl(), params, new HttpUtil.CallBack() {
            @Override
            public void onRequestComplete(String result) {

                System.out.println("返回结果："+result);
                if (result == null) {
                    ToastUtil.showToast(context, "网络异常");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // Only status 200 counts as success; any other status shows the server's
                        // msg text.
                        if (jsonObject.getInt("status") == 200) {
                            JSONObject dataObj = jsonObject.getJSONObject("data");

                            if (dataObj == null) {
                                //数据获取异常   直接提示 请稍后尝试
                                ToastUtil.showToast(context, "返回数据异常");
                                return;
                            }

                            int versionCode = dataObj.getInt("version_code");  //服务器返回的当前的版本号

                            int localVersion = VersionUtils.getVersion(context);//当前app的版本号

                            // Example: server version_code 12 against an installed 11 shows the
                            // update dialog; 11 against 11 only shows the up-to-date toast, and
                            // only when toShowToast is true, so silent checks stay quiet.
                            if (versionCode > localVersion) {

                                // 判断是否需要强制更新
                                String must_update = null;
                                // must_update is optional; when absent, null is passed to the
                                // dialog.
                                if (dataObj.has("must_update")) {
                                    must_update = dataObj.getString("must_update");
                                }

                                DialogUtil.showUploadApkDialog(context, dataObj.getString("version_msg"), dataObj.getString("version_name"),
                                        dataObj.getString("download_url"),must_update);

                            } else {
                                if (toShowToast) {
                                    //弹出当前版本  已是最新版本的提示
                                    ToastUtil.showToast(context, "当前已是最新版本");
                                }
                            }
                        } else {
                            //直接弹出提示信息
                            ToastUtil.showToast(context, jsonObject.getString("msg"));
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a missing required key such as version_code lands here
                        // and is reported as a network error.
                        e.printStackTrace();
                        ToastUtil.showToast(context, "网络异常");
                    }
                }

            }
        });

    }




    /**
     * 开始下载apk
     */
    public static void startDownload(final Context context, String downloadUrl) {

        // Configures HTTPCaller before the first download; later calls return at once.
        initHttp();

        System.out.println("downloadUrl："+downloadUrl);

        //显示更新中的dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//使用水平对话框
        progressDialog.setMessage("正在下载新版本。。。");
        progressDialog.setCancelable(false);  //不能取消

        // Deletes any previous lmsc.apk first, so the download writes a fresh file.
        final String fileSavePath = getSaveFilePath(context);

        System.out.println("fileSavePath1："+fileSavePath);

        // The dialog appears only when the start callback delivers the length. Max and progress
        // are both in units of 1024 bytes: a 5,242,880-byte file gives max 5120. The cast applies
        // before the division, so lengths are narrowed to int first. On finish the dialog is
        // dismissed before the installer opens the same path.
        HTTPCaller.getInstance().downloadFile(downloadUrl, fileSavePath, null, new ProgressUIListener() {
            //开始下载
            @Override
            public void onUIProgressStart(long l) {
                //设置最大长度
                progressDialog.setMax((int) l/1024);
                //弹出弹框
                progressDialog.show();
            }

            //下载进度
            @Override
            public void onUIProgressChanged(long bytesRead, long contentLength, float percent, float speed) {
                //设置 当前值
                progressDialog.setProgress((int) bytesRead/1024);
            }

            //下载结束
            @Override
            public void onUIProgressFinish() {
                //关闭弹出框
                progressDialog.dismiss();

                //保存完毕 开始安装
                installApk(context, fileSavePath);

            }
        });

    }


    /**
     * 初始化网络请求
     */
    private static void initHttp() {
        // Keeps setHttpConfig from running again after the first download.
        if (isInit) {
            return;
        }
        HttpConfig config = new HttpConfig();
        config.setAgent(true);
        config.setDebug(true);
        config.setTagName("lmsc");
        HTTPCaller.getInstance().setHttpConfig(config);
        isInit = true;
    }


    private static void installApk(Context context,String fileSavePath) {
        File file = new File(fileSavePath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        // 判断版本大于等于7.0
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
            // 给目标应用一个临时授权
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
        }
        // addFlags keeps the read grant set above; NEW_TASK is needed because context may not be
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }


    public static void openAPK(Context context, String fileSavePath) {

        System.out.println("fileSavePath2："+fileSavePath);
        File file = new File(fileSavePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        //判断版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both branches build a content Uri with the fixed authority red.asd.lmsc.fileprovider
            // and grant read access, so the SDK check does not change the result.
            data = FileProvider.getUriForFile(context, "red.asd.lmsc.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//临时赋予APK读权限
        } else {
            data = FileProvider.getUriForFile(context, "red.asd.lmsc.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在非Activity的Context中开启activity必须设置flag
        context.startActivity(intent);
    }


    public static String getSaveFilePath(Context context){

        // Target is lmsc.apk in the app-specific external Downloads directory.
        File downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lmsc.apk");

        if(downloadDir.exists()){
            downloadDir.delete();
        }
        return downloadDir.getAbsolutePath();
    }


    /**
     * 使用系统下载器下载apk
     * @param context
     * @param downloadUrl
     */
    public static void downloadApk(Context context, String downloadUrl) throws PackageManager.NameNotFoundException {

        // Removes a previous copy at the absolute APK path before queueing, so the new download
        // can take the same name.
        FileUtil.deleteLocal(new File(Constants.APK_PATH_ABSOULT + "lmsc.apk"));

        Uri uri = Uri.parse(downloadUrl);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        //设置在什么网络情况下进行下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // 设置是否允许漫游时下载
        request.setAllowedOverRoaming(true);
        // The MIME type comes from the URL's file extension; an extension MimeTypeMap does not
        // know yields null.
        request.setMimeType(MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap
                        .getFileExtensionFromUrl(downloadUrl)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //设置通知栏标题
        request.setTitle("正在下载");
        // 设置此下载请求是否在系统 Downloads 应用程序中可见
        request.setVisibleInDownloadsUi(true);
        // Saved as lmsc.apk under the public directory named by Constants.APK_PATH.
        request.setDestinationInExternalPublicDir(Constants.APK_PATH, "lmsc.apk");
        // The id returned by enqueue is not kept, so this method neither waits for nor tracks
        // completion.
        downloadManager.enqueue(request);
    }







}
