package cn.com.talletia.rn.bridge;

import lib.zte.base.utils.UnsafeOkHttpClient;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ResponseListener;
import lib.zte.homecare.okhttp.ZResponse;
import okhttp3.Request;

/**
 * Cloud requests of the React Native pages.
 */
public class OkHttpClientUtils {
    /** An asynchronous GET of url; listener gets the JSON answer (or the error) under path, on the main thread. */
    public static void sendGetRequestAsync(String url, String path, ResponseListener listener) {
        ResponseHandler handler = new ResponseHandler(new ZResponse(path, listener));
        try {
            UnsafeOkHttpClient.getUnsafeOkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(handler);
        } catch (IllegalArgumentException e) {
            handler.onFailure(null, new java.io.IOException("bad url: " + url, e));
        }
    }
}
