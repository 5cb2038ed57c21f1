/*
 * Turns a string into the lowercase hex SHA-1 digest of its UTF-8 bytes, used as a disk-cache key.
 */
package jp.co.privonia.gnadsdk.internal.cache;

import java.security.MessageDigest;
import java.util.Locale;

public class GNSUtils {
    
    public static String sha1(String key) {
        String sCache = "";
       
        StringBuilder stringBuilder = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = key.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            // Each of the 20 digest bytes becomes two uppercase hex digits, so 0x0A gives "0A".
            // Lowercasing with Locale.US keeps the result the same whatever the device locale.
            for (byte b : digest.digest()) {
                stringBuilder.append(String.format("%02X", b));
            }
            sCache = stringBuilder.toString().toLowerCase(Locale.US);
        } catch (Exception ex) {
            // returns an empty string on failure
        }

        return sCache;
    }
}
