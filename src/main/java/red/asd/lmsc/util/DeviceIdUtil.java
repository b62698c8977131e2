/*
 * Returns a device identifier. It prefers the system ANDROID_ID. If that is empty, it uses a
 * random id generated once and stored in SPUtils, so later calls get the same value.
 */
package red.asd.lmsc.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdUtil {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = (String) SPUtils.get(context, "deviceId", "");
        if (TextUtils.isEmpty(id)) {
            // Removing the four hyphens from a 36-character UUID leaves 32 hex digits.
            id = UUID.randomUUID().toString().replace("-", "");
            SPUtils.put(context, "deviceId", id);
        }
        return id;
    }
}
