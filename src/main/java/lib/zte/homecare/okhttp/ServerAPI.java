/*
 * Reads the stored address from MMKV on each call; with nothing stored it returns an empty string.
 */
package lib.zte.homecare.okhttp;

import cn.com.talletia.android.util.MmkvUtils;

/**
 * Addresses of the cloud.
 */
public class ServerAPI {
    /** The cloud platform address the user chose (scheme, host and port), as stored by the address screen. */
    public static String getHOSTNAME() {
        return MmkvUtils.INSTANCE.getString("cloudPlatformAddress", "");
    }
}
