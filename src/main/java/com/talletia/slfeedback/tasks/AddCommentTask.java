/*
 * Sends one comment through FEEDBACK_LIB.addComment and reports the outcome to an
 * IFeedBackResponseCallback. A caller builds the task, sets the callback, then runs it. run()
 * passes to doWorks(), which makes the call and maps the answer to onSuccess or an onFailure code.
 * sign builds a Base64 HmacSHA1 signature of a query string plus timestamp.
 */
package com.talletia.slfeedback.tasks;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.IFeedBackResponseCallback;
import com.talletia.slfeedback.details.common.FEEDBACK_LIB;
import com.talletia.slfeedback.details.common.FeedbackResponse;
import com.talletia.slfeedback.model.BaseResponse;
import com.talletia.slfeedback.model.CommentAdd_Struct;

import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AddCommentTask extends AbstractFeedbackTask {
    public final static String tag = "LocalFeedbackTask";
    /**
     * Must be set before run, because every outcome of doWorks calls it.
     */
    public IFeedBackResponseCallback callback;
    public CommentAdd_Struct struct;
    public HashMap<String, String> params;


    public AddCommentTask(CommentAdd_Struct struct) {
        this.struct = struct;
    }

    /**
     * Leaves struct null, and doWorks sends only struct, so setStruct must fill it before run.
     */
    public AddCommentTask(HashMap<String, String> params) {
        this.params = params;
    }

    //生成HmacSHA1签名
    public final String sign(String urlStr,Long timestamp,String key) {
        // The signed text is urlStr plus "&timestamp=<timestamp>". For example, "a=1" with 1000
        // signs "a=1&timestamp=1000". A null timestamp is appended as "null".
        StringBuilder strBuilder = new StringBuilder(urlStr);
        strBuilder.append("&")
                .append("timestamp")
                .append("=")
                .append(timestamp);
        String strToInput = strBuilder.toString();
        Log.d(tag, "strToInput=" + strBuilder);
        String algorithm = "HmacSHA1";
        try {

            Mac hmacSha1 = Mac.getInstance(algorithm);
            // The key's UTF-8 bytes are the HMAC key. A null key throws here and, like any other
            // exception, is printed, so the method returns null.
            hmacSha1.init(new SecretKeySpec((key).getBytes("UTF-8"), 0, key.length(), algorithm));
            byte[] rawHmac = hmacSha1.doFinal((strToInput).getBytes("UTF-8"));
            // HmacSHA1 yields 20 bytes, which standard Base64 with padding turns into a
            // 28-character string.
            return Base64.getEncoder().encodeToString(rawHmac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public void doWorks() {
        Log.d(tag, "doWorks: ----begin ------");
        Log.d(tag, "doWorks: struct=" + struct);
        BaseResponse result = null;
        FeedbackResponse<BaseResponse> response = null;
        try {

            response = FEEDBACK_LIB.addComment(struct);
            Log.d(tag, "response=" + response);
            // If addComment returns null, reading successPayload throws. The catch then leaves
            // both result and response null, so the failure branch skips its log.
            result = response.successPayload;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(tag, "result=" + result);
        // Failure code 1 means no payload arrived, whether from an exception or a null
        // successPayload. Code 2 means a payload arrived but its code is not 0.
        if (result == null) {
            callback.onFailure(1, "resut_data_error");
            if (response != null) {
                Log.i(tag, response.systemException.getMessage());
            }
        } else {
            Log.d(tag, result.toString());
            if (result.getCode() == 0) {
                callback.onSuccess(result);
            } else {
                callback.onFailure(2, "resut_CODE_error");
                Log.e(tag, result.toString());
            }

        }

    }

    public IFeedBackResponseCallback getCallback() {
        return callback;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public CommentAdd_Struct getStruct() {
        return struct;
    }

    public void setCallback(IFeedBackResponseCallback callback) {
        this.callback = callback;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void setStruct(CommentAdd_Struct struct) {
        this.struct = struct;
    }
}
