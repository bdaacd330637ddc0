/*
 * Logs each HTTP exchange that passes through an OkHttp chain to a list of loggers, at a detail
 * chosen by a volatile level. intercept reads the level once and writes the request line. When
 * headers are on, it also writes selected request headers and possibly the request body. It then
 * proceeds down the chain, times the call, and writes the response line, a few response headers
 * and the response body. Bodies are read from copies or buffers, so the request can still be sent
 * and the caller can still read the response. Header values are masked with toSafeString, and
 * passwords in credential request bodies are starred out.
 */
package com.talletia.slfeedback;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import unnamed.DefaultLogger;

public class ExtendedHttpLoggingInterceptor implements Interceptor {

    public static final boolean DEBUG = false;

    /**
     * Fallback charset for bodies whose content type names none.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public enum Level {
        /**
         * No logs.
         */
        NONE,
        /**
         * Logs request and response lines.
         * <p>
         * 请求URL和返回错误码
         */
        BASIC,
        /**
         * Logs request and response lines and their respective headers.
         * <p>
         * 请求URL和请求头、返回错误码和返回头
         */
        HEADERS,
        /**
         * Logs request and response lines and the response body (if present).
         */
        BODY,
        /**
         * Logs request and response lines and their respective headers and bodies (if present).
         */
        BODY_WITH_HEADERS
    }

    /**
     * Single-method sink, so a lambda or method reference can receive each log line.
     */
    public interface Logger {
        void log(String message);

        /**
         * The {@link Logger} used when none is given.
         */
        Logger DEFAULT = DefaultLogger::log;
    }

    /**
     * Every message goes to each logger here in insertion order. The no-argument constructor
     * already puts DEFAULT first, so addLogger adds to it rather than replacing it.
     */
    public final List<Logger> loggers = new ArrayList<>();
    /**
     * Volatile, so a level set on one thread is seen by requests running on other threads.
     */
    public volatile Level level = Level.NONE;

    /**
     * Creates a request/response logger with the default logger and {@link Level#NONE}.
     * <p>
     * Change the level of logging by {@link #setLevel}.
     * <p>
     */
    public ExtendedHttpLoggingInterceptor() {
        this(Logger.DEFAULT);
    }

    /**
     * Creates a request/response logger and writes it to {@code logger}.
     * <p>
     * Change the level of logging by {@link #setLevel}.
     * <p>
     */
    public ExtendedHttpLoggingInterceptor(Logger logger) {
        addLogger(logger);
    }

    /**
     * Add a configured logger.
     */
    public ExtendedHttpLoggingInterceptor addLogger(Logger logger) {
        loggers.add(logger);
        return this;
    }

    /**
     * Change the level at which this logger will print.
     */
    public ExtendedHttpLoggingInterceptor setLevel(Level level) {
        // Null is rejected here; Level.NONE is the way to turn logging off.
        Objects.requireNonNull(level, "level == null. Use Level.NONE instead.");
        this.level = level;
        return this;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Read once, so a concurrent setLevel cannot change the decisions halfway through one
        // request.
        Level level = this.level;

        Request request = chain.request();
        if (level == Level.NONE) {
            // At NONE the request passes straight through, with nothing logged or timed.
            return chain.proceed(request);
        }
        // 记录请求体信息
        boolean logBody = level == Level.BODY || level == Level.BODY_WITH_HEADERS;
        // BASIC and BODY leave headers off, while HEADERS and BODY_WITH_HEADERS turn them on. The
        // request body is logged only inside the header branch, so BODY shows only the response
        // body.
        boolean logHeaders = level == Level.BODY_WITH_HEADERS || level == Level.HEADERS;

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        Connection connection = chain.connection();
        // Application interceptors get no connection from the chain, so the start line then shows
        // HTTP/1.1.
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;

        String requestStartMessage = "--> " + request.method() + ' ' + request.url() + ' ' + protocol;
        if (!logHeaders && hasRequestBody) {
            // Without headers the size is folded into the start line, e.g. "--> POST <url>
            // http/1.1 (42-byte body)".
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }
        log(requestStartMessage);

        if (logHeaders) {
            if (hasRequestBody) {
                // Request body headers are only present when installed as a network interceptor. Force
                // them to be included (when available) so there values are known.
                if (requestBody.contentType() != null) {
                    log("Content-Type: " + requestBody.contentType());
                }
                if (requestBody.contentLength() != -1) {
                    log("Content-Length: " + requestBody.contentLength());
                }
            }

            Headers headers = request.headers();
            int size = headers.size();
            for (int i = 0; i < size; i++) {
                String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above. 前面已做日志打印，跳过
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    // Header values are masked: toSafeString keeps only '-', '@' and '.', so a
                    // value like "a.b@c" prints as "x.x@x".
                    log(name + ": " + toSafeString(headers.value(i)));
                }
            }

            if (!logBody || !hasRequestBody) {
                log("--> END " + request.method());
            } else if (isBodyEncoded(request.headers())) {
                log("--> END " + request.method() + " (encoded body omitted)");
            } else {

                Buffer buffer = new Buffer();
                // The body is written into a separate local buffer; reading that buffer below does
                // not touch the RequestBody itself.
                requestBody.writeTo(buffer);

                Charset charset = UTF_8;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    Charset newCharset = contentType.charset(UTF_8);
                    if (newCharset != null) {
                        charset = newCharset;
                    }
                }

                // One trailing slash is stripped before matching, so both ".../token" and
                // ".../token/" count as credential endpoints.
                String url = request.url().toString();
                // Mask passwords sent to the credential endpoints
                if (url.replaceFirst("/$", "").endsWith("token")
                        || url.replaceFirst("/$", "").endsWith("users/with-email")
                        || url.replaceFirst("/$", "").endsWith("users/credentials")) {
                    // Replaces each password value, so {"password":"abc"} becomes
                    // {"password":"*****"}. Only keys written exactly as password":" with no space
                    // after the colon are matched.
                    log(buffer.readString(charset).replaceAll("password\":\"([^\"]*)", "password\":\"*****"));
                } else {
                    log(buffer.readString(charset));
                }
                log("--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)");

            }
        }

        // Response 返回信息
        long startNs = System.nanoTime();
        // Timing starts just before proceed, so tookMs covers the rest of the chain and the
        // network call but none of the request logging above.
        Response response = chain.proceed(request);
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        // A null body counts as 0 bytes; -1 from contentLength means the length is unknown.
        long contentLength = responseBody == null ? 0 : responseBody.contentLength();
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
        // Example without headers: "<-- 200 OK <url> (35ms, 120-byte body)"; with headers on, the
        // size is left out of this line.
        log("<-- " + response.code() + ' ' + response.message() + ' ' + response.request().url() + " (" + tookMs
                + "ms" + (!logHeaders ? ", " + bodySize + " body" : "") + ')');

        // response header logger
        if (logHeaders) {
            Headers headers = response.headers();
            int size = headers.size();
            for (int i = 0; i < size; i++) {
                String name = headers.name(i);
                // Only Date, Content-Type and names starting with lowercase "x-" are shown. All
                // three checks are case-sensitive, and the values are printed unmasked.
                if ("Date".equals(name) || "Content-Type".equals(name)
                        || name.startsWith("x-")) {
                    log(headers.name(i) + ": " + headers.value(i));
                }
            }
        }

        // An unknown length (-1) is not 0, so such bodies are still buffered and logged.
        if (!logBody || responseBody.contentLength() == 0) {
            log("<-- END HTTP");
        } else if (isBodyEncoded(response.headers())) {
            log("<-- END HTTP (encoded body omitted)");
        } else {
            BufferedSource source = responseBody.source();
            // Pulls the whole body into the source's buffer without consuming it, so the caller
            // still reads it in full from the returned response.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();

            Charset charset = UTF_8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    charset = contentType.charset(UTF_8);
                } catch (UnsupportedCharsetException e) {
                    log("Couldn't decode the response body; charset is likely malformed.");
                    log("<-- END HTTP");
                    return response;
                }
                // Falls back to UTF-8 when the charset lookup yields null.
                if (charset == null) {
                    charset = UTF_8;
                }
            }

            // Reading from a clone empties only the copy; the shared buffer keeps every byte for
            // the caller.
            Buffer logBuffer = buffer.clone();
            if (contentLength != 0) {
                log(logBuffer.readString(charset));
            }
            // buffer.size() is the byte count actually buffered, which is known even when the
            // header reported -1.
            log("<-- END HTTP (" + buffer.size() + "-byte body)");

        }

        return response;
    }

    public final void log(String message) {
        // Loggers run in order on the calling thread, and an exception from one stops the ones
        // after it.
        for (Logger logger : loggers) {
            logger.log(message);
        }
    }

    public final boolean isBodyEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // A missing header or "identity" in any letter case counts as plain; any other value
        // counts as encoded.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    public static String toSafeString(String src) {
        // A null value prints as an empty string.
        if (src == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            // Every other character, letters and digits included, becomes 'x', so only a value's
            // length and separators remain, e.g. "ab-12" gives "xx-xx".
            if (c == '-' || c == '@' || c == '.') {
                sb.append(c);
            } else {
                sb.append('x');
            }
        }
        return sb.toString();
    }
}
