/*
 * One listener can serve many requests, since each answer carries its API path.
 */
package lib.zte.homecare.okhttp;

/**
 * Answer of one cloud request, named by its API path: the parsed JSON body, or an error.
 */
public interface ResponseListener {
    void onSuccess(String path, Object obj);

    void onError(String path, int errorCode, String errorMessage);
}
