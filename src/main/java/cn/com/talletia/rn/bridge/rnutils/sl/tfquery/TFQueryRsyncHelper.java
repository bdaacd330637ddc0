package cn.com.talletia.rn.bridge.rnutils.sl.tfquery;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;

/**
 * State of the TF-card query of the camera open now (its MAC, the stream encryption mode, whether the
 * list was synced) and the way its results reach JS.
 */
public class TFQueryRsyncHelper {
    private static final TFQueryRsyncHelper instance = new TFQueryRsyncHelper();
    private volatile boolean tfQueryInit;
    private volatile String ethMac = "";
    private volatile int encryptMode;

    public static TFQueryRsyncHelper getInstance() {
        return instance;
    }

    public void setTFQueryInit(boolean tfQueryInit) {
        this.tfQueryInit = tfQueryInit;
    }

    public String getEthMac() {
        return ethMac;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public void sendToRN(String eventName, Object data) {
        IOTCameraIJKModule.sendEventToJs(eventName, data);
    }
}
