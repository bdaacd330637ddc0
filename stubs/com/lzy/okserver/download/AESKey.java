// Stand-in for the AES key the app's OkServer fork carries with a download (not served): a task given one decrypts
// the fetched bytes with AES/ECB/PKCS5Padding before it hands the file over.
package com.lzy.okserver.download;

import java.io.Serializable;

public class AESKey implements Serializable {
    public final byte[] key;

    public AESKey(byte[] key) {
        this.key = key;
    }
}
