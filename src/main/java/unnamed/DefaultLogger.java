/*
 * Writes each line at debug level under the fixed tag OkHttp; the class is never instantiated.
 */
package unnamed;

/**
 * Fallback logger of ExtendedHttpLoggingInterceptor: writes each line to the platform log.
 */
public final class DefaultLogger {
    private DefaultLogger() {
    }

    public static void log(String message) {
        android.util.Log.d("OkHttp", message);
    }
}
