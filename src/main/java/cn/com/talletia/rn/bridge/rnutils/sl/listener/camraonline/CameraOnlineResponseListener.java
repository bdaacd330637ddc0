/*
 * Turns a cloud device-list answer into the online map that JS receives through a one-shot
 * Callback. Every requested session id starts at 0. Each listed device whose id matches then sets
 * its entry to 1 or 0.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.listener.camraonline;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import lib.zte.homecare.okhttp.ResponseListener;

/**
 * Answers JS with the online state of the cameras in sessionIds (comma-separated), from the cloud's
 * device list ({"list":[{"sessionId":..., "online":1|0}]}, optionally under "result"): a JSON object
 * {sessionId: 1 online / 0 offline or not listed}. A failed request answers "".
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
        JSONObject json = (JSONObject) obj;
        // The list is looked up under "result" first, then at the top level. If neither holds it,
        // devices is null and the map stays all zero.
        JSONArray devices = json.optJSONObject("result") != null
                ? json.optJSONObject("result").optJSONArray("list") : json.optJSONArray("list");
        Map<String, Integer> online = new LinkedHashMap<>();
        for (String sessionId : sessionIds.split(",")) {
            // Ids are trimmed when used as keys, but device ids are compared as sent. Example: "a,
            // b" with a listed as online gives {"a":1,"b":0}. A repeated id keeps a single entry.
            online.put(sessionId.trim(), 0);
        }
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && online.containsKey(device.optString("sessionId"))) {
                // Any online value other than 1, or a missing value, counts as 0.
                online.put(device.optString("sessionId"), device.optInt("online") == 1 ? 1 : 0);
            }
        }
        callback.invoke(JSON.toJSONString(online));
    }

    @Override
    public void onError(String path, int errorCode, String errorMessage) {
        Log.d(TAG, "onError: " + path + " " + errorCode);
        // A React Native Callback may be invoked only once, and each path here calls it exactly
        // once.
        callback.invoke("");
    }
}
