/*
 * Shares content through the shared `WechatShareManager`, either an app web page with the app logo
 * or a picture loaded from a URL. Each public method starts its own thread, builds a bitmap, wraps
 * it in share content, and sends it with scene argument 0 (friend variants) or 1 (zone variants).
 * A `null` bitmap or any exception on that thread ends in the same failure toast. The manager is a
 * static field, so all four methods share one instance.
 */
package red.asd.lmsc.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import red.asd.lmsc.R;
import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.application.BaseApplication;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.log.Logger;
import red.asd.lmsc.wxshare.WechatShareManager;

public class ShareUtil {
    /**
     * Created when the class is initialised, from `BaseApplication.baseApplication`, so that field
     * must already be set before any method here is first called.
     */
    private static WechatShareManager mShareManager = WechatShareManager.getInstance(BaseApplication.baseApplication);
    //分享app到微信朋友
    public static void toShareAppToFriend(String url) {
        // The decoding, content building and sharing all run on a new thread instead of the
        // caller's thread.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    Bitmap bmp = BitmapFactory.decodeResource(BaseApplication.baseApplication.getResources(), R.drawable.applogo);
                    Logger.i("bitmap="+bmp);
                    if(null != bmp) {
                        UserInfo userInfo = MainActivity.userInfo;
                        // The author name is added only when `MainActivity.userInfo` is set; with
                        // a user named `A` the middle of the text reads `【A】`, otherwise it is
                        // left out.
                        String text = "点击关注作者" + (userInfo != null ? "【" + userInfo.getName() + "】" : "") + "可及时获取TA发布的料码";
                        WechatShareManager.ShareContentWebpage mShareWebContent = (WechatShareManager.ShareContentWebpage) mShareManager.getShareContentWebpag("料码商城-方便的资源变现工具", text, url, bmp);
                        // Scene argument 0 is the only difference from `toShareAppToZone`, which
                        // passes 1.
                        mShareManager.shareByWebchat(mShareWebContent, 0);
                        // Returning here skips the failure toast below, which is shown only when
                        // no share was sent.
                        return;
                    }
                }catch (Exception e){e.printStackTrace();}
                // Reached when the logo decodes to `null` or any step above throws.
                ToastUtil.showToast("分享失败");
            }
        }).start();
    }
    //分享app到微信空间
    public static void toShareAppToZone(String url) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    Bitmap bmp = BitmapFactory.decodeResource(BaseApplication.baseApplication.getResources(), R.drawable.applogo);
                    if(null != bmp) {
                        UserInfo userInfo = MainActivity.userInfo;
                        String text = "点击关注作者" + (userInfo != null ? "【" + userInfo.getName() + "】" : "") + "可及时获取TA发布的料码";
                        WechatShareManager.ShareContentWebpage mShareWebContent = (WechatShareManager.ShareContentWebpage) mShareManager.getShareContentWebpag("料码商城-方便的资源变现工具", text, url, bmp);
                        mShareManager.shareByWebchat(mShareWebContent, 1);
                        return;
                    }
                }catch (Exception e){e.printStackTrace();}
                ToastUtil.showToast("分享失败");
            }
        }).start();
    }

    //分享图片到微信朋友
    public static void toShareFriend(String picUrl){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    // The picture comes from `picUrl` through `BitmapUtil`, unlike the app-share
                    // methods, which use the bundled logo.
                    Bitmap bmp = BitmapUtil.returnBitMap(picUrl);
                    if(null != bmp) {
                        WechatShareManager.ShareContentPicture shareContentPicture = (WechatShareManager.ShareContentPicture) mShareManager.getShareContentPicture(bmp);
                        mShareManager.shareByWebchat(shareContentPicture, 0);
                        return;
                    }
                }catch (Exception e){e.printStackTrace();}
                ToastUtil.showToast("分享失败");
            }
        }).start();
    }

    //分享图片到微信空间
    public static void toShareZone(String picUrl){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    Bitmap bmp = BitmapUtil.returnBitMap(picUrl);
                    if(null != bmp) {
                        WechatShareManager.ShareContentPicture shareContentPicture = (WechatShareManager.ShareContentPicture) mShareManager.getShareContentPicture(bmp);
                        // Same flow as `toShareFriend`, but with scene argument 1.
                        mShareManager.shareByWebchat(shareContentPicture, 1);
                        return;
                    }
                }catch (Exception e){e.printStackTrace();}
                ToastUtil.showToast("分享失败");
            }
        }).start();
    }

}
