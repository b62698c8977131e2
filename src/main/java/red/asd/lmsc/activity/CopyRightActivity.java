/*
 * Adds the user-agreement and privacy-policy links and the consent checkbox used by the login,
 * password-reset and about screens; initView binds them, and the other methods read or change the
 * checkbox.
 */
package red.asd.lmsc.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import red.asd.lmsc.R;
import red.asd.lmsc.util.ActUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.SPUtils;

public class CopyRightActivity extends BaseActivity {
    private TextView tvUserXY, tvYinSiXY;
    private CheckBox cbAgree;

    /**
     * Call after setContentView; showCheckBox, isCheckAgree and setCheckAgree all use cbAgree, so
     * this must have run first.
     */
    public void initView() {
        tvUserXY = findViewById(R.id.tv_user_xieyi);
        tvYinSiXY = findViewById(R.id.tv_yinsi_xieyi);

        cbAgree = findViewById(R.id.checkBox_agree);
        tvUserXY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActUtil.getoUserXY(CopyRightActivity.this);
            }
        });
        tvYinSiXY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActUtil.getoYinSiXY(CopyRightActivity.this);
            }
        });
        cbAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbAgree.isChecked()) {
                    // The preference key carries the agreement version from
                    // NetWorkUtil.getXYVer(), so consent is recorded per version and a new version
                    // reads back as not yet agreed.
                    SPUtils.put(getApplicationContext(), "agreeXYShow" + NetWorkUtil.getXYVer(), true);
                } else {
                    SPUtils.put(getApplicationContext(), "agreeXYShow" + NetWorkUtil.getXYVer(), false);
                }
            }
        });
    }

    public void showCheckBox() {
        cbAgree.setVisibility(View.VISIBLE);
    }

    public boolean isCheckAgree() {
        return cbAgree.isChecked();
    }

    public void setCheckAgree(boolean check) {
        cbAgree.setChecked(check);
    }
}
