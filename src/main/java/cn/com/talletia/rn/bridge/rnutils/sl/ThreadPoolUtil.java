/*
 * Hands out one thread pool per kind of background work, stored in static fields shared by the
 * whole process. Each getter creates its pool on the first call, then calls createPool with that
 * kind's fixed arguments on every call before returning it. clearPool shuts pools down and nulls
 * the fields, so the next getter call builds a new instance instead of returning a stopped one.
 * Callers are expected to fetch the pool through the getter each time rather than keep a reference
 * across clearPool.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.AngleViewThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.LocalFileMangerThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.MyDownloadThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.MyPaymentThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.NetCheckThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.PicCatchThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.SoundPlayThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.TFQueryThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.VideoPlayThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;

public class ThreadPoolUtil {

    private static final String TAG = "ThreadPoolUtil";

    /**
     * Null until the matching getter first runs, and null again after clearPool.
     */
    private static BaseThreadPool angleViewThreadPool;
    private static BaseThreadPool localFileMangerThreadPool;
    private static BaseThreadPool netCheckThreadPool;
    private static BaseThreadPool paymentThreadPool;
    private static BaseThreadPool picCatchThreadPool;
    private static BaseThreadPool soundPlayThreadPool;
    private static BaseThreadPool tfQueryThreadPool;
    private static BaseThreadPool videoPlayThreadPool;
    private static BaseThreadPool myDownloadThreadPool;

    /**
     * Each pool is shut down before its field is nulled, so work already queued is handed to
     * shutdown rather than just dropped with the reference.
     */
    public static void clearPool() {
        Log.d(TAG, "clearPool: close ThreadPoolUtil");

        // The null checks let clearPool run when no pool was ever created, or twice in a row.
        if(angleViewThreadPool != null) {
            angleViewThreadPool.shutdown();
            angleViewThreadPool = null;
        }

        if(localFileMangerThreadPool != null) {
            localFileMangerThreadPool.shutdown();
            localFileMangerThreadPool = null;
        }

        if(netCheckThreadPool != null) {
            netCheckThreadPool.shutdown();
            netCheckThreadPool = null;
        }

        if(paymentThreadPool != null) {
            paymentThreadPool.shutdown();
            paymentThreadPool = null;
        }

        if(picCatchThreadPool != null) {
            picCatchThreadPool.shutdown();
            picCatchThreadPool = null;
        }

        if(soundPlayThreadPool != null) {
            soundPlayThreadPool.shutdown();
            soundPlayThreadPool = null;
        }

        if(tfQueryThreadPool != null) {
            tfQueryThreadPool.shutdown();
            tfQueryThreadPool = null;
        }

        if(videoPlayThreadPool != null) {
            videoPlayThreadPool.shutdown();
            videoPlayThreadPool = null;
        }
    }

    public static BaseThreadPool getAngleViewThreadPool() {
        if(null == angleViewThreadPool) {
            angleViewThreadPool = new AngleViewThreadPool();
        }
        // createPool runs on every call, not only right after construction, with the same
        // arguments each time.
        angleViewThreadPool.createPool(2, 2, 0L, 2);

        return angleViewThreadPool;
    }

    public static BaseThreadPool getLocalFileMangerThreadPool() {
        if(null == localFileMangerThreadPool) {
            localFileMangerThreadPool = new LocalFileMangerThreadPool();
        }
        // The local file pool is given the largest second argument here apart from the download
        // pool.
        localFileMangerThreadPool.createPool(4, 12, 0L, 4);

        return localFileMangerThreadPool;
    }

    public static BaseThreadPool getNetCheckThreadPool() {
        if(null == netCheckThreadPool) {
            netCheckThreadPool = new NetCheckThreadPool();
        }
        // The network check pool and the payment pool below get identical arguments.
        netCheckThreadPool.createPool(1, 2, 0L, 2);

        return netCheckThreadPool;
    }

    public static BaseThreadPool getPaymentThreadPool() {
        if(null == paymentThreadPool) {
            paymentThreadPool = new MyPaymentThreadPool();
        }
        paymentThreadPool.createPool(1, 2, 0L, 2);

        return paymentThreadPool;
    }

    public static BaseThreadPool getPicCatchThreadPool() {
        if(null == picCatchThreadPool) {
            picCatchThreadPool = new PicCatchThreadPool();
        }
        // VideoRecordUtil queues each recording's cover grab on this pool.
        picCatchThreadPool.createPool(4, 5, 0L, 3);

        return picCatchThreadPool;
    }

    public static BaseThreadPool getSoundPlayThreadPool() {
        if(null == soundPlayThreadPool) {
            soundPlayThreadPool = new SoundPlayThreadPool();
        }
        soundPlayThreadPool.createPool(2, 5, 0L, 2);

        return soundPlayThreadPool;
    }

    public static BaseThreadPool getTfQueryThreadPool() {
        if(null == tfQueryThreadPool) {
            tfQueryThreadPool = new TFQueryThreadPool();
        }
        tfQueryThreadPool.createPool(3, 6, 0L, 2);

        return tfQueryThreadPool;
    }

    public static BaseThreadPool getVideoPlayThreadPool() {
        if(null == videoPlayThreadPool) {
            videoPlayThreadPool = new VideoPlayThreadPool();
        }
        // The sound play pool above takes the same arguments as this one.
        videoPlayThreadPool.createPool(2, 5, 0L, 2);

        return videoPlayThreadPool;
    }

    public static BaseThreadPool getMyDownloadThreadPool() {
        if(null == myDownloadThreadPool) {
            myDownloadThreadPool = new MyDownloadThreadPool();
        }
        // The download pool is built the same way as the others, with its own arguments.
        myDownloadThreadPool.createPool(6, 12, 0L, 6);

        return myDownloadThreadPool;
    }

}
