/*
 * Builds server addresses from the server_url string resource. API calls go under its app/ path;
 * pages go at its root, with the user's uid and sid as query parameters. It also keeps the request
 * key and agreement version from the public data, both in static fields and in SPUtils. The
 * getters reload the stored copy while a field is still null, for example in a new process.
 */
package red.asd.lmsc.util;

import android.content.Context;

import org.json.JSONObject;

import red.asd.lmsc.R;
import red.asd.lmsc.application.BaseApplication;
import red.asd.lmsc.entidy.UserInfo;

/**
 * 服务器地址(资源 server_url)及公共数据
 */
public class NetWorkUtil {
    private static String reqKey;
    private static String xyVer;

    /**
     * Read on every call and used as a prefix, so the resource must end with a slash. For example,
     * "X/" gives "X/app/checkUpdate".
     */
    private static String getServerUrl() {
        return BaseApplication.baseApplication.getString(R.string.server_url);
    }

    public static String getBaseReqUrl() {
        return getServerUrl() + "app/";
    }

    public static String getPublicDateUrl() {
        return getBaseReqUrl() + "getPublicData";
    }

    public static String getCheckUpdateUrl() {
        return getBaseReqUrl() + "checkUpdate";
    }

    public static String getLoginUrl() {
        return getBaseReqUrl() + "toAppLogin";
    }

    public static String getAutoLoginUrl() {
        return getBaseReqUrl() + "toAppAutoLogin";
    }

    public static String getPayUrl() {
        return getBaseReqUrl() + "toAppWxPay";
    }

    /**
     * Values are inserted as they are, so they must already be URL-safe. For example, uid 7 and
     * sid ab give uid=7&sid=ab.
     */
    private static String getUserParams(UserInfo userInfo) {
        return "uid=" + userInfo.getUid() + "&sid=" + userInfo.getSid();
    }

    public static String getIndexUrl(UserInfo userInfo) {
        return getServerUrl() + "lmscindex?" + getUserParams(userInfo);
    }

    /**
     * The share link carries only the uid, not the sid.
     */
    public static String getShareUrl(UserInfo userInfo) {
        return getServerUrl() + "share?uid=" + userInfo.getUid();
    }

    public static String getShowProUrl(UserInfo userInfo, String spid) {
        return getServerUrl() + "showPro?" + getUserParams(userInfo) + "&spid=" + spid;
    }

    public static String getShowGroupUrl(UserInfo userInfo, String sgid) {
        return getServerUrl() + "showGroup?" + getUserParams(userInfo) + "&sgid=" + sgid;
    }

    public static String getShowGZMUrl(UserInfo userInfo, String ugid) {
        return getServerUrl() + "showGzm?" + getUserParams(userInfo) + "&ugid=" + ugid;
    }

    public static String getUserXYUrl() {
        return getServerUrl() + "xieyi/user";
    }

    public static String getYinSiXYUrl() {
        return getServerUrl() + "xieyi/privacy";
    }

    /**
     * 保存公共数据:请求密钥和协议版本
     */
    public static void saveData(Context context, JSONObject data) {
        // optString gives an empty string for a missing key. A response without reqKey therefore
        // overwrites the stored key with an empty value.
        reqKey = data.optString("reqKey");
        xyVer = data.optString("xyVer");
        SPUtils.put(context, "reqKey", reqKey);
        SPUtils.put(context, "xyVer", xyVer);
    }

    public static String getXYVer() {
        // Only null triggers a reload; an empty string set by saveData is returned as it is.
        if (xyVer == null) {
            xyVer = (String) SPUtils.get(BaseApplication.baseApplication, "xyVer", "");
        }
        return xyVer;
    }

    public static String getReqKey() {
        if (reqKey == null) {
            reqKey = (String) SPUtils.get(BaseApplication.baseApplication, "reqKey", "");
        }
        return reqKey;
    }
}
