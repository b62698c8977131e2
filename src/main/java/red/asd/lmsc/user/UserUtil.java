/*
 * Keeps a local record of signed-in users through SPUtils: a uid list under the key "uids", and
 * one serialized UserInfo per user under "userInfo_" plus its uid. saveUser and removeUser change
 * the list and the entries together, and the getters read the list before looking up entries by
 * key. refreshUser copies fields from a server JSON object onto a UserInfo, for example before it
 * is saved. The first uid in the list counts as the first user, so the order in which users were
 * added matters.
 */
package red.asd.lmsc.user;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.log.Logger;
import red.asd.lmsc.util.SPUtils;
import red.asd.lmsc.util.StringUtil;

public class UserUtil {
    /**
     * Only keys present in data are copied, so missing fields keep their current values; an
     * exception is printed, and fields set before it stay set.
     */
    public static void refreshUser(UserInfo userInfo,JSONObject data){
        try{
            if(data.has("uid")){
                userInfo.setUid(data.getString("uid"));
            }

            if(data.has("suid")){
                userInfo.setSuid(data.getString("suid"));
            }

            if(data.has("sid")){
                userInfo.setSid(data.getString("sid"));
            }

            if(data.has("name")){
                userInfo.setName(data.getString("name"));
            }
            if(data.has("headimgurl")){
                userInfo.setHeadimgurl(data.getString("headimgurl"));
            }
            if(data.has("appLoginKey")){
                userInfo.setAppLoginKey(data.getString("appLoginKey"));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 添加用户信息
     * @param userInfo
     */
    public static void saveUser(Context mContext,UserInfo userInfo){
        if(userInfo == null){
            return;
        }
        String uids = (String)SPUtils.get(mContext,"uids","");
        // A null stored value is replaced by an empty string before the list is parsed.
        ArrayList<String> uidArrys = StringUtil.getInLists(uids == null?"":uids);
        // A uid already in the list is not added again, so saving the same user twice only
        // overwrites its entry.
        if(!uidArrys.contains(userInfo.getUid())){
            uidArrys.add(userInfo.getUid());
        }
        String uidStrs = StringUtil.listToStr(uidArrys);
        Logger.i("uids="+uidStrs);
        // If listToStr returns null, nothing is written: neither the entry nor the list.
        if(uidStrs == null){
            return;
        }
        SPUtils.putSerializableEntity(mContext,"userInfo_"+userInfo.getUid(),userInfo);
        SPUtils.put(mContext,"uids",uidStrs);
    }

    /**
     * 获取第一个用户信息
     * @param mContext
     * @return
     */
    public static UserInfo getFirstUser(Context mContext){
        String uids = (String)SPUtils.get(mContext,"uids","");
        // No stored list means no users. Otherwise the entry for the first uid is returned, which
        // is null if no entry was stored for it.
        if(TextUtils.isEmpty(uids)){
            return null;
        }
        ArrayList<String> uidArrys = StringUtil.getInLists(uids);
        if(uidArrys.isEmpty()){
            return null;
        }
        UserInfo user = (UserInfo) SPUtils.getSerializableEntity(mContext,"userInfo_"+uidArrys.get(0));
        return user;
    }

    /**
     * 根据uid获取用户信息
     * @param mContext
     * @param uid
     * @return
     */
    public static UserInfo getUser(Context mContext,String uid){
        // Does not check the uid list and returns whatever is stored under the key, possibly null.
        UserInfo user = (UserInfo) SPUtils.getSerializableEntity(mContext,"userInfo_"+uid);
        return user;
    }

    /**
     * 获取已记录的用户个数
     * @param mContext
     * @return
     */
    public static int getUserCount(Context mContext){
        String uids = (String)SPUtils.get(mContext,"uids","");
        Logger.i("uids="+uids);
        if(TextUtils.isEmpty(uids)){
            return 0;
        }
        ArrayList<String> uidArrys = StringUtil.getInLists(uids);
        // Counts uids in the list, not stored entries, so a uid without an entry still counts.
        return uidArrys==null?0:uidArrys.size();
    }

    /**
     * 获取用户列表
     * @param mContext
     * @return
     */
    public static ArrayList<String> getUsers(Context mContext){
        String uids = (String)SPUtils.get(mContext,"uids","");
        Logger.i("uids="+uids);
        if(TextUtils.isEmpty(uids)){
            // Returns null rather than an empty list when there are no uids, so callers must check
            // for null.
            return null;
        }
        ArrayList<String> uidArrys = StringUtil.getInLists(uids);
        if(uidArrys == null || uidArrys.isEmpty()){
            return null;
        }

        ArrayList<String> nameList = new ArrayList<>();
        for (String uid: uidArrys) {
            UserInfo userInfo = (UserInfo) SPUtils.getSerializableEntity(mContext,"userInfo_"+uid);
            Logger.i("userInfo="+userInfo);
            // Uids with no stored entry are skipped, so this list can be shorter than
            // getUserCount; for uid 7 an item is the name followed by "(uid:7)".
            if(userInfo != null){
                nameList.add(userInfo.getName()+"(uid:"+uid+")");
            }
        }

        return nameList;
    }

    /**
     * 验证用户id是否存在
     * @param mContext
     * @return
     */
    public static boolean checkUser(Context mContext,String uid){
        String uids = (String)SPUtils.get(mContext,"uids","");
        if(TextUtils.isEmpty(uids)){
            return false;
        }
        ArrayList<String> uidArrys = StringUtil.getInLists(uids);
        // True only when the uid is in the list and an entry is also stored for it.
        return uidArrys.contains(uid)&&getUser(mContext,uid)!=null;
    }

    /**
     * 移除用户数据
     * @param userInfo
     */
    public static void removeUser(Context mContext,UserInfo userInfo){
        if(userInfo == null){
            return;
        }
        String uids = (String)SPUtils.get(mContext,"uids","");
        ArrayList<String> uidArrys = StringUtil.getInLists(uids == null?"":uids);
        if(uidArrys.contains(userInfo.getUid())){
            uidArrys.remove(userInfo.getUid());
        }
        String uidStrs = StringUtil.listToStr(uidArrys);
        Logger.i("uids="+uidStrs);
        // When listToStr returns null, the "uids" key is removed instead of being stored.
        if(uidStrs != null){
            SPUtils.put(mContext,"uids",uidStrs);
        }else{
            SPUtils.remove(mContext,"uids");
        }
        // The entry is deleted even if its uid was not in the list.
        SPUtils.remove(mContext,"userInfo_"+userInfo.getUid());
    }
}
