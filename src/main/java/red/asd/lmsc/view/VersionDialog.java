/*
 * A dialog for a new app version. It shows the version name and update notes, and either starts
 * the APK download through `CheckVersionTask` or cancels. When `mustUpdate` is `"1"`, cancelling
 * ends the process instead of closing the dialog. The layout must contain the two text views and
 * the update and cancel button ids.
 */
package red.asd.lmsc.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import red.asd.lmsc.R;
import red.asd.lmsc.net.CheckVersionTask;
import red.asd.lmsc.service.DownloadService;

public class VersionDialog extends Dialog implements android.view.View.OnClickListener {
    Context context;
    private Button bt_cancal;
    private Button bt_update;
    private String content;
    private String versionName;
    /**
     * Only the value `"1"` counts as a forced update; any other value, `null` included, lets the
     * user dismiss.
     */
    private String mustUpdate;

    private String url;
    int layoutRes;// 布局文件

    public VersionDialog(Context context) {
        super(context);
        this.context = context;
    }

    public VersionDialog(Context context, int layoutRes){
        super(context);
        this.context = context;
        this.layoutRes = layoutRes;
    }


    /**
     * Only this constructor sets the content, version name, URL and update flag; the others leave
     * them `null`.
     */
    public VersionDialog(Context context, int theme, int layoutRes, String content, String versionName,  String url, String mustUpdate) {
        super(context, theme);
        this.context = context;
        this.content = content;
        this.layoutRes = layoutRes;
        this.versionName = versionName;
        this.mustUpdate = mustUpdate;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {//添加布局文件
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        //更新内容
        TextView contentTxt = findViewById(R.id.version_content);
        TextView vnTxt = findViewById(R.id.lay_view);
        // The notes follow a fixed heading and a blank line, and the version name follows its own
        // prefix.
        contentTxt.setText("更新内容：\n\n" + content);
        vnTxt.setText("发现新版本 " + versionName);
        bt_cancal = findViewById(R.id.cancal);
        bt_update = findViewById(R.id.update);
        bt_cancal.setOnClickListener(this);
        bt_update.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update:
                //执行更新
                optUpdateApk();
                dismiss();
                break;
            case R.id.cancal:
                //取消更新，强制更新时退出应用
                if("1".equals(mustUpdate)) System.exit(0);
                else dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 通过CheckVersionTask下载APK
     */
    private void optUpdateApk() {
        //APK下载
        try{
            CheckVersionTask.startDownload(context, url);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * 启动下载更新服务去下载并更新新版本<br>
     *
     */
    private void startUpdService() {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("url", url);
        context.startService(intent);
    }


}
