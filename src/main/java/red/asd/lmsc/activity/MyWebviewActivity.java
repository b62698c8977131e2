/*
 * Shows one page: reads the url and title extras, sets the title through initBaseTitle and loads
 * the url, or shows a toast and finishes when the url is empty.
 */
package red.asd.lmsc.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import red.asd.lmsc.R;
import red.asd.lmsc.util.ToastUtil;

public class MyWebviewActivity extends BaseActivity {

    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        // Must precede gotoUrl so wv is assigned before loading.
        initView();
        gotoUrl();
    }

    private void gotoUrl(){
        if (getIntent()==null){
            return;
        }
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)){
            ToastUtil.showToast("无效链接");
            finish();
            return;
        }
        initBaseTitle(title);

        wv.loadUrl(url);
    }

    private void initView(){
        wv = findViewById(R.id.wv);
    }
}
