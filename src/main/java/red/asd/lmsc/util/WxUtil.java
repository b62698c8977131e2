/*
 * Reports whether WeChat is installed. It trusts the SDK's check first, then falls back to looking
 * up the package itself.
 */
package red.asd.lmsc.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WxUtil {

    public static boolean isWeChatAppInstalled(Context context, IWXAPI api) {
        if (api.isWXAppInstalled()) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
