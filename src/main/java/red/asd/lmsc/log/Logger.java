/*
 * Wraps android.util.Log for the levels v, d, i, w and e, each with a tagged form and a form
 * logging under the fixed tag Logger.lmsc. Every call is gated by the compile-time constant
 * LOG_ENABLE, so setting it to false makes all of them no-ops; the untagged forms check it, then
 * delegate to the tagged ones, which check it again.
 */
package red.asd.lmsc.log;

import android.util.Log;

/**
 * 日志记录区分类（封装日志记录，启用日志记录的时候只需将LOG_ENABLE标志
 * 设置为true即可，不再使用日志记录的时候只需将LOG_ENABLE标志设置为false
 * 即可）
 */
public class Logger {
    //定义是否启用日志记录的标志
    private static final boolean LOG_ENABLE = true;
    //定义日志记录使用的标签
    private static final String TAG="Logger.lmsc";
    //定义各级别日志记录的方法
    public static void i(String tag,String msg){
        if(LOG_ENABLE){
            Log.i(tag,msg);
        }
    }
    public static void i(String msg){
        if(LOG_ENABLE) {i(TAG,msg);
        }
    }
    public static void v(String tag,String msg){
        if(LOG_ENABLE){
            Log.v(tag,msg);
        }
    }
    public static void v(String msg){
        if(LOG_ENABLE){
            v(TAG,msg);
        }
    }
    public static void d(String tag,String msg){
        if(LOG_ENABLE){
            Log.d(tag,msg);
        }
    }
    public static void d(String msg){
        if(LOG_ENABLE){
            d(TAG,msg);
        }
    }
    public static void w(String tag,String msg){
        if(LOG_ENABLE){
            Log.w(tag,msg);
        }
    }
    public static void w(String msg){
        if(LOG_ENABLE){
            w(TAG,msg);
        }
    }
    public static void e(String tag,String msg){
        if(LOG_ENABLE){
            Log.e(tag,msg);
        }
    }
    public static void e(String msg){
        if(LOG_ENABLE){
            e(TAG,msg);
        }
    }
}
