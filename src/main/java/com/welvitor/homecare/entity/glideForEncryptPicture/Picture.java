/*
 * Immutable holder of a picture's URL, encryption method and key bytes; as Glide's model, its
 * equals and hashCode decide which requests count as the same.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * A cloud picture for Glide: its URL, how it is encrypted (0 plain) and the key that opens it.
 * Pictures are equal, and cached, by URL and key.
 */
public class Picture {
    private final String url;
    private final int encryptMethod;
    /**
     * The caller's array is kept, not copied, and getKey returns that same array, so changing it
     * later changes equality and the hash.
     */
    private final byte[] key;

    public Picture(String url, int encryptMethod, byte[] key) {
        this.url = url;
        this.encryptMethod = encryptMethod;
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public int getEncryptMethod() {
        return encryptMethod;
    }

    public byte[] getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Picture)) {
            return false;
        }
        Picture other = (Picture) o;
        // encryptMethod is compared as well; url must be non-null, both here and in hashCode.
        return url.equals(other.url) && encryptMethod == other.encryptMethod && Arrays.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return url.hashCode() * 31 + Arrays.hashCode(key);
    }

    @NonNull
    @Override
    public String toString() {
        return url;
    }
}
