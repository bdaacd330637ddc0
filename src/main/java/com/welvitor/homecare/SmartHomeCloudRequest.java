/*
 * Sends GET requests through UnsafeOkHttpClient's shared client and builds each query with getUrl.
 * The asynchronous result goes to a ResponseHandler, which reports it on the main thread.
 */
package com.welvitor.homecare;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import lib.zte.base.utils.UnsafeOkHttpClient;
import lib.zte.homecare.okhttp.ResponseHandler;
import okhttp3.Request;

/**
 * Requests to the smart-home cloud.
 */
public class SmartHomeCloudRequest {
    private static final SmartHomeCloudRequest instance = new SmartHomeCloudRequest();

    public static SmartHomeCloudRequest getInstance() {
        return instance;
    }

    /** baseUrl with the parameters appended as its query (values encoded). */
    public static String getUrl(String baseUrl, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        // Null params leave the URL as parsed.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /** An asynchronous GET of url with params; the answer goes to handler. */
    public void sendCloudGetRequest(String url, HashMap<String, String> params, ResponseHandler handler) {
        try {
            Request request = new Request.Builder().url(getUrl(url, params)).get().build();
            UnsafeOkHttpClient.getUnsafeOkHttpClient().newCall(request).enqueue(handler);
        } catch (IllegalArgumentException e) {
            handler.onFailure(null, new java.io.IOException("bad url: " + url, e));
        }
    }
}
