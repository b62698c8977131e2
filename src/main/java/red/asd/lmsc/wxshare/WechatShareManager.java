/*
 * Shares to WeChat through one SDK handle. getInstance lazily creates the singleton, which
 * registers the app id. The two factory methods wrap either a web page with title, description and
 * link, or a bare picture. shareByWebchat turns either one into a media message with a 150 by 150
 * thumbnail and sends it to the chosen scene. Both content types need a bitmap, because the
 * thumbnail is always made from it.
 */
package red.asd.lmsc.wxshare;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享:网页或图片,场景0为好友,1为朋友圈
 */
public class WechatShareManager {
    private static final String APP_ID = "YOUR_WX_APP_ID";
    private static final int THUMB_SIZE = 150;

    private static WechatShareManager instance;
    private final IWXAPI api;

    private WechatShareManager(Context context) {
        // The application context is passed so the singleton holds no activity. The true argument
        // asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
    }

    /**
     * synchronized so that concurrent first calls create a single instance. Once the instance
     * exists, the context argument is ignored.
     */
    public static synchronized WechatShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new WechatShareManager(context.getApplicationContext());
        }
        return instance;
    }

    public abstract static class ShareContent {
        /**
         * For a picture this is the shared image. For a web page it only supplies the thumbnail.
         */
        protected final Bitmap bitmap;

        ShareContent(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Each subclass supplies the SDK object that sets the message type.
         */
        abstract WXMediaMessage.IMediaObject getMediaObject();
    }

    public static class ShareContentWebpage extends ShareContent {
        private final String title;
        private final String content;
        private final String url;

        ShareContentWebpage(String title, String content, String url, Bitmap bitmap) {
            super(bitmap);
            this.title = title;
            this.content = content;
            this.url = url;
        }

        @Override
        WXMediaMessage.IMediaObject getMediaObject() {
            WXWebpageObject webpage = new WXWebpageObject();
            // Only the link goes into the media object. shareByWebchat copies the title and
            // content onto the message.
            webpage.webpageUrl = url;
            return webpage;
        }
    }

    public static class ShareContentPicture extends ShareContent {
        ShareContentPicture(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        WXMediaMessage.IMediaObject getMediaObject() {
            // The full bitmap is the shared image, and a scaled copy of the same bitmap becomes
            // its thumbnail.
            return new WXImageObject(bitmap);
        }
    }

    /**
     * The content constructors are package-private, so callers outside the package build content
     * through these methods.
     */
    public ShareContent getShareContentWebpag(String title, String content, String url, Bitmap bitmap) {
        return new ShareContentWebpage(title, content, url, bitmap);
    }

    public ShareContent getShareContentPicture(Bitmap bitmap) {
        return new ShareContentPicture(bitmap);
    }

    public void shareByWebchat(ShareContent shareContent, int scene) {
        WXMediaMessage msg = new WXMediaMessage(shareContent.getMediaObject());
        if (shareContent instanceof ShareContentWebpage) {
            msg.title = ((ShareContentWebpage) shareContent).title;
            msg.description = ((ShareContentWebpage) shareContent).content;
        }
        // Scaling to exactly 150 by 150 ignores the aspect ratio, so a non-square image is
        // stretched. Filtering smooths the scaled result.
        msg.setThumbImage(Bitmap.createScaledBitmap(shareContent.bitmap, THUMB_SIZE, THUMB_SIZE, true));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp makes the transaction string differ between requests.
        req.transaction = "share" + System.currentTimeMillis();
        req.message = msg;
        // Any scene other than 1 goes to a chat; for example, 0 and 5 both share with friends.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
