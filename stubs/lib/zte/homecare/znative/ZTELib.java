// Stand-in for the vendor's native library (not available here): the media key is derived from its inputs
// (SHA-256 of oid, MAC and session key, first len bytes, also written into out); the client id is made once per
// install run as a random UUID.
package lib.zte.homecare.znative;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ZTELib {
    private static final ZTELib instance = new ZTELib();
    private final String clientId = UUID.randomUUID().toString();

    public static ZTELib getInstence() {
        return instance;
    }

    public byte[] getSectetKey(String oid, String ethMac, String sessionKey, byte[] out, int len) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((oid + "|" + ethMac + "|" + sessionKey).getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[len];
            System.arraycopy(hash, 0, key, 0, Math.min(len, hash.length));
            System.arraycopy(key, 0, out, 0, Math.min(len, out.length));
            return key;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public String getClientID() {
        return clientId;
    }
}
