/*
 * Bridges OkHttp's background callbacks to one ZResponse per request. Every outcome is posted to
 * the main looper, so ZResponse and its listener never run on OkHttp's thread.
 */
package lib.zte.homecare.okhttp;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp callback of a cloud request: parses the body as a JSON object and hands it, or the error
 * (HTTP status, -1 for no answer, -2 for a body that is not JSON), to its ZResponse on the main thread.
 */
public class ResponseHandler implements Callback {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ZResponse response;

    public ResponseHandler(ZResponse response) {
        this.response = response;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        mainHandler.post(() -> response.onError(-1, String.valueOf(e.getMessage())));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response res) throws IOException {
        // The body is read in full before the response is closed; if reading throws, onResponse
        // exits and nothing is posted.
        String body = res.body() != null ? res.body().string() : "";
        res.close();
        // Error bodies pass through raw; e.g. a 404 reports code 404 with the server's text.
        if (!res.isSuccessful()) {
            mainHandler.post(() -> response.onError(res.code(), body));
            return;
        }
        try {
            // Only a JSON object succeeds; a JSON array or a plain-text body yields -2.
            JSONObject json = new JSONObject(body);
            mainHandler.post(() -> response.onSuccess(json));
        } catch (JSONException e) {
            mainHandler.post(() -> response.onError(-2, String.valueOf(e.getMessage())));
        }
    }
}
