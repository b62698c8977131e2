package com.uuzuche.lib_zxing.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for lib_zxing's scan screen, which is not served here. There is no camera: the screen
 * is a plain text, and whatever decodes a code (a device, or a test) reports it through the
 * callback that the subclass sets.
 */
public class CaptureActivity extends AppCompatActivity {

    public interface AnalyzeCallback {
        void onAnalyzeSuccess(String result);

        void onAnalyzeFailed();
    }

    private AnalyzeCallback analyzeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Scan");
        setContentView(view);
    }

    public void setAnalyzeCallback(AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    public AnalyzeCallback getAnalyzeCallback() {
        return analyzeCallback;
    }
}
