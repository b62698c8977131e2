package red.asd.lmsc.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import red.asd.lmsc.R;
import red.asd.lmsc.activity.AboutUsActivity;
import red.asd.lmsc.activity.KeFuActivity;
import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.activity.MyCaptureActivity;
import red.asd.lmsc.util.ActUtil;
import red.asd.lmsc.util.CheckPermissionUtils;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.ShareUtil;
import red.asd.lmsc.util.StringUtil;
import red.asd.lmsc.util.ToastUtil;

public class RightFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code shared by the EasyPermissions camera request and the app-settings dialog, so
     * results from either can be matched to camera access.
     */
    public static final int REQUEST_CAMERA_PERM = 101;
    private ImageView ivShow,ivMore;
    private WebView wv;
    private MainActivity mAct;
    LeftFragment lf;
    /**
     * Request code for the scanner activity; onActivityResult ignores results carrying any other
     * code.
     */
    int REQUEST_CODE = 10086;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("test==", "RightFragment onCreateView");
        // Inflated with a null parent, so layout_* attributes on the layout's root element are not
        // applied.
        View view = inflater.inflate(R.layout.rightlayout, null);
        init(view);
        mAct = (MainActivity) getActivity();

        // Runs on every view creation, before any scan can be started from the menu.
        ZXingLibrary.initDisplayOpinion(getActivity());


        return view;
    }


    /**
     * An empty array from CheckPermissionUtils means nothing is missing, and the scanner starts at
     * once; otherwise the activity requests the listed permissions with code 100, and this call
     * does not start the scan.
     */
    private void initPermission() {
        String permissions[] = CheckPermissionUtils.checkPermission(getActivity());
        if (permissions.length == 0) {
            //说明已经获取到摄像头权限了 想干嘛干嘛
            gotoScan();
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, 100);
        }
    }
    private void init(View view) {
        wv = view.findViewById(R.id.wv);
        ivShow = view.findViewById(R.id.image_show);
        ivShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // The cast assumes a MainActivity host; any other host throws ClassCastException
                // here.
                mainActivity.spl.openPane();
            }
        });
        ivMore = view.findViewById(R.id.image_more);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each tap, anchored to the more icon; returning true from
                // the item listener marks the click as handled.
                PopupMenu popupMenu = new PopupMenu(getActivity(), ivMore);
                popupMenu.getMenuInflater().inflate(R.menu.more, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        doMenuClick(item.getItemId());
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Found by container id in the host's fragment manager; null if no fragment with that id
        // is attached yet.
        lf = (LeftFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_left);
    }

    /**
     * Ids not listed fall through with no effect. Both share cases build the same share URL from
     * the current user info and differ only in the share target.
     */
    public void doMenuClick(int menuId){
        switch (menuId) {
            case R.id.more_scan://扫码   先检查权限,然后点击跳转
                initPermission();
                break;
            case R.id.more_about://关于我们

                ActUtil.startAct(AboutUsActivity.class);
                break;
            case R.id.more_kefu://联系客服

                ActUtil.startAct(KeFuActivity.class);
                break;
            case R.id.more_share_zone://分享到朋友圈

                ShareUtil.toShareAppToZone(NetWorkUtil.getShareUrl(mAct.getUserInfo()));
                break;
            case R.id.more_share_friend://分享给朋友

                ShareUtil.toShareAppToFriend(NetWorkUtil.getShareUrl(mAct.getUserInfo()));
                break;
        }
    }

    public void gotoScan(){
        startActivityForResult(new Intent(getContext(),
                MyCaptureActivity.class), REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result_type 1 (decoded text) and 2 (decode failure) are acted on; null data,
        // missing extras or any other type, including the 0 getInt gives for a missing key, end
        // silently.
        if (requestCode == REQUEST_CODE) {
            //处理扫描结果（在界面上显示）
            if (null != data) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                if (bundle.getInt("result_type") == 1) {
                    String resultString = bundle.getString("result_string");
                    toDoScanCode(resultString);
                } else if (bundle.getInt("result_type") == 2) {
                    ToastUtil.showToast("解析二维码失败");
                }
            }
        }
    }


    /**
     * 进行扫码后处理
     * @param resultString 扫码结果
     */
    public void toDoScanCode(String resultString){
        // Null or empty text returns without a toast.
        if(TextUtils.isEmpty(resultString)){
            return;
        }

        // Markers are tested in the order scanPid, scanGroup, scanGzm, so text holding several
        // takes the first branch. Example: text containing scanPid whose parsed map holds spid=42
        // loads the URL getShowProUrl builds for 42. A matched marker with a null map falls
        // through to the failure toast.
        if(resultString.contains("scanPid")){
            Map<String, String> paramMap = StringUtil.getParamMap(resultString);
            if(paramMap!=null){
                String spid = paramMap.get("spid");  //商品ID
                String showProUrl = NetWorkUtil.getShowProUrl(mAct.getUserInfo(),spid);
                mAct.changeUrl(showProUrl);
                return;
            }
        }else if(resultString.contains("scanGroup")){
            Map<String, String> paramMap = StringUtil.getParamMap(resultString);
            if(paramMap!=null){
                String sgid = paramMap.get("sgid");  //团购ID
                String showGroupUrl = NetWorkUtil.getShowGroupUrl(mAct.getUserInfo(),sgid);
                mAct.changeUrl(showGroupUrl);
                return;
            }
        }else if(resultString.contains("scanGzm")){
            Map<String, String> paramMap = StringUtil.getParamMap(resultString);
            if(paramMap!=null){
                String ugid = paramMap.get("ugid");
                String showGZMUrl = NetWorkUtil.getShowGZMUrl(mAct.getUserInfo(),ugid);
                mAct.changeUrl(showGZMUrl);
                return;
            }
        }


        ToastUtil.showToast("处理失败(无法处理此二维码)");
    }

    @Override
    public WebView getView() {
        return wv;  //返回WebView对象
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * 所有权限请求成功时调用
     */
    @AfterPermissionGranted(REQUEST_CAMERA_PERM)
    public void cameraTask(int menuId) {
        // 检查相机权限
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.CAMERA)) {
            // With CAMERA already granted, replays the menu action for the given id; otherwise
            // requests CAMERA under REQUEST_CAMERA_PERM with a rationale.
            doMenuClick(menuId);
        } else {
            // 向用户请求相机权限
            EasyPermissions.requestPermissions(this, "需要请求camera权限",
                    REQUEST_CAMERA_PERM, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only shows a toast; it does not start the scan.
        Toast.makeText(getActivity(), "执行onPermissionsGranted()...", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(getActivity(), "执行onPermissionsDenied()...", Toast.LENGTH_SHORT).show();
        //若拒绝权限并勾选不再提醒，则弹出一个对话框，提示需要打开app设置页面，打开相应权限
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Shown only when a permission was permanently denied; the dialog carries
            // REQUEST_CAMERA_PERM so its return can be matched.
            new AppSettingsDialog.Builder(this).setRationale("当前App需要申请camera权限,需要打开设置页面么?")
                    .setTitle("权限申请")
                    .setPositiveButton("确认")
                    .setNegativeButton("取消")
                    .setRequestCode(REQUEST_CAMERA_PERM)
                    .build()
                    .show();
        }
    }
}
