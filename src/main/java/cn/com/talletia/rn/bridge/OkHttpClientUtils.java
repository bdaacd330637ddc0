/*
 * Runs GET requests for the React Native bridge through SmartHomeCloudRequest.
 */
package cn.com.talletia.rn.bridge;

import com.welvitor.homecare.SmartHomeCloudRequest;

import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ResponseListener;
import lib.zte.homecare.okhttp.ZResponse;

/**
 * Cloud requests of the React Native pages.
 */
public class OkHttpClientUtils {
    /** An asynchronous GET of url; listener gets the JSON answer (or the error) under path, on the main thread. */
    public static void sendGetRequestAsync(String url, String path, ResponseListener listener) {
        // The null second argument is passed straight through. path is packed with the listener in
        // ZResponse, and ResponseListener's callbacks take a path as their first argument.
        SmartHomeCloudRequest.getInstance().sendCloudGetRequest(url, null,
                new ResponseHandler(new ZResponse(path, listener)));
    }
}
