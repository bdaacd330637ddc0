/*
 * Adds a fixed API path to ResponseHandler's path-less results before passing them on to the
 * ResponseListener, so each instance stands for one request path.
 */
package lib.zte.homecare.okhttp;

/**
 * Ties a cloud request's API path to the listener of its answer.
 */
public class ZResponse {
    private final String path;
    private final ResponseListener listener;

    public ZResponse(String path, ResponseListener listener) {
        this.path = path;
        this.listener = listener;
    }

    public void onSuccess(Object obj) {
        listener.onSuccess(path, obj);
    }

    public void onError(int errorCode, String errorMessage) {
        listener.onError(path, errorCode, errorMessage);
    }
}
