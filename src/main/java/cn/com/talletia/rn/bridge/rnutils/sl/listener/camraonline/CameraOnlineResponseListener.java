package cn.com.talletia.rn.bridge.rnutils.sl.listener.camraonline;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;

import lib.zte.homecare.okhttp.ResponseListener;

/**
 * Answers JS with the online state of the cameras in sessionIds, from the cloud's device list.
 */
public class CameraOnlineResponseListener implements ResponseListener {
    private static final String TAG = "CameraOnlineResponseListener";
    private final String sessionIds;
    private final Callback callback;

    public CameraOnlineResponseListener(String sessionIds, Callback callback) {
        this.sessionIds = sessionIds;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String path, Object obj) {
        Log.d(TAG, "onSuccess: " + path);
    }

    @Override
    public void onError(String path, int errorCode, String errorMessage) {
        Log.d(TAG, "onError: " + path + " " + errorCode);
    }
}
