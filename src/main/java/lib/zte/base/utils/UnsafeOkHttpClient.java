/*
 * Builds one OkHttpClient lazily on the first call and hands that same instance to every later
 * caller. The method is synchronized, so concurrent first calls cannot build two. With the flag
 * off it is a default client. With the flag on, it gets a TLS context whose trust manager checks
 * nothing and a host name verifier that always answers true.
 */
package lib.zte.base.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.talletia.ztenetwork.BuildConfig;

import okhttp3.OkHttpClient;

/**
 * The OkHttp client of the image loader and the cloud requests. It accepts any server certificate and
 * host name (the cameras' file hosts use self-signed ones) only in builds whose flag
 * {@code trustAllCertificate} says so; otherwise certificates and host names are checked as usual.
 */
public class UnsafeOkHttpClient {
    private static OkHttpClient client;

    public static synchronized OkHttpClient getUnsafeOkHttpClient() {
        // The flag matters only until a client exists, so the first build decides for the whole
        // process.
        if (client == null && !BuildConfig.trustAllCertificate) {
            client = new OkHttpClient();
        }
        if (client == null) {
            try {
                X509TrustManager trustAll = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, new java.security.SecureRandom());
                // OkHttp takes the same trust manager alongside the socket factory that uses it.
                client = new OkHttpClient.Builder()
                        .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier((hostname, session) -> true)
                        .build();
            } catch (Exception e) {
                // client stays null on failure, so the next call tries to build it again.
                throw new IllegalStateException(e);
            }
        }
        return client;
    }
}
