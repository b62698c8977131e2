/*
 * Holds the signed-in user's fields and keeps one cached copy for the whole process. getInstance
 * loads that copy lazily from saved data under the key "userInfo" on first use and falls back to
 * an empty object. Later calls return that same object. saveUserInfo replaces the cached copy and
 * persists it, so calling setters on the cached object changes memory only until it is saved.
 */
package red.asd.lmsc.entidy;

import android.content.Context;

import java.io.Serializable;

import red.asd.lmsc.user.UserUtil;
import red.asd.lmsc.util.SPUtils;

public class UserInfo implements Serializable {
    /**
     * Fixed so that a previously serialized instance still deserializes after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = 4893212886615646582L;
    String uid;
    String suid;
    String sid;
    String name;
    String headimgurl;
    String appLoginKey;
    String isAuthor;

    /**
     * Process-wide cache that stays null until the first getInstance or saveUserInfo call.
     */
    private static UserInfo userInfo;

    public static UserInfo getInstance(Context context) {
        if (userInfo == null) {
            userInfo = (UserInfo) SPUtils.getSerializableEntity(context, "userInfo");
            // With nothing stored, a blank user is cached and all its fields are null.
            if (userInfo == null) {
                userInfo = new UserInfo();
            }
        }
        return userInfo;
    }

    public String getUid() {
        return uid;
    }

    public String getSuid() {
        return suid;
    }

    public void setSuid(String suid) {
        this.suid = suid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getAppLoginKey() {
        return appLoginKey;
    }

    public void setAppLoginKey(String appLoginKey) {
        this.appLoginKey = appLoginKey;
    }

    public String getIsAuthor() {
        return isAuthor;
    }

    public void setIsAuthor(String isAuthor) {
        this.isAuthor = isAuthor;
    }

    public static void saveUserInfo(Context context, UserInfo userInfo) {
        // The cache is updated first, so later getInstance calls return this object without
        // reloading it.
        UserInfo.userInfo = userInfo;
        UserUtil.saveUser(context, userInfo);
    }

    @Override
    public String toString() {
        // Includes every field, among them the login key and session id.
        return "UserInfo{" +
                "uid='" + uid + '\'' +
                ", suid='" + suid + '\'' +
                ", sid='" + sid + '\'' +
                ", name='" + name + '\'' +
                ", headimgurl='" + headimgurl + '\'' +
                ", appLoginKey='" + appLoginKey + '\'' +
                ", isAuthor='" + isAuthor + '\'' +
                '}';
    }
}
