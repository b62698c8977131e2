package red.asd.lmsc;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The WeChat app is not here: records what the app hands to the WeChat SDK's sending call. */
@Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", isInAndroidSdk = false)
public class ShadowWXApi {
    public static final List<BaseReq> sent = new ArrayList<>();

    @Implementation
    public boolean sendReq(BaseReq req) {
        synchronized (sent) {
            sent.add(req);
        }
        return true;
    }

    public static void reset() {
        synchronized (sent) {
            sent.clear();
        }
    }
}
