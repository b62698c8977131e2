/*
 * Checks that requests signed by Http2Util.doPostAsyn pass the test server's signature check and
 * that a changed sign is refused. It also checks how StringUtil parses URL parameters and comma
 * lists. post wraps the asynchronous call: the callback stores the reply in one-element arrays the
 * lambda can write to, and waitFor idles the main looper until the callback has run.
 */
package red.asd.lmsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import red.asd.lmsc.activity.LoginActivity;
import red.asd.lmsc.net.Http2Util;
import red.asd.lmsc.util.HttpUtil;
import red.asd.lmsc.util.NetWorkUtil;
import red.asd.lmsc.util.StringUtil;

public class RequestTest extends AppTestBase {

    private static JSONObject post(boolean signed, Map<String, String> params) throws Exception {
        String[] result = new String[1];
        boolean[] done = new boolean[1];
        Http2Util.CallBack callBack = r -> {
            result[0] = r;
            done[0] = true;
        };
        if (signed) {
            Http2Util.doPostAsyn(NetWorkUtil.getBaseReqUrl() + "toAppGetSms", params, callBack);
        } else {
            HttpUtil.postAsyn(NetWorkUtil.getBaseReqUrl() + "toAppGetSms", params, callBack);
        }
        waitFor("the reply", () -> done[0]);
        return new JSONObject(result[0]);
    }

    @Test
    public void signedRequestReachesTheServerAndABadSignIsRefused() throws Exception {
        launch(LoginActivity.class); // the public data brings the request key
        Map<String, String> params = new HashMap<>();
        params.put("mobile", newMobile());
        params.put("type", "1");
        // doPostAsyn adds its sign to this same map, which the next request reads back.
        JSONObject reply = post(true, params);
        assertEquals(200, reply.getInt("status"));
        assertFalse(reply.getString("data").isEmpty());

        params.put("mobile", newMobile());
        // Lowercasing, swapping a for b and appending a digit always changes the sign, even if it
        // holds no a; HttpUtil then sends it as it is.
        params.put("sign", params.get("sign").toLowerCase().replace('a', 'b') + "0");
        reply = post(false, params);
        assertEquals(401, reply.getInt("status"));
        assertEquals("签名错误", reply.getString("msg"));
    }

    @Test
    public void paramMapAndUidListRules() {
        // A key without "=" is dropped, while "remark=" keeps an empty value; getMiddleText gives
        // null when the markers are missing; getInLists skips empty items, so "1,,2," gives two.
        Map<String, String> map = StringUtil.getParamMap("http://h/lmscindex?uid=7&sid=ab&flag");
        assertEquals("7", map.get("uid"));
        assertEquals("ab", map.get("sid"));
        assertFalse(map.containsKey("flag"));
        assertEquals("", StringUtil.getParamMap("http://h/gotoAppOrder?uid=7&remark=").get("remark"));
        assertEquals("7", StringUtil.getMiddleText("Tom(uid:7)", "(uid:", ")"));
        assertEquals(null, StringUtil.getMiddleText("Tom", "(uid:", ")"));
        assertEquals("1,2", StringUtil.listToStr(StringUtil.getInLists("1,,2,")));
        assertTrue(StringUtil.getInLists("").isEmpty());
    }
}
