/*
 * Builds request signatures from a string map. Keys are sorted, the `sign` key and blank values
 * are dropped, entries are joined as `k=v&`, and `key=<secret>` goes last. That string is then
 * hashed with MD5 or HMAC-SHA256 into upper-case hex. The two single-argument overloads choose the
 * key and MD5, and turn any failure into a `null` return.
 */
package red.asd.lmsc.util;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtil {

    //使用请求密钥生成签名
    public static String generateSignature2(Map<String, String> data){
        // The key is taken per call from `NetWorkUtil`, whereas `generateSignature(Map)` below
        // uses a fixed literal.
        String key = NetWorkUtil.getReqKey();
        Constants.SignType signType = Constants.SignType.MD5;
        String sign = null;
        try {
            // On any exception the stack trace is printed and `null` is returned, so callers must
            // handle a missing signature.
            sign = generateSignature(data, key, signType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    //生成一个签名，key是固定的
    public static String generateSignature(Map<String, String> data){
        String key = "YOUR_SIGN_KEY";
        Constants.SignType signType = Constants.SignType.MD5;
        String sign = null;
        try {
            sign = generateSignature(data, key, signType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * 生成签名.
     * @param data 待签名数据
     * @param key API密钥
     * @param signType 签名方式
     * @return 签名
     */
    public static String generateSignature(Map<String, String> data, String key, Constants.SignType signType) throws Exception {
        Set<String> keySet = data.keySet();
        String[] keyArray = keySet.toArray(new String[keySet.size()]);
        // Sorting makes the result independent of map order: `{b=2, a=1}` and `{a=1, b=2}` both
        // sign `a=1&b=2&key=...`.
        Arrays.sort(keyArray);
        StringBuilder sb = new StringBuilder();
        for (String k : keyArray) {
            if (k.equals("sign")) {
                continue;
            }
            // Values are trimmed before use. For `{a=" 1 ", c="", sign="x"}` only `a=1&` is
            // appended, since `sign` is skipped above and `c` is blank.
            if (data.get(k) != null && data.get(k).trim().length() > 0) // 参数值为空，则不参与签名
                sb.append(k).append("=").append(data.get(k).trim()).append("&");
        }
        // The key is always appended last with no trailing `&`, even when the map is empty, giving
        // just `key=...`.
        sb.append("key=").append(key);
        if (Constants.SignType.MD5.equals(signType)) {
            return MD5(sb.toString()).toUpperCase();
        }
        else if (Constants.SignType.HMACSHA256.equals(signType)) {
            // The HMAC is keyed with the same key that is already part of the signed text.
            return HMACSHA256(sb.toString(), key);
        }
        else {
            throw new Exception(String.format("Invalid sign_type: %s", signType));
        }
    }

    /**
     * 生成 MD5
     *
     * @param data 待处理数据
     * @return MD5结果
     */
    public static String MD5(String data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] array = md.digest(data.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            // Setting bit 8 always yields three hex digits, and `substring(1,3)` keeps the
            // zero-padded low two. For example, byte 0x0A becomes 0x10A, then `"10a"`, then
            // `"0a"`, so MD5 gives 32 characters.
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString().toUpperCase();
    }


    /**
     * 生成 HMACSHA256
     * @param data 待处理数据
     * @param key 密钥
     * @return 加密结果
     * @throws Exception
     */
    public static String HMACSHA256(String data, String key) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] array = sha256_HMAC.doFinal(data.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString().toUpperCase();
    }
}
