/*
 * Hosts the app's main web view and drives it from a bottom navigation bar, in-process broadcasts
 * and URL interception. Page loads go through changeWebsite, which configures the right fragment's
 * WebView, installs a client that diverts app-launch, payment and login URLs, and loads the
 * address. Other code can also hand a URL to the handler through changeUrl. A request for the
 * login page makes checkLoginFail try an automatic re-login with the stored key before falling
 * back to the login screen. File inputs in pages open a camera-or-gallery chooser, and the result
 * goes back through whichever upload callback is pending.
 */
package red.asd.lmsc.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import cn.jpush.android.api.JPushInterface;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import red.asd.lmsc.R;
import red.asd.lmsc.entidy.UserInfo;
import red.asd.lmsc.fragment.LeftFragment;
import red.asd.lmsc.fragment.RightFragment;
import red.asd.lmsc.log.Logger;
import red.asd.lmsc.net.CheckVersionTask;
import red.asd.lmsc.net.Http2Util;
import red.asd.lmsc.service.NoticeListener;
import red.asd.lmsc.user.UserUtil;
import red.asd.lmsc.util.ExampleUtil;
import red.asd.lmsc.util.ImageUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.ShareUtil;
import red.asd.lmsc.util.StringUtil;
import red.asd.lmsc.util.ToastUtil;
import red.asd.lmsc.util.VersionUtils;

/**
 * The setWebsite interface is satisfied by changeWebsite, which is also what the handler and the
 * refresh broadcast call.
 */
public class MainActivity extends AppCompatActivity implements LeftFragment.setWebsite {

	private static final String TAG = "FileUpload";

	Context context = this;
	/**
	 * Built without a looper argument, so it binds to the thread that constructs the activity;
	 * what 0 with a URL String in obj is the only message handled, so a URL posted from another
	 * thread is still loaded on the thread that owns the web view.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// 加载新的网址
				String url = (String) msg.obj;
				changeWebsite(url);
			}
		}
	};

	public static SlidingPaneLayout spl;
	/**
	 * Public static fields shared by every instance; webView is reassigned to the right fragment's
	 * view on each changeWebsite call.
	 */
	public static WebView webView;

	BottomNavigationView navigation;
	public LeftFragment lf;
	public RightFragment rf;
	private IWXAPI api;
	/**
	 * Single-Uri callback set by the openFileChooser hooks; it and mUploadCallbackAboveL are each
	 * cleared once they have received a value.
	 */
	private ValueCallback<Uri> mUploadCallbackBelow;
	private ValueCallback<Uri[]> mUploadCallbackAboveL;
	private Uri imageUri;
	/**
	 * Ties onActivityResult back to the chooser started in takePhoto.
	 */
	private int REQUEST_CODE = 1234;

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Window flags are set before super.onCreate and setContentView. On Lollipop and later, the
	 * translucent flag added just above is cleared again and replaced by a full-screen layout with
	 * an app-drawn colored status bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//透明状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//透明状态栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			//设置透明状态栏，这样才能让 ContentView 向上
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			//需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			//设置状态栏颜色
			window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initView runs before init; init opens the URL from the launching intent's KEY_URL extra,
		// if there is one, through changeWebsite.
		initView();
		init(getIntent().getStringExtra(KEY_URL));
		initUser();
		// Paired with the unregister call in onDestroy.
		registerMessageReceiver();
		Logger.i("jpushId="+JPushInterface.getRegistrationID(this));
		CheckVersionTask.checkVersinon(this,false);
		// Created last; gotoWXPay sends its PayReq through this handle.
		api= WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID");
	}

	private void initView() {
		navigation = findViewById(R.id.navigation);

		navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
		// Hides the fourth item (index 3) when at most one user is stored: a count of 1 hides it,
		// and a count of 2 shows it.
		MenuItem menuItem = navigation.getMenu().getItem(3);
		if (UserUtil.getUserCount(this)<=1){
			menuItem.setVisible(false);
		}
		// Making group 0 non-checkable means no item stays highlighted, so the bar acts as a row
		// of buttons.
		navigation.getMenu().setGroupCheckable(0, false, false);
		lf = (LeftFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_left);

	}

	/**
	 * 启动服务
	 */
	private void startMyService() {
		// Explicit intent for NoticeListener; onResume starts or stops it depending on isEnabled.
		Intent intent= new Intent();
		intent.setClass(this, NoticeListener.class);
		startService(intent);
	}

	/**
	 * 关闭服务
	 */
	private void stopMyService() {
		Intent intent= new Intent();
		intent.setClass(this, NoticeListener.class);
		stopService(intent);
	}

	/**
	 * Returns true for each handled id and false for unknown ids. The back and forward items show
	 * a toast instead of navigating when history has no entry in that direction.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			item.setCheckable(false);
			item.setChecked(false);
			switch (item.getItemId()) {
				case R.id.navigation_home:
					lf.changeUser(getUserInfo());
					return true;
				case R.id.navigation_account:
					lf.showUserDialog();
					return true;
				case R.id.navigation_back:
					if (webView.canGoBack()){
						webView.goBack();
					}else{
						ToastUtil.showToast("不能再后退了");
					}
					return true;
				case R.id.navigation_go:
					if (webView.canGoForward()) {
						webView.goForward();
					}else{
						ToastUtil.showToast("不能再前进了");
					}
					return true;
				case R.id.navigation_refresh:
					webView.reload();
					return true;
			}
			return false;
		}
	};

	public BottomNavigationView getBottomNavigationView(){
		return navigation;
	}

	/**
	 * Posts uid, sid and order number to the pay URL. On status 200 it copies the data fields into
	 * a PayReq and sends it through api. Any other status shows the server's msg, and an empty
	 * result or any parse or missing-field exception shows a network-error toast.
	 */
	public void gotoWXPay(String uid,String sid ,String orderNo){
		Map<String,String> map = new HashMap<>();
		map.put("uid",uid);
		map.put("sid",sid);
		map.put("orderNo",orderNo);
		Http2Util.doPostAsyn(NetWorkUtil.getPayUrl(),map,new Http2Util.CallBack() {
		@Override
		public void onRequestComplete(String result) {
			Logger.i("返回结果：" + result);
			JSONObject jsonObject;
			if (!TextUtils.isEmpty(result)) {
				try {
					jsonObject = new JSONObject(result);
					if (jsonObject.getInt("status") == 200) {
						JSONObject data = jsonObject.getJSONObject("data");
						Logger.i("data：" + data);
						if (data != null) {
							PayReq request = new PayReq();
							request.appId = data.getString("appid");
							request.partnerId = data.getString("partnerid");
							request.prepayId= data.getString("prepayid");
							request.nonceStr= data.getString("noncestr");
							request.timeStamp= data.getString("timestamp");
							request.packageValue =data.getString("package");
							request.sign= data.getString("sign");
							request.extData  = "app data";
							api.sendReq(request);
						}
					} else {
						ToastUtil.showToast(getApplicationContext(), jsonObject.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showToast("网络异常");
				}
			} else {
				ToastUtil.showToast("网络异常");
			}
		}
	});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.i("onStart了");
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Logger.i("onPostResume了");
	}

	public static UserInfo userInfo;

	/**
	 * Loads the stored user into the static userInfo, which the home item passes to lf.changeUser.
	 */
	private void initUser() {
		userInfo = UserInfo.getInstance(getApplicationContext());
		Logger.i("用户信息" + userInfo);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	private void init(String url) {
		spl = this.findViewById(R.id.spl);
		// Starts with the side pane closed; an empty or absent URL leaves the web view unloaded.
		spl.closePane();
		if (!TextUtils.isEmpty(url)) {
			changeWebsite(url);
		}
	}

	/**
	 * Parses an intent-scheme URL into an Intent, adds the BROWSABLE category and clears component
	 * and selector, so the target is resolved only by action, data and category. Parse or launch
	 * failures are printed and otherwise ignored.
	 */
	private void startAlipayActivity(String url) {
		Intent intent = null;
		try {
			intent = Intent.parseUri(url,
										Intent.URI_INTENT_SCHEME);
			intent.addCategory("android.intent.category.BROWSABLE");
			intent.setComponent(null);
			intent.setSelector(null);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void changeWebsite(final String url) {
		RightFragment rightFragment = (RightFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_right);
		webView = rightFragment.getView();
		WebSettings settings = webView.getSettings();
		String userAgentStr = settings.getUserAgentString();
		if (!userAgentStr.contains("lmscapp")) {
			userAgentStr = userAgentStr + "/lmscapp" + VersionUtils.getVersionName(this);
			settings.setUserAgentString(userAgentStr);
		}
		settings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//HTTPS页面不加载HTTP资源
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		settings.setAllowFileAccess(false);
		settings.setBuiltInZoomControls(true);

		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url1) {
				Logger.i("url=" + url1);
				if (url1.contains("platformapi/startApp")) {
					startAlipayActivity(url1);
					return true;
				}else if (url1.contains("gotoAppOrder")){
					Map<String, String> map = StringUtil.getParamMap(url1);
					if (map.containsKey("uid") && map.containsKey("sid") && map.containsKey("orderNo")){
						gotoWXPay(map.get("uid"),map.get("sid"),map.get("orderNo"));
						return true;
					}
				}
				// Matches the two parts separately, and only above API level M; a URL with them
				// adjacent is already caught by the first branch.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && url1.contains("platformapi") && url1.contains("startApp")) {
					startAlipayActivity(url1);
					return true;
				}
				// Intercepting the login page keeps the current URL in the view, which
				// checkLoginFail then reads for uid and sid.
				if (url1.contains("loginIndex")){
					checkLoginFail();
					return true;
				}
				webView.loadUrl(url1);
				return true;
			}
		};
		webView.setWebViewClient(webViewClient);

		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}

			// These overloads are not overrides; older WebView versions look them up by signature.
			// Each stores the single-Uri callback and opens the picker, ignoring acceptType and
			// capture.
			private void openFileChooser(ValueCallback<Uri> callback) {
				Logger.e(TAG, "运行方法 openFileChooser-1");
				mUploadCallbackBelow = callback;
				takePhoto();
			}

			public void openFileChooser(ValueCallback<Uri> callback, String acceptType) {
				Logger.e(TAG, "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
				openFileChooser(callback);
			}

			public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
				Logger.e(TAG, "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
				openFileChooser(callback);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				Logger.e(TAG, "运行方法 onShowFileChooser");
				mUploadCallbackAboveL = filePathCallback;
				takePhoto();
				return true;
			}

		};

		webView.setWebChromeClient(chromeClient);
		// Only image hits open the save and share dialog, and only for a non-empty URL containing
		// none of the listed fragments. Image hits return true even when filtered, while text,
		// phone, email, geo and unknown hits return false.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				WebView.HitTestResult result = webView.getHitTestResult();
				if (null == result)
					return false;
				int type = result.getType();
				if (type == WebView.HitTestResult.UNKNOWN_TYPE)
					return false;
				if (type == WebView.HitTestResult.EDIT_TEXT_TYPE || type == WebView.HitTestResult.PHONE_TYPE || type == WebView.HitTestResult.EMAIL_TYPE || type == WebView.HitTestResult.GEO_TYPE)
					return false;
				String picUrl = result.getExtra();
				if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					if (!TextUtils.isEmpty(picUrl)
							&& !picUrl.contains("thirdwx.qlogo.cn")
							&& !picUrl.contains("userimg/uidhead")
							&& !picUrl.contains("userimg/uid_")
							&& !picUrl.contains("dtkj/images")
							&& !picUrl.contains("smallimg/images")) {
						showPicDialog(picUrl);
					}
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(url);
	}

	/**
	 * Tries a silent re-login only when the current URL is outside userCenter, carries non-empty
	 * uid and sid, and the uid matches a stored user. Every other path, a null URL included, goes
	 * to the login screen.
	 */
	private void checkLoginFail() {
		String url = webView.getUrl();
		if (url != null) {
			if (!url.contains("userCenter")) {
				if (url.contains("uid=") && url.contains("sid=")) {
					Map<String, String> map = StringUtil.getParamMap(url);
					if (map != null) {
						String uid = map.get("uid");
						String sid = map.get("sid");
						if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(sid)) {
							UserInfo user = UserUtil.getUser(context, uid);
							if (user!=null) {
								tryToChangeUrl(url, sid, user.getUid(), user.getAppLoginKey());
								return;
							}
						}

					}

				}
			}
		}
		gotoLoginAct();
	}

	/**
	 * Posts login type 1, uid and the stored key. On status 200 it refreshes and saves the user
	 * and replaces every occurrence of the old sid text with the new one, so ?uid=7&sid=ab becomes
	 * ?uid=7&sid=cd, then loads the result via changeUrl. Any other outcome, swallowed exceptions
	 * included, ends in gotoLoginAct.
	 */
	private void tryToChangeUrl(final String url, final String sid, String uid, String appLoginKey) {
		Map<String, String> map = new HashMap<>();
		map.put("loginType", "1");
		map.put("uid", uid);
		map.put("appLoginKey",appLoginKey);
		Http2Util.doPostAsyn(NetWorkUtil.getAutoLoginUrl(), map, new Http2Util.CallBack() {
			@Override
			public void onRequestComplete(String result) {
				Logger.i("返回结果：" + result);
				JSONObject jsonObject;
				boolean isOk = false;
				if (!TextUtils.isEmpty(result)) {
					try {
						jsonObject = new JSONObject(result);
						if (jsonObject.getInt("status") == 200) {
							JSONObject data = jsonObject.getJSONObject("data");
							if (data != null) {

								UserInfo user = UserInfo.getInstance(getApplicationContext());
								UserUtil.refreshUser(user, data);

								UserInfo.saveUserInfo(getApplicationContext(), user);
								String newUrl = url.replace(sid, user.getSid());

								changeUrl(newUrl);
								isOk = true;
							}
						} else {
							ToastUtil.showToast(getApplicationContext(), jsonObject.getString("msg"));
						}
					} catch (Exception e) {

					}
				} else {
					ToastUtil.showToast("网络异常");
				}
				if (!isOk) {
					gotoLoginAct();
				}
			}
		});
	}

	public void changeUrl(String url) {
		Message msg = new Message();
		msg.what=0;
		msg.obj=url;
		// what 0 is the code the handler treats as a URL to load.
		handler.sendMessage(msg);
	}


	private void gotoLoginAct() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
		// Finishing removes this activity, so it is not left beneath the login screen.
		finish();
	}

	private void showPicDialog(final String picUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String[] item = new String[]{"保存到相册", "分享给朋友", "分享到朋友圈", "取消"};
		builder.setItems(item, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int i) {
				// Index 3 (cancel) matches no case, so choosing it only dismisses the dialog.
				switch (i) {
					case 0:
						ImageUtil.savePhotoByUrl(picUrl);
						break;
					case 1:
						ShareUtil.toShareFriend(picUrl);
						break;
					case 2:
						ShareUtil.toShareZone(picUrl);
						break;
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The legacy callback is checked first; if neither callback is pending, an error toast is
		// shown and nothing is delivered.
		if (requestCode == REQUEST_CODE) {
			if (null != mUploadCallbackBelow) {
				chooseBelow(resultCode, intent);
			} else if (null != mUploadCallbackAboveL) {
				chooseAbove(resultCode, intent);
			} else {
				Toast.makeText(this, "发生错误", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Gallery picking is the chooser's main option and the camera, writing to a timestamped IMG_
	 * file under external Pictures, is an extra initial option. imageUri is kept so it can be
	 * reported when the result intent is null.
	 */
	private void takePhoto() {
		String fileName = Environment.getExternalStorageDirectory() + File.separator +
				Environment.DIRECTORY_PICTURES + File.separator + "IMG_" + DateFormat.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA)) + ".jpg";
		imageUri = Uri.fromFile(new File(fileName));
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Image Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePhotoIntent});
		startActivityForResult(chooserIntent, REQUEST_CODE);

	}

	/**
	 * On success, a non-null intent reports its data URI (or null), and a null intent counts as a
	 * camera capture and reports imageUri; cancel reports null. The callback is cleared last, so a
	 * later result cannot reach it again.
	 */
	private void chooseBelow(int resultCode, Intent intent) {
		Logger.e(TAG, "返回调用方法--chooseBelow");
		if (RESULT_OK == resultCode) {
			updatePhotos();
			if (null != intent) {
				Uri result = intent.getData();
				if (null != result) {
					Logger.e(TAG, "系统返回URI：" + result.toString());
					mUploadCallbackBelow.onReceiveValue(result);
				} else {
					mUploadCallbackBelow.onReceiveValue(null);
				}
			} else {
				Logger.e(TAG, "自定义结果：" + imageUri.toString());
				mUploadCallbackBelow.onReceiveValue(imageUri);
			}
		} else {
			mUploadCallbackBelow.onReceiveValue(null);
		}
		mUploadCallbackBelow = null;
	}

	/**
	 * Same flow as chooseBelow, but the URI goes out in a one-element array for the array-typed
	 * callback.
	 */
	private void chooseAbove(int resultCode, Intent intent) {
		Logger.e(TAG, "返回调用方法--chooseAbove");
		if (RESULT_OK == resultCode) {
			updatePhotos();
			if (null != intent) {
				Uri result = intent.getData();
				if (null != result) {
					Uri[] results = {result};
					for (int i = 0, len = results.length; i < len; i++) {
						Logger.e(TAG, "系统返回URI：" + results[i].toString());
					}
					mUploadCallbackAboveL.onReceiveValue(results);
				} else {
					mUploadCallbackAboveL.onReceiveValue(null);
				}
			} else {
				Logger.e(TAG, "自定义结果：" + imageUri.toString());
				mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
			}
		} else {
			mUploadCallbackAboveL.onReceiveValue(null);
		}
		mUploadCallbackAboveL = null;
	}

	/**
	 * Asks the media scanner to index imageUri; it runs on every successful result, gallery picks
	 * included.
	 */
	private void updatePhotos() {
		// update gallery
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(imageUri);
		sendBroadcast(intent);
	}

	@Override
	protected void onResume() {
		// Each resume syncs the NoticeListener service with the notification-access setting.
		isForeground= true;
		if (isEnabled()){
			startMyService();
		}else {
			stopMyService();
		}
		super.onResume();
	}

	/**
	 * Splits the colon-separated setting and returns true if any entry parses to a component in
	 * this package: with package p, "q/.A:p/.N" matches on the second entry. An empty or missing
	 * setting returns false.
	 */
	private boolean isEnabled() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Logger.e("软件退出");
		// Undoes registerMessageReceiver, clearing the flag it set.
		hasReceiver = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}


	/**
	 * True between onResume and onPause.
	 */
	public static boolean isForeground = false;

	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "red.asd.lmsc.MESSAGE_RECEIVED_ACTION";
	public static final String REFRESH_URL_ACTION = "red.asd.lmsc.REFRESH_URL";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_URL = "url";
	/**
	 * True while mMessageReceiver is registered.
	 */
	public static boolean hasReceiver = false;

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		filter.addAction(REFRESH_URL_ACTION);
		// Registered with LocalBroadcastManager, so only in-process broadcasts of the two actions
		// reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
		hasReceiver = true;
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.i("收到广播" + intent.getAction());
			try {
				if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
					String messge = intent.getStringExtra(KEY_MESSAGE);
					String extras = intent.getStringExtra(KEY_EXTRAS);
					StringBuilder showMsg = new StringBuilder();
					showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
					if (!ExampleUtil.isEmpty(extras)) {
						showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
					}
					setCostomMsg(showMsg.toString());

				} else if (REFRESH_URL_ACTION.equals(intent.getAction())) {
					String url = intent.getStringExtra("url");
					changeWebsite(url);
				}
			} catch (Exception e) {
			}
		}
	}

	private void setCostomMsg(String msg) {
		ToastUtil.showToast(this, msg);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			try {
				// Back walks web history unless the page is lmscindex or history is empty. In
				// those cases, and when webView or its URL is null and the call throws, the task
				// moves to the background instead of finishing.
				if (webView.canGoBack() && !webView.getUrl().contains("lmscindex")) {
					webView.goBack();
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			moveTaskToBack(true);
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}


	}
}
