/*
 * Passes a camera's oid, WLAN MAC and media key straight to VideoHelper and returns its bytes
 * unchanged.
 */
package com.welvitor.homecare.utils;

import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;

/**
 * Camera helpers.
 */
public class CameraUtils {
    /** The 16-byte media key of a camera's encrypted pictures (null when it can't be derived). */
    public static byte[] getBytesSessionKey(String oid, String wlanMac, String mediaKey) {
        return VideoHelper.getBytesSessionKey(oid, wlanMac, mediaKey);
    }
}
