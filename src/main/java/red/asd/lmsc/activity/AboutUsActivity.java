/*
 * Shows the about screen: after the layout is set, it builds a back-button title bar, wires the
 * agreement links from the parent and shows the app version prefixed with "V".
 */
package red.asd.lmsc.activity;

import android.os.Bundle;
import android.widget.TextView;

import red.asd.lmsc.R;
import red.asd.lmsc.util.VersionUtils;

public class AboutUsActivity extends CopyRightActivity {
    private TextView tvVerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initBaseTitle("关于我们");
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        tvVerName = findViewById(R.id.tv_ver_name);
        tvVerName.setText("V" + VersionUtils.getVersionName(this));
    }
}
