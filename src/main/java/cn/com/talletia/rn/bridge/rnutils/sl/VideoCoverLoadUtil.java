/*
 * Keeps one process-wide cover loader manager, built with the first Context passed in.
 * getInstance(context) creates it under double-checked locking, which is why the field is
 * volatile. clear only drops the reference, so the next getInstance(context) builds a new manager,
 * while getInstance() returns null before creation or after clear.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.coverload.VideoCoverLoadManager;

import com.tencent.mars.xlog.Log;

public class VideoCoverLoadUtil {

    private static final String TAG = "VideoCoverLoadUtil";

    private static volatile VideoCoverLoadUtil instance = null;
    private final VideoCoverLoadManager manager;

    private VideoCoverLoadUtil(Context context) {
        // The Context of the first caller is kept for the life of this instance; later contexts
        // are ignored.
        manager = new VideoCoverLoadManager(context, 3);
    }

    public static VideoCoverLoadUtil getInstance(Context context) {
        if(instance == null){
            synchronized (VideoCoverLoadUtil.class) {
                if(instance == null) {
                    instance = new VideoCoverLoadUtil(context);
                }
            }
        }
        return instance;
    }

    public void clear() {
        Log.d(TAG, "clear");
        instance = null;
    }

    public static VideoCoverLoadUtil getInstance() {
        return instance;
    }

    public synchronized VideoCoverLoadManager getManager() {
        return manager;
    }

}
