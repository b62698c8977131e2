/*
 * Sets up process-wide services when the app starts: a push SDK in debug mode, a device id read
 * once into a static field, and crash reporting. The static instance and the id are filled in
 * onCreate, so the static getters only return set values after it has run.
 */
package red.asd.lmsc.application;

import android.app.Application;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.tencent.bugly.crashreport.CrashReport;

import red.asd.lmsc.util.DeviceIdUtil;

public class BaseApplication extends Application {
    private static final String TAG = "LMSC-APP";


    public static BaseApplication baseApplication;
    public static String imei;

    @Override
    public void onCreate() {
        Log.i(TAG, "[BaseApplication] onCreate");
        super.onCreate();
        // Set before the push and id calls so that getJPushId has a context to use once init is
        // done.
        baseApplication = this;
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        imei = DeviceIdUtil.getDeviceId(baseApplication);
        Log.i(TAG, "imei=" + imei);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    public static String getJPushId() {
        return JPushInterface.getRegistrationID(baseApplication);
    }

    public static String getImei() {
        return imei;
    }
}
