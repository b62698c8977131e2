/*
 * Encrypts text with DES in ECB mode under a fixed key and returns it as Base64 on one line.
 * Returns null if any step throws.
 */
package red.asd.lmsc.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密后Base64
 */
public class DesUtil {
    private static final String KEY = "YOUR_DES_KEY";

    public static String getEncStr(String text) {
        try {
            // DESKeySpec reads only the first eight bytes of the key and throws if there are
            // fewer.
            DESKeySpec keySpec = new DESKeySpec(KEY.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
            // PKCS5 padding rounds up to whole 8-byte blocks. For example, 5 UTF-8 bytes become 8
            // bytes (12 Base64 characters), and 8 bytes become 16.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
