/*
 * Calls the feedback REST server synchronously through one shared OkHttp client. Each method
 * builds a request: JSON for the posts and a raw body for uploads. call runs the request and
 * returns a FeedbackResponse that holds either the parsed payload or the exception. Network, HTTP
 * and parse errors are never thrown from call. A malformed server address, though, throws while
 * the URL is built, before call runs.
 */
package com.talletia.slfeedback.details.common;

import com.google.gson.Gson;
import com.talletia.slfeedback.AbstractRestCore;
import com.talletia.slfeedback.model.BaseResponse;
import com.talletia.slfeedback.model.CommentAdd_Struct;
import com.talletia.slfeedback.model.FeedBackDelete_Struct;
import com.talletia.slfeedback.model.FeedBackDetailResponse;
import com.talletia.slfeedback.model.FeedBackModel_Struct;
import com.talletia.slfeedback.model.FeedBackQuery_Struct;
import com.talletia.slfeedback.model.FeedBackResponse;
import com.talletia.slfeedback.model.FeedBackUpdateModel_Struct;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * REST client of the feedback server. Each call posts its struct as JSON to
 * {@code <server>/feedback/<op>} and blocks until the reply is parsed.
 */
public final class FEEDBACK_LIB {
    /**
     * JSON is the body type of the struct posts. OCTET_STREAM sends a file's bytes as they are.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");
    private static final long READ_TIMEOUT = 30000;
    private static final Gson GSON = new Gson();
    /**
     * One client for all calls, so OkHttp's connection pool and the logging interceptor are
     * shared.
     */
    private static final OkHttpClient CLIENT = AbstractRestCore.addLoggingInterceptor(
            AbstractRestCore.createHttpClient(READ_TIMEOUT, true)).build();

    private FEEDBACK_LIB() {
    }

    public static FeedbackResponse<FeedBackResponse> addOneFeedback(FeedBackModel_Struct struct) {
        return post("add", struct, FeedBackResponse.class);
    }

    public static FeedbackResponse<FeedBackDetailResponse> queryFeedbacks(FeedBackQuery_Struct struct) {
        return post("query", struct, FeedBackDetailResponse.class);
    }

    public static FeedbackResponse<BaseResponse> updateFeedback(FeedBackUpdateModel_Struct struct) {
        return post("update", struct, BaseResponse.class);
    }

    public static FeedbackResponse<BaseResponse> deleteFeedback(FeedBackDelete_Struct struct) {
        return post("delete", struct, BaseResponse.class);
    }

    public static FeedbackResponse<BaseResponse> addComment(CommentAdd_Struct struct) {
        return post("comment", struct, BaseResponse.class);
    }

    /** Uploads one attachment of a topic; the reply names the file as the server stored it. */
    public static FeedbackResponse<UploadResponse> uploadFile(String topicId, String fileName, File file) {
        // The server address is joined without a separator, so it must end with '/'. HttpUrl.get
        // throws IllegalArgumentException for a malformed address, outside call's catch. The
        // builder encodes the topic id and file name in the query.
        HttpUrl url = HttpUrl.get(FeedbackConfig.self().getServerAddress() + "feedback/upload").newBuilder()
                .addQueryParameter("topicId", topicId)
                .addQueryParameter("fileName", fileName)
                .build();
        return call(new Request.Builder().url(url).post(RequestBody.create(file, OCTET_STREAM)).build(),
                UploadResponse.class);
    }

    private static <T> FeedbackResponse<T> post(String op, Object struct, Class<T> payloadType) {
        // Request.Builder.url throws IllegalArgumentException for a malformed address, before
        // call's catch. A null struct is sent as the JSON text null.
        Request request = new Request.Builder()
                .url(FeedbackConfig.self().getServerAddress() + "feedback/" + op)
                .post(RequestBody.create(GSON.toJson(struct), JSON))
                .build();
        return call(request, payloadType);
    }

    private static <T> FeedbackResponse<T> call(Request request, Class<T> payloadType) {
        FeedbackResponse<T> result = new FeedbackResponse<>();
        // try-with-resources closes the response, and with it the connection, on every path.
        try (Response response = CLIENT.newCall(request).execute()) {
            // The body can be read only once, so it is read here before the status check and kept
            // for the error text.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // Non-2xx replies become an IOException carrying the code and body. For example,
                // "HTTP 500 ..." ends up in systemException.
                throw new java.io.IOException("HTTP " + response.code() + " " + body);
            }
            // An empty 2xx body parses to null, leaving both fields null. Callers must check
            // successPayload for null, not only systemException.
            result.successPayload = GSON.fromJson(body, payloadType);
        } catch (Exception e) {
            result.systemException = e;
        }
        return result;
    }

    /** Reply to an upload: the name under which the server keeps the file. */
    public static class UploadResponse extends BaseResponse {
        private Data data;

        public String getOssFileName() {
            // Null when the reply had no data object or no name. Gson fills the private fields by
            // reflection.
            return data == null ? null : data.ossFileName;
        }

        private static class Data {
            private String ossFileName;
        }
    }
}
