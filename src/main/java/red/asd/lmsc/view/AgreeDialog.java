/*
 * A dialog that shows the user-agreement and privacy text, with two tappable titles that open
 * those documents through `ActUtil`. Agreeing saves a preference flag under a versioned key. Both
 * buttons report the choice to the host if it is a `LoginActivity` or `RegActivity`, then dismiss.
 * The layout comes from the constructor and must contain the content text view and the two button
 * ids used in `onCreate`.
 */
package red.asd.lmsc.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import red.asd.lmsc.R;
import red.asd.lmsc.activity.LoginActivity;
import red.asd.lmsc.activity.RegActivity;
import red.asd.lmsc.net.CheckVersionTask;
import red.asd.lmsc.service.DownloadService;
import red.asd.lmsc.util.ActUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.SPUtils;

public class AgreeDialog extends Dialog implements android.view.View.OnClickListener {
    Context context;
    private Button bt_AgreeYes;
    private Button bt_AgreeNo;
    private String content;
    private String versionName;
    private String url;
    /**
     * Layout resource passed to `setContentView`; the single-argument constructor leaves it at 0.
     */
    int layoutRes;// 布局文件

    public AgreeDialog(Context context) {
        super(context);
        this.context = context;
    }

    public AgreeDialog(Context context, int layoutRes){
        super(context);
        this.context = context;
        this.layoutRes = layoutRes;
    }


    public AgreeDialog(Context context, int theme, int layoutRes) {
        super(context, theme);
        this.context = context;
        this.layoutRes = layoutRes;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {//添加布局文件
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        //协议内容
        TextView contentTxt = findViewById(R.id.agree_content);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("请您务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向您提供内容分享等服务，我们需要收集您的设备信息、操作日志等个人信息，您可以在设置中查看、变更、删除个人信息并管理您的授权。您可阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击“同意”开始接受我们的服务");
        ClickableSpan clickUser = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ActUtil.getoUserXY(context);
            }
        };
        ClickableSpan clickYinSi = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ActUtil.getoYinSiXY(context);
            }
        };
        // The offsets are fixed character positions in the text above, marking the two clickable
        // titles; rewording the text moves them out of place.
        sb.setSpan(clickUser, 105,111, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(clickYinSi, 112,118, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor( "#0000FF"));
        ForegroundColorSpan span2 = new ForegroundColorSpan(Color.parseColor( "#0000FF"));
        // The same ranges are coloured blue, so each colour span must stay in step with its click
        // span.
        sb.setSpan(span1, 105,111, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(span2,112,118,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without a `LinkMovementMethod`, a `TextView` does not pass taps on to the
        // `ClickableSpan`s.
        contentTxt.setMovementMethod(LinkMovementMethod.getInstance());
        contentTxt.setText(sb);
        bt_AgreeYes = findViewById(R.id.btn_agree_yes);
        bt_AgreeNo = findViewById(R.id.btn_agree_no);
        bt_AgreeYes.setOnClickListener(this);
        bt_AgreeNo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        //实现监听
        switch (v.getId()) {
            case R.id.btn_agree_yes:
                //同意协议
                SPUtils.put(context, "agreeXYShow"+ NetWorkUtil.getXYVer(), true);
                // The host is told of the choice only if it is one of these two activity types;
                // any other context gets just the saved flag.
                if (context instanceof LoginActivity) {
                    ((LoginActivity) context).setCheckAgree(true);
                } else if (context instanceof RegActivity) {
                    ((RegActivity) context).setCheckAgree(true);
                }
                dismiss();
                break;
            case R.id.btn_agree_no:
                //不同意协议
                dismiss();
                if (context instanceof LoginActivity) {
                    ((LoginActivity) context).setCheckAgree(false);
                }
                if (context instanceof RegActivity) {
                    ((RegActivity) context).setCheckAgree(false);
                }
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
