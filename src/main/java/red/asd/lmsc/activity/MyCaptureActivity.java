/*
 * Turns the library's scan screen into one that always returns a result. onCreate installs a
 * decode callback, and both its success and failure branches go through finishWith, which packs
 * the outcome into an Intent and closes the activity.
 */
package red.asd.lmsc.activity;

import android.content.Intent;
import android.os.Bundle;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

/**
 * 扫码页面,结果带 result_type(1成功,2失败) 和 result_string
 */
public class MyCaptureActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAnalyzeCallback(new AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(String result) {
                finishWith(1, result);
            }

            @Override
            public void onAnalyzeFailed() {
                finishWith(2, "");
            }
        });
    }

    private void finishWith(int type, String result) {
        Intent data = new Intent();
        data.putExtra("result_type", type);
        data.putExtra("result_string", result);
        // A failed decode also returns RESULT_OK, so callers must read result_type, not the result
        // code, to tell success from failure.
        setResult(RESULT_OK, data);
        finish();
    }
}
