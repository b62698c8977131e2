/*
 * Posts URL-encoded forms. doPostAsyn signs the map with the fixed-key signature and calls
 * postAsyn. postAsyn runs the blocking doPost on a new thread and hands the body to the callback
 * on the main looper. doPost also returns the body of error responses, so a non-null result may be
 * an error page. null means an exception or no response stream.
 */
package red.asd.lmsc.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import red.asd.lmsc.log.Logger;

/**
 * 异步表单POST请求,签名使用固定密钥
 */
public class HttpUtil {

    public interface CallBack {
        void onRequestComplete(String result);
    }

    public static void doPostAsyn(String url, Map<String, String> params, CallBack callBack) {
        // The sign entry is computed over the map as it stands and then stored in that same map,
        // so the caller's map gains it.
        params.put("sign", SignUtil.generateSignature(params));
        postAsyn(url, params, callBack);
    }

    /**
     * 在后台线程请求,结果(失败时为null)在主线程回调
     */
    public static void postAsyn(final String url, final Map<String, String> params, final CallBack callBack) {
        // Each call starts its own thread. Posting through a main-looper Handler lets the callback
        // update views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = doPost(url, params);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the request still runs and the result is discarded.
                        if (callBack != null) {
                            callBack.onRequestComplete(result);
                        }
                    }
                });
            }
        }).start();
    }

    public static String doPost(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // The map's iteration order sets the parameter order. For example, {a=1, b=x y}
            // becomes a=1&b=x+y, and a null value is sent as k=.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // For status 400 and above the body comes from the error stream, so the server's error
            // text is returned instead of an exception.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // getErrorStream can return null when the server sent no body.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return bos.toString("UTF-8");
        } catch (Exception e) {
            Logger.e("请求失败：" + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
