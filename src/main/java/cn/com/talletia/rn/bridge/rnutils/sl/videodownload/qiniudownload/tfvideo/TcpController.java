/*
 * Holds, for the whole process, one lazily created Tcprelay and the id of the relay started last.
 * TF download tasks read the id to stop the old relay before starting a new one, then store the
 * new id here.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.tfvideo;

import com.lib.Tcprelay;

/**
 * <pre>
 *     desc   : tcp控制类
 * </pre>
 */
public class TcpController {

    private static TcpController tcpController;

    private Tcprelay tcprelay;
    /**
     * Integer.MIN_VALUE is the "no relay started" marker that TFVideoDownloadTask checks before
     * calling Stop.
     */
    private int lastTcpRelayId = Integer.MIN_VALUE;

    private TcpController() {
    }

    public static TcpController getInstance() {
        if (tcpController == null) {
            tcpController = new TcpController();
        }
        return tcpController;
    }

    public Tcprelay getTcprelay() {
        // Created on the first call and returned on every later call.
        if (tcprelay == null) {
            tcprelay = new Tcprelay();
        }
        return tcprelay;
    }

    public int getLastTcpRelayId() {
        return lastTcpRelayId;
    }

    public void setLastTcpRelayId(int lastTcpRelayId) {
        this.lastTcpRelayId = lastTcpRelayId;
    }
}
