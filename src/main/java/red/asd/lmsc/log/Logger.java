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
    public static void i(String tag,String una){
        if(LOG_ENABLE){
            Log.i(tag,una);
        }
    }
    public static void i(String una){
        if(LOG_ENABLE) {i(TAG,una);
        }
    }
    public static void v(String tag,String una){
        if(LOG_ENABLE){
            Log.v(tag,una);
        }
    }
    public static void v(String una){
        if(LOG_ENABLE){
            v(TAG,una);
        }
    }
    public static void d(String tag,String una){
        if(LOG_ENABLE){
            Log.d(tag,una);
        }
    }
    public static void d(String una){
        if(LOG_ENABLE){
            d(TAG,una);
        }
    }
    public static void w(String tag,String una){
        if(LOG_ENABLE){
            Log.w(tag,una);
        }
    }
    public static void w(String una){
        if(LOG_ENABLE){
            w(TAG,una);
        }
    }
    public static void e(String tag,String una){
        if(LOG_ENABLE){
            Log.e(tag,una);
        }
    }
    public static void e(String una){
        if(LOG_ENABLE){
            e(TAG,una);
        }
    }
}
