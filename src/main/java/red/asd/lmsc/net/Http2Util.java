/*
 * Sends an asynchronous form POST. It adds the device id, the push id and a signature to the
 * caller's map, then hands the map to HttpUtil.postAsyn, whose main-thread callback this interface
 * extends.
 */
package red.asd.lmsc.net;

import java.util.Map;

import red.asd.lmsc.application.BaseApplication;
import red.asd.lmsc.util.HttpUtil;
import red.asd.lmsc.util.SignUtil;

/**
 * 异步表单POST请求,带设备信息,签名使用服务器下发的请求密钥
 */
public class Http2Util {

    public interface CallBack extends HttpUtil.CallBack {
    }

    public static void doPostAsyn(String url, Map<String, String> params, CallBack callBack) {
        params.put("imei", BaseApplication.getImei());
        params.put("jpushId", BaseApplication.getJPushId());
        // The signature is computed last, over a map that already holds imei and jpushId. The
        // caller's map is changed in place.
        params.put("sign", SignUtil.generateSignature2(params));
        HttpUtil.postAsyn(url, params, callBack);
    }
}
