/*
 * Symmetric DES text cipher whose two static methods are inverses. encrypt turns a string's
 * default-charset bytes into DES/CBC/PKCS5 ciphertext, encodes it as Base64 with no line wraps and
 * then URL-encodes it. decrypt undoes those three steps in reverse order. Both build the key and
 * IV the same way on each call and report any failure by logging it and returning null.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCryptUtils {
    /**
     * Empty or null input is handed back as is rather than treated as an error.
     */
    public static  String decrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
            try {
                // URL-decoding has to come before Base64 decoding, mirroring the last two steps of
                // encrypt in reverse.
                byte[] data = Base64.decode(URLDecoder.decode(text, "UTF-8"), Base64.NO_WRAP);
                SecretKey deskey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("".getBytes()));
                // 解密对象
                Cipher c1 = Cipher.getInstance("DES/CBC/PKCS5Padding");
                c1.init(Cipher.DECRYPT_MODE, deskey, new IvParameterSpec("".getBytes()));
                byte[] cipherByte = c1.doFinal(data);
                return new String(cipherByte);
            } catch (Exception e) {
                LogUtil.logException("CryptUtils", e);
            }
            return null;
        }


    public static String encrypt(String text) {
            try {
                byte[] data = text.getBytes();
                SecretKey deskey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("".getBytes()));
                Cipher c1 = Cipher.getInstance("DES/CBC/PKCS5Padding");
                c1.init(Cipher.ENCRYPT_MODE, deskey, new IvParameterSpec("".getBytes()));
                byte[] cipherByte = c1.doFinal(data);
                return URLEncoder.encode(Base64.encodeToString(cipherByte, Base64.NO_WRAP), "UTF-8");
            } catch (Exception e) {
                LogUtil.logException("CryptUtils", e);
            }
            return null;
        }
}
