/*
 * Supplies the shared title bar for screens: initBaseTitle looks up the left icon, right icon and
 * title text in the current layout and shows only the parts that are requested.
 */
package red.asd.lmsc.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import red.asd.lmsc.R;

public class BaseActivity extends AppCompatActivity {

    private ImageView ivLeft;
    private ImageView ivRight;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void initBaseTitle(String title) {
        initBaseTitle(true, false, title);
    }

    /**
     * Must be called after setContentView with a layout containing image_left, image_right and
     * tv_title, or the lookups return null; both icons simply close the current screen.
     */
    public void initBaseTitle(boolean isBack, boolean isHomePage, String title) {
        ivLeft = findViewById(R.id.image_left);
        ivRight = findViewById(R.id.image_right);
        tvTitle = findViewById(R.id.tv_title);
        if (isBack) {
            ivLeft.setVisibility(View.VISIBLE);
            ivLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (isHomePage) {
            ivRight.setVisibility(View.VISIBLE);
            ivRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // An empty or null title leaves the title view with whatever visibility the layout gives
        // it.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
    }
}
