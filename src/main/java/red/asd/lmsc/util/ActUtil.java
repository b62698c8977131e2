/*
 * Starts activities in two ways: by class from the application context, or as the in-app web view
 * showing one of the two agreement pages with a fixed title.
 */
package red.asd.lmsc.util;

import android.content.Context;
import android.content.Intent;

import red.asd.lmsc.activity.MyWebviewActivity;
import red.asd.lmsc.application.BaseApplication;

public class ActUtil {

    public static void startAct(Class<?> cls) {
        Intent intent = new Intent(BaseApplication.baseApplication, cls);
        // The application context is not an activity, so startActivity needs the new-task flag
        // here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.baseApplication.startActivity(intent);
    }

    //用户协议
    public static void getoUserXY(Context context) {
        openWeb(context, "用户协议", NetWorkUtil.getUserXYUrl());
    }

    //隐私政策
    public static void getoYinSiXY(Context context) {
        openWeb(context, "隐私政策", NetWorkUtil.getYinSiXYUrl());
    }

    /**
     * No flags are added, so the context passed in must be an activity.
     */
    private static void openWeb(Context context, String title, String url) {
        Intent intent = new Intent(context, MyWebviewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
