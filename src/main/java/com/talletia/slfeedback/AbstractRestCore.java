/*
 * Holds shared HTTP constants and builds OkHttp client builders. createHttpClient sets the
 * protocol, timeouts and retry flag. addLoggingInterceptor adds body-level logging to a builder.
 * Both return the builder, so the caller can keep configuring it and then build.
 */
package com.talletia.slfeedback;

import com.tencent.mars.xlog.Log;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public abstract class AbstractRestCore {

    public static final int INVALID_APPLICATION_CODE = -1;

    public static final int INVALID_HTTP_CODE = 0;

    /**
     * Pattern for a local date-time with a literal T between date and time, and no zone or
     * fractional seconds.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss";
    /**
     * Connection timeout in milliseconds (ten seconds), shared by every client from
     * createHttpClient; read timeouts come from the caller.
     */
    public static final long CONNECT_TIMEOUT = 10000;

    public static OkHttpClient.Builder addLoggingInterceptor(OkHttpClient.Builder httpClientBuilder) {
        ExtendedHttpLoggingInterceptor logging = new ExtendedHttpLoggingInterceptor();
        // BODY logs the request and response lines and the response body, but no headers; the
        // request body is logged only at BODY_WITH_HEADERS.
        logging.setLevel(ExtendedHttpLoggingInterceptor.Level.BODY);
        logging.addLogger(new ExtendedHttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // Every line also reaches the default logger that the no-argument constructor
                // already added.
                Log.d("RestCore", message);
            }
        });

        httpClientBuilder.addInterceptor(logging);
        return httpClientBuilder;
    }

    public static OkHttpClient.Builder createHttpClient(final long readTimeout, final boolean isRetryOnConnectionFailure) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Restricts the client to HTTP/1.1, so HTTP/2 is never negotiated even with servers that
        // offer it.
        httpClientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        httpClientBuilder.connectTimeout(AbstractRestCore.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        httpClientBuilder.retryOnConnectionFailure(isRetryOnConnectionFailure);
        return httpClientBuilder;
    }
}
