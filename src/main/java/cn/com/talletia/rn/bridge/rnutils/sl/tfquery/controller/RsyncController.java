/*
 * Hands out one shared Rsync object and, each time getRsync hands it out, starts a watchdog task
 * on the TF query thread pool that cancels the sync if it runs 30 seconds or more. The caller's
 * thread and the watchdog share the volatile rsyncStart flag and rsyncRound counter. stopRsync
 * clears the flag and a newer getRsync bumps the counter, and either one ends a pending watchdog
 * at its next poll. On timeout the watchdog sets daemonStopRsync, cancels the sync, replies
 * through TFQueryRsyncHelper.sendToRN according to requestCode, and shuts the pool down.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.tfquery.controller;

import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.alibaba.fastjson.JSON;
import com.lib.Rsync;
import com.tencent.mars.xlog.Log;

import java.util.ArrayList;

/**
 * 同步控制器
 *
 */
public class RsyncController {
    private static final String TAG = "RsyncController";

    private static RsyncController controller;
    private final Rsync rsync;
    /**
     * Set only by the watchdog on timeout, so callers can tell a timed-out sync from one stopped
     * by stopRsync; the class itself only ever sets it to true.
     */
    private boolean daemonStopRsync;
    private volatile boolean rsyncStart;
    private volatile int rsyncRound;

    /**
     * Timeout in milliseconds (30 * 1000 = 30000); with the 500 ms sleep a hang is noticed between
     * 30.0 and about 30.5 seconds after the watchdog starts.
     */
    private static final long DAEMON_MAX_TIME = 30*1000L;

    private RsyncController(){
       rsync = new Rsync();
    }

    public static RsyncController getInstance(){

        if (controller == null){
            controller =  new RsyncController();
        }
        return controller;
    }

    /**
     * 同步守护线程
     */
    private void rsyncDaemon(final String userPath,final int requestCode){
        // Marked as started before the round is taken, so the new watchdog's loop condition holds
        // at its first check.
        setRsyncStart(true);
        // Each watchdog watches only its own sync: a later sync makes it end at its next poll.
        final int round = ++rsyncRound;
        BaseThreadPool tfQueryThreadPool = ThreadPoolUtil.getTfQueryThreadPool();

        Runnable runnable = () -> {
            long startTime = System.currentTimeMillis();
            long nowDaemonTime = 0;
            while (rsyncStart && round == rsyncRound) {
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                nowDaemonTime = System.currentTimeMillis() - startTime;

                Log.d(TAG, "nowDaemonTime = " + nowDaemonTime);

                // The flags are checked again after the sleep because stopRsync or a newer round
                // may have arrived during it.
                if (rsyncStart && round == rsyncRound && nowDaemonTime >= DAEMON_MAX_TIME) {
                    Log.d(TAG, "rsync takes too much time, so cancel this rsync task");
                    setDaemonStopRsync(true);
                    stopRsync();

                    TFQueryRsyncHelper rsyncHelper = TFQueryRsyncHelper.getInstance();
                    switch (requestCode) {
                        // Request code 0 gets a null payload under the date event; codes 1 and 2
                        // reset the TF query init flag and get an empty JSON list, "[]"; any other
                        // code gets no reply.
                        case 0: {
                            rsyncHelper.sendToRN("getSdcardDate",
                                                 null);
                        }
                        break;
                        case 1:
                        case 2: {
                            rsyncHelper.setTFQueryInit(false);
                            rsyncHelper.sendToRN("getSdcardVideo",
                                                 JSON.toJSONString(new ArrayList<>()));
                        }
                        break;
                        default: {
                            //do nothing
                        }
                    }

                    // Shutting down the shared pool stops it for every task, and the loop is then
                    // left at once.
                    tfQueryThreadPool.shutdown();
                    break;
                }
            }
        };

        try {
            tfQueryThreadPool.execute(runnable);
        } catch (Exception ex){
            ex.printStackTrace();
            // If the pool rejects the task, rsyncStart stays true and no watchdog runs for this
            // round.
            tfQueryThreadPool.remove(runnable);
        }
    }


    /**
     * Each call starts a fresh watchdog round, so call it once per sync and call stopRsync when
     * the sync ends; otherwise the watchdog cancels the sync after the timeout.
     */
    public Rsync getRsync(final String userPath,final int requestCode) {
        rsyncDaemon(userPath,requestCode);
        return this.rsync;
    }

    /**
     * Clearing the flag first ends the watchdog loop at its next poll; the same Rsync object is
     * cancelled here and handed out again by a later getRsync.
     */
    public void stopRsync() {
        setRsyncStart(false);
        this.rsync.cancel();
    }

    public boolean isDaemonStopRsync(){
        return daemonStopRsync;
    }

    public boolean isRsyncStart(){
        return rsyncStart;
    }

    public void setDaemonStopRsync(boolean daemonStopRsync){
        this.daemonStopRsync = daemonStopRsync;
    }

    private void setRsyncStart(boolean rsyncStart){
        this.rsyncStart = rsyncStart;
    }
}
