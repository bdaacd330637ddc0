package cn.com.talletia.rn.bridge.rnview.sl;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;

/**
 * Constants of the camera pages.
 */
public class CameraConstant {
    /** Root of the album folders, with a trailing separator (the same root FileUtil checks paths against). */
    public static final String BASE_PATH = FileUtil.BASE_PATH;
}
