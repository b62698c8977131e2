/*
 * Shows the customer-service contact screen with a back-button title bar.
 */
package red.asd.lmsc.activity;

import android.os.Bundle;

import red.asd.lmsc.R;

public class KeFuActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ke_fu);
        initBaseTitle("联系客服");
    }
}
