package cn.com.talletia.rn.bridge.rnutils.sl;

import android.app.Activity;

import com.tencent.mars.xlog.Log;

/**
 * Queries the pictures and videos on the camera's TF card between two times; the list goes to JS as
 * an event.
 */
public class TFListQueryUtil {
    private static final String TAG = "TFListQueryUtil";

    public void queryTFVideoList(String startTime, String endTime, String fileType, Activity activity) {
        Log.d(TAG, "queryTFVideoList: " + startTime + " - " + endTime + ", fileType = " + fileType);
    }
}
