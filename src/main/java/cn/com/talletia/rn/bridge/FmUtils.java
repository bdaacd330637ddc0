/*
 * Gives the React Native side the host name held by ServerAPI, exactly as ServerAPI returns it.
 */
package cn.com.talletia.rn.bridge;

import lib.zte.homecare.okhttp.ServerAPI;

/**
 * Settings the React Native pages share with the native side.
 */
public class FmUtils {
    /** Base address of the cloud (SCP) server: the cloud platform address the user chose. */
    public static String getScpServer() {
        return ServerAPI.getHOSTNAME();
    }
}
