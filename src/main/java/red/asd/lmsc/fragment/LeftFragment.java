/*
 * Runs the side-drawer menu that manages the app's stored accounts and points the host activity's
 * web page at the chosen one. A tap on a list row is mapped by position to one action: switching,
 * adding by a pasted link, signing out, removing an account, checking the version, notification
 * settings, returning to login, or closing the activity. Logins are asynchronous POSTs to the
 * auto-login URL. A successful login saves the account, stores it as the current login and calls
 * changeUser. changeUser, the avatar thread and the account list adapter all talk to the views
 * only by sending Messages to one Handler. The host must implement setWebsite (onAttach casts to
 * it), and initJpushUrl and the handler also use MainActivity directly.
 */
package red.asd.lmsc.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import red.asd.lmsc.R;
import red.asd.lmsc.activity.LoginActivity;
import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.adapter.UidListAdapter;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.log.Logger;
import red.asd.lmsc.net.CheckVersionTask;
import red.asd.lmsc.net.Http2Util;
import red.asd.lmsc.receiver.PushMessageReceiver;
import red.asd.lmsc.user.UserUtil;
import red.asd.lmsc.util.BitmapUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.OpenAutoStartUtil;
import red.asd.lmsc.util.SPUtils;
import red.asd.lmsc.util.StringUtil;
import red.asd.lmsc.util.ToastUtil;

/**
 * 左侧抽屉的fragment
 *
 */
public class LeftFragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView, so it is null until the view is created; used for
     * dialogs, preferences and user storage.
     */
    private Context mContext;
    /**
     * Static, so every instance shares the current account; written by onCreateView, showFirstUser
     * and both login callbacks, and null once no account is left.
     */
    public static UserInfo userInfo;

    private ImageView imgIv;
    private TextView nameTv;
    private ListView lv;
    /**
     * The host activity, cast in onAttach; the handler's what-1 branch sends it the index URL of
     * the account being shown.
     */
    private setWebsite website;
    /**
     * Kept so the what-2 branch can close the switch dialog once an account is picked.
     */
    AlertDialog uidDialog = null;
    /**
     * Built by showUserDialog; showDeleteDialog reloads its list after a removal, which relies on
     * that dialog having been opened first.
     */
    UidListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        // Loaded before init because initJpushUrl may pass it straight to changeUser.
        userInfo = UserInfo.getInstance(mContext);
        View view = inflater.inflate(R.layout.leftlayout, null);
        init(view);
        return view;
    }

    private void init(View view) {
        nameTv = view.findViewById(R.id.name);
        imgIv = view.findViewById(R.id.image);
        lv = view.findViewById(R.id.lv);
        //功能列表监听
        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Positions follow the fixed row order of the menu list; any position
                        // above 6 is ignored.
                        switch (i) {
                            case 0:
                                showUserDialog();
                                break;
                            case 1:
                                showAddDialog();
                                break;
                            case 2:
                                showExitDialog();
                                break;
                            case 3:
                                CheckVersionTask.checkVersinon(mContext, true);
                                break;
                            case 4:
                                openNoticeSet();
                                break;
                            case 5:
                                backToLogin();
                                break;
                            case 6:
                                // Only closes the host activity; no stored account or login key is
                                // touched.
                                getActivity().finish();
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
        // Runs last, after the views are found, because changeUser ends in the handler writing to
        // nameTv and imgIv.
        initJpushUrl();
    }

    /**
     * 初始化jpushUrl
     */
    private void initJpushUrl() {
        //获取推送URL
        String jpushUrl = PushMessageReceiver.getJpushUrl();
        Log.i("读取jpushUrl", "jpushUrl=" + jpushUrl);
        // A pending push URL wins over the account's home page and is cleared so a later view
        // creation does not open it again; in this branch the name and avatar are not filled in.
        if (!TextUtils.isEmpty(jpushUrl)) {
            MainActivity activity = (MainActivity) getActivity();
            activity.changeUrl(jpushUrl);
            PushMessageReceiver.setJpushUrl(null);
        } else {
            // A null userInfo here goes through showFirstUser, which may end at the login screen.
            changeUser(userInfo);
        }
    }

    /**
     * 打开通知设置
     */
    private void openNoticeSet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("温馨提示");
        builder.setMessage("请允许料码商城的通知使用权,允许后将会存在一个常驻通知栏,保证推送消息可以及时收到,如不需要了可在此关闭。(允许后请在设置→应用→应用启动管理中找到料码商城，设置为手动管理(允许自启动,允许关联启动,允许后台活动))");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("设置通知", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system notification-listener settings screen by its action string.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
            }
        });
        builder.setNeutralButton("前往设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hands off to the helper that opens the device's auto-start settings.
                OpenAutoStartUtil.jumpStartInterface(getContext());
            }
        });
        builder.show();
    }

    /**
     * 显示删除账号对话框
     *
     */
    private void showDeleteDialog(UserInfo info, String uid) {
        // info is null when no stored account matches the uid taken from the tapped row.
        if (info == null) {
            ToastUtil.showToast("此帐号已移除");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // uid here is the whole row text passed by the what-3 branch, not the bare uid.
        builder.setTitle("确认移除此号[" + uid + "]?移除将无法从切换账号登录");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the stored list changes; userInfo and the page on screen stay as they were.
                UserUtil.removeUser(mContext, info);
                // The list is read again and pushed into the adapter so the open switch dialog
                // drops the removed row.
                ArrayList<String> arrayList = UserUtil.getUsers(mContext);
                adapter.setLists(arrayList);
                adapter.notifyDataSetChanged();
                ToastUtil.showToast("移除成功");
            }
        });
        builder.show();
    }

    /**
     * 显示退出当前账号对话框
     */
    private void showExitDialog() {
        // userInfo is null once the last account has been signed out.
        if (userInfo == null) {
            ToastUtil.showToast("此帐号已退出");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("确认退出此号?退出将无法从切换账号登录");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removing the current account first means showFirstUser picks one of the others,
                // or falls back to the login screen if none is left.
                UserUtil.removeUser(mContext, userInfo);
                showFirstUser();
                ToastUtil.showToast("退出成功");
            }
        });
        builder.show();
    }

    /**
     * 显示手动添加账号对话框
     */
    private void showAddDialog() {
        // At most 100 stored accounts; with 100 already stored the dialog is not shown.
        int userNum = UserUtil.getUserCount(mContext);
        if (userNum >= 100) {
            ToastUtil.showToast("添加账号数量超过限制，无法继续添加");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("此方式仅支持链接添加,其他方式添加请返回登录");
        final EditText et = new EditText(mContext);
        et.setHint("网页登录后复制主页链接");
        builder.setView(et);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String uidStr = et.getText().toString();
                if (uidStr != null) {
                    // The pasted home-page link is split into query parameters, and both uid and
                    // sid must be present: for example "...?uid=42&sid=ab" leads to
                    // autoLoginBySid("42", "ab"), and a link without sid gets the unsupported-link
                    // toast.
                    Map<String, String> map = StringUtil.getParamMap(uidStr);
                    boolean finished = false;
                    if (map != null) {
                        String uid = map.get("uid");
                        String sid = map.get("sid");
                        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(sid)) {
                            autoLoginBySid(uid, sid);
                            finished = true;
                        }
                    }
                    if (!finished) {
                        ToastUtil.showToast("不支持的链接,请复制主页链接");
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * 获取默认用户
     */
    private void showFirstUser() {
        // Picks whichever account UserUtil treats as first and makes it current, so that account
        // becomes what changeUser shows.
        UserInfo info = UserUtil.getFirstUser(mContext);
        userInfo = info;
        if (info != null) {
            changeUser(info);
        } else {
            backToLogin();
        }
    }

    /**
     * 显示切换账号对话框
     */
    public void showUserDialog() {
        ArrayList<String> alllist = UserUtil.getUsers(mContext);
        //使用自定义布局
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ListView list = (ListView) inflater.inflate(R.layout.uid_list_layout, null);
        // The adapter gets the handler so that its rows can send what-2 (switch) and what-3
        // (remove) messages carrying the row text.
        adapter = new UidListAdapter(getContext(), handler, alllist);
        list.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("请点击切换账号");
        builder.setView(list);
        // show() returns the dialog, which is stored so the handler can dismiss it.
        uidDialog = builder.show();
    }


    /**
     * A plain item-list version of the switch dialog with no remove option; an empty or null list
     * only shows a toast.
     */
    public void showUserListDialog() {
        ArrayList<String> list = UserUtil.getUsers(mContext);
        if (list == null || list.isEmpty()) {
            ToastUtil.showToast("暂无数据");
            return;
        }
        String[] items = new String[list.size()];
        list.toArray(items);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("请点击切换账号");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = list.get(which);
                if (item != null) {
                    // The uid is the text between "(uid:" and ")", so a row "Tom(uid:42)" gives
                    // "42".
                    String uid = StringUtil.getMiddleText(item, "(uid:", ")");
                    gotoUid(uid);
                }
            }
        });
        builder.show();
    }

    /**
     * 登录指定uid
     *
     * @param uid
     */
    public void gotoUid(String uid) {
        // Accounts are stored under "userInfo_" plus the uid; if there is none, nothing happens
        // and no message is shown.
        UserInfo u = (UserInfo) SPUtils.getSerializableEntity(mContext, "userInfo_" + uid);
        if (u != null) {
            autoLogin(u.getUid(), u.getAppLoginKey());
        }
    }

    /**
     * 自动登录
     *
     * @param uid
     * @param key
     */
    private void autoLogin(String uid, String key) {
        // loginType 1 logs in with the stored appLoginKey, while autoLoginBySid uses loginType 2
        // with a sid.
        Map<String, String> map = new HashMap<>();
        map.put("loginType", "1");
        map.put("uid", uid);
        map.put("appLoginKey", key);
        Http2Util.doPostAsyn(NetWorkUtil.getAutoLoginUrl(), map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                boolean success = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        // Only status 200 with a data object counts as a login; 403 shows the
                        // server's msg and is marked handled so the generic failure toast is
                        // skipped.
                        if (jobj.getInt("status") == 200) {
                            JSONObject dataObj = jobj.getJSONObject("data");
                            if (dataObj != null) {
                                // The response is merged into the selected account's stored
                                // object, which becomes the shared static userInfo. That object is
                                // then saved and its uid and key stored as the current login.
                                userInfo = UserUtil.getUser(mContext, uid);
                                UserUtil.refreshUser(userInfo, dataObj);
                                //保存用户信息
                                UserInfo.saveUserInfo(mContext, userInfo);
                                // The uid and key of the account just logged in are saved as the
                                // current login pair.
                                SPUtils.put(mContext, "loginuid", userInfo.getUid());
                                //保存当前登录key
                                SPUtils.put(mContext, "loginkey", userInfo.getAppLoginKey());
                                changeUser(userInfo);
                                success = true;
                            }
                        } else if (jobj.getInt("status") == 403) {
                            try {
                                ToastUtil.showToast(mContext, jobj.getString("msg"));
                            } catch (Exception e) {

                            }
                            success = true;
                        }
                    } catch (Exception e) {

                    }
                } else {
                    ToastUtil.showToast("网络异常");
                }
                if (!success) {
                    // Also shown after the network-error toast, since an empty result never sets
                    // success.
                    ToastUtil.showToast("登录失效,请重试");
                }
            }
        });
    }


    /**
     * 通过sid获取新用户信息
     *
     * @param uid
     * @param sid
     */
    private void autoLoginBySid(String uid, String sid) {
        // A uid that is already stored is refused before any request is sent.
        boolean check = UserUtil.checkUser(mContext, uid);
        if (check) {
            ToastUtil.showToast("此账号已添加，请勿重复添加");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("loginType", "2");
        map.put("uid", uid);
        map.put("sid", sid);
        Http2Util.doPostAsyn(NetWorkUtil.getAutoLoginUrl(), map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                boolean success = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        if (jobj.getInt("status") == 200) {
                            JSONObject dataObj = jobj.getJSONObject("data");
                            if (dataObj != null) {
                                // A new object is filled from the response, because the account is
                                // not stored yet.
                                userInfo = new UserInfo();
                                UserUtil.refreshUser(userInfo, dataObj);
                                //保存用户信息
                                UserInfo.saveUserInfo(mContext, userInfo);
                                SPUtils.put(mContext, "loginuid", userInfo.getUid());
                                //保存当前登录key
                                SPUtils.put(mContext, "loginkey", userInfo.getAppLoginKey());
                                changeUser(userInfo);
                                success = true;
                                ToastUtil.showToast("添加成功");
                            }
                        } else {
                            // Any status other than 200 shows the server's msg; success stays
                            // false, so the generic toast follows as well.
                            ToastUtil.showToast(mContext, jobj.getString("msg"));
                        }
                    } catch (Exception e) {

                    }
                } else {
                    ToastUtil.showToast("网络异常");
                }
                if (!success) {
                    ToastUtil.showToast("登录状态失效,请重新登录");
                }
            }
        });
    }



    /**
     * 切换用户
     *
     * @param userInfo
     */
    public void changeUser(UserInfo userInfo) {
        // A null account goes to showFirstUser, which only calls back here with a non-null
        // account, so the two cannot loop.
        if (userInfo == null) {
            showFirstUser();
            return;
        }
        Message msg = new Message();
        // what 1 is the "show this account" message handled by the handler below.
        msg.what = 1;
        msg.obj = userInfo;
        handler.sendMessage(msg);
    }

    /**
     * 加载头像
     *
     * @param userInfo
     */
    public void setHeadImg(final UserInfo userInfo) {
        //读取服务器图片
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download runs off the UI thread; if it returns null no message is sent and
                // the old avatar stays.
                Bitmap bitmap = BitmapUtil.returnBitMap(userInfo.getHeadimgurl());
                if (bitmap != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 接口回调
     *
     */
    public interface setWebsite {
        /**
         * Called with the index URL built for the account being shown.
         */
        public void changeWebsite(String url);
    }

    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * builds the fragment, and every view update in this class passes through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                // what 0 carries the avatar Bitmap from setHeadImg.
                imgIv.setImageBitmap(bitmap);
            } else if (msg.what == 1) {
                try {
                    UserInfo userInfo = (UserInfo) msg.obj;
                    // what 1: the index URL is built from the account and sent to the host, the
                    // static copy in MainActivity is updated, the name label reads "name(uid:id)",
                    // the avatar starts loading and the drawer closes.
                    String indexUrl = NetWorkUtil.getIndexUrl(userInfo);
                    website.changeWebsite(indexUrl);
                    MainActivity.userInfo = userInfo;
                    nameTv.setText(userInfo.getName() + "(uid:" + userInfo.getUid() + ")");
                    setHeadImg(userInfo);
                    MainActivity.spl.closePane();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 2) {
                String item = (String) msg.obj;
                if (item != null) {
                    String uid = StringUtil.getMiddleText(item, "(uid:", ")");
                    // what 2: the tapped row's uid is logged in with its stored key and the switch
                    // dialog is closed, without waiting for the login result.
                    gotoUid(uid);
                    uidDialog.dismiss();
                }
            } else if (msg.what == 3) {
                String item = (String) msg.obj;
                if (item != null) {
                    String uid = StringUtil.getMiddleText(item, "(uid:", ")");
                    // what 3: the stored account for the row's uid is looked up, and the remove
                    // dialog gets the full row text for its title.
                    UserInfo info = UserUtil.getUser(getContext(), uid);
                    showDeleteDialog(info, item);
                }
            }
        }
    };

    /**
     * 返回登录
     */
    public void backToLogin() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        startActivity(intent);
        // Finishing the host means Back from the login screen does not return to this page.
        getActivity().finish();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement setWebsite.
        website = (setWebsite) context;
    }
}
