/*
 * Opens MainActivity on a stored account's index page before each test, with the server's request
 * key saved. It then drives the page's links through the WebViewClient, the more menu through
 * RightFragment, scan results, long presses and file picking. Requests to WeChat are read from
 * ShadowWXApi.sent, which AppTestBase clears before each test, so indexes count from zero in every
 * test. Calls into the app run on the test thread, and waitFor idles the main looper until the
 * app's background replies have posted their effects.
 */
package red.asd.lmsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import red.asd.lmsc.activity.AboutUsActivity;
import red.asd.lmsc.activity.LoginActivity;
import red.asd.lmsc.activity.MainActivity;
import red.asd.lmsc.activity.MyCaptureActivity;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.fragment.RightFragment;
import red.asd.lmsc.user.UserUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.SignUtil;

/** What the shop page's links, the more menu, scans, long presses and uploads lead to. */
public class ShopLinksTest extends AppTestBase {
    private UserInfo user;
    private MainActivity main;

    @Before
    public void openShop() {
        // as the welcome page leaves it: the request key from the server's public data
        NetWorkUtil.saveData(RuntimeEnvironment.getApplication(), new JSONObject(Map.of("reqKey", server.getReqKey())));
        user = storedAccount("secret1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForPage(NetWorkUtil.getIndexUrl(user));
    }

    private static void waitForPage(String url) {
        // MainActivity.webView is static and can be null until the activity sets it, hence the
        // null check.
        waitFor("page " + url, () -> MainActivity.webView != null
                && url.equals(shadowOf(MainActivity.webView).getLastLoadedUrl()));
    }

    private static boolean click(String url) {
        WebView web = MainActivity.webView;
        // Calls the app's URL handler as the WebView would on a link tap; true means the app took
        // the link instead of loading it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private RightFragment right() {
        return (RightFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_right);
    }

    private static <T extends BaseReq> T sentToWeChat(int index, Class<T> type) {
        // Waits for more than index requests so that the wanted one exists; the list is locked
        // because sendReq may run on another thread.
        waitFor("request to WeChat", () -> {
            synchronized (ShadowWXApi.sent) {
                return ShadowWXApi.sent.size() > index;
            }
        });
        synchronized (ShadowWXApi.sent) {
            return type.cast(ShadowWXApi.sent.get(index));
        }
    }

    private void scanned(int type, String text) {
        Intent data = new Intent().putExtra("result_type", type).putExtra("result_string", text);
        // Calls the fragment's result handler directly, with the type and text extras that
        // MyCaptureActivity returns.
        right().onActivityResult(10086, Activity.RESULT_OK, data);
    }

    @Test
    public void orderLinkPaysWithTheServersPayRequest() {
        String index = NetWorkUtil.getIndexUrl(user);
        assertTrue(click(server.getBaseUrl() + "gotoAppOrder?uid=" + user.getUid() + "&sid=" + user.getSid() + "&orderNo=20240501"));

        // The first request handed to WeChat must be a PayReq built from the server's reply for
        // that order.
        PayReq pay = sentToWeChat(0, PayReq.class);
        assertEquals("wx20240501", pay.prepayId);
        assertEquals("YOUR_WX_APP_ID", pay.appId);
        assertEquals("Sign=WXPay", pay.packageValue);
        Map<String, String> signed = new HashMap<>();
        signed.put("appid", pay.appId);
        signed.put("partnerid", pay.partnerId);
        signed.put("prepayid", pay.prepayId);
        signed.put("noncestr", pay.nonceStr);
        signed.put("timestamp", pay.timeStamp);
        signed.put("package", pay.packageValue);
        // Signs the six fields again with SignUtil and compares, so any field changed on the way
        // fails.
        assertEquals("every field as the server signed it", SignUtil.generateSignature(signed), pay.sign);
        // The app takes the order link, so the page stays as it was.
        assertEquals("the shop page stays", index, shadowOf(MainActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void loginIndexLogsTheStoredAccountInAgainAndReloadsThePage() {
        String stalePage = NetWorkUtil.getIndexUrl(user), staleSid = user.getSid();
        assertTrue(click(server.getBaseUrl() + "loginIndex?uid=" + user.getUid()));

        // The reload is seen as the URL changing: the new login brings a new sid and so a new
        // index URL.
        waitFor("the page again", () -> !stalePage.equals(shadowOf(MainActivity.webView).getLastLoadedUrl()));
        UserInfo stored = UserUtil.getUser(main, user.getUid());
        assertNotEquals(staleSid, stored.getSid());
        assertEquals(NetWorkUtil.getIndexUrl(stored), shadowOf(MainActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void loginIndexOnAnUnknownAccountsPageOpensLogin() {
        // Puts the page on uid 1, which no stored account has, so the login link cannot log an
        // account in again and LoginActivity opens.
        MainActivity.webView.loadUrl(server.getBaseUrl() + "lmscindex?uid=1&sid=0123456789abcdef");
        assertTrue(click(server.getBaseUrl() + "loginIndex?uid=1"));

        waitForStart(LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void alipayLinkIsHandedToTheSystem() {
        // The app turns the intent: link into an intent with the alipays data, the BROWSABLE
        // category and no component, leaving the choice of app to the system.
        assertTrue(click("intent://platformapi/startApp?x=1#Intent;scheme=alipays;end"));

        Intent alipay = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("alipays://platformapi/startApp?x=1"), alipay.getData());
        assertTrue(alipay.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(alipay.getComponent());
    }

    @Test
    public void scannedCodesOpenTheirPages() {
        // Each code's prefix picks the kind of page, and the parameter after & gives its id.
        scanned(1, "scanPid&spid=7");
        waitForPage(NetWorkUtil.getShowProUrl(user, "7"));
        scanned(1, "scanGroup&sgid=8");
        waitForPage(NetWorkUtil.getShowGroupUrl(user, "8"));
        scanned(1, "scanGzm&ugid=9");
        waitForPage(NetWorkUtil.getShowGZMUrl(user, "9"));
    }

    @Test
    public void unknownOrUnreadableCodesToast() {
        scanned(1, "https://example.com/hello");
        waitForToast("处理失败(无法处理此二维码)");
        // Type 1 with text of no known form and type 2 lead to different toasts.
        scanned(2, "");
        waitForToast("解析二维码失败");
    }

    @Test
    public void scanMenuOpensTheScannerWhichReturnsTheCode() {
        // Granted first so that the test does not hinge on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        right().doMenuClick(R.id.more_scan);

        Intent scan = waitForStart(MyCaptureActivity.class);
        MyCaptureActivity capture = open(MyCaptureActivity.class, scan);
        // Feeds decoded text to the capture screen's callback; it finishes with result type 1 and
        // the text.
        capture.getAnalyzeCallback().onAnalyzeSuccess("scanPid&spid=7");
        assertTrue(capture.isFinishing());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(1, result.getIntExtra("result_type", 0));
        assertEquals("scanPid&spid=7", result.getStringExtra("result_string"));
    }

    @Test
    public void aboutShowsTheVersion() {
        right().doMenuClick(R.id.more_about);

        AboutUsActivity about = open(AboutUsActivity.class, waitForStart(AboutUsActivity.class));
        assertEquals("V1.2.6", ((TextView) about.findViewById(R.id.tv_ver_name)).getText().toString());
    }

    @Test
    public void longPressedPictureIsSavedToTheAlbum() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Sets the insert id so the app's first insert gets the URI registered on the next line,
        // and what it writes there lands in album.
        shadowOf(resolver).setNextDatabaseIdForInserts(0);
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), album);
        WebView web = MainActivity.webView;
        // The hit test reports an image at the server's picture URL, as a press on a picture
        // would.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                server.getBaseUrl() + "pic/x.png"));

        // WebView hands long presses to its (here absent) engine: call the app's long-click listener
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存到相册", shadowOf(menu).getItems()[0].toString());
        // Choosing item 0 makes the app insert one image row and write the picture into it.
        shadowOf(menu).clickOnItem(0);

        waitForToast("已保存到相册");
        assertEquals(1, shadowOf(resolver).getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(resolver).getInsertStatements().get(0).getUri());
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue("the picture is written", album.size() > 0);
    }

    @Test
    public void shareMenuSendsTheSharePageToFriendsAndMoments() {
        // Each menu item sends one request, so the friend share is at index 0 and the moments
        // share at index 1.
        right().doMenuClick(R.id.more_share_friend);
        SendMessageToWX.Req friend = sentToWeChat(0, SendMessageToWX.Req.class);
        right().doMenuClick(R.id.more_share_zone);
        SendMessageToWX.Req zone = sentToWeChat(1, SendMessageToWX.Req.class);

        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, zone.scene);
        for (SendMessageToWX.Req req : new SendMessageToWX.Req[]{friend, zone}) {
            assertEquals(NetWorkUtil.getShareUrl(user), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        }
    }

    @Test
    public void pagesFileChooserGetsThePickedPicture() {
        Uri[][] picked = new Uri[1][];
        WebView web = MainActivity.webView;
        // The callback stores the picked uris; true means the app takes charge of delivering them.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null));

        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1234, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/5");
        // Returns a picked picture as the chooser's result; the activity passes it to the page's
        // callback as a one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, picked[0]);
    }
}
