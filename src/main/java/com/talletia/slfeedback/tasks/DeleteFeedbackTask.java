/*
 * Deletes a feedback entry via FEEDBACK_LIB.deleteFeedback and maps the answer to the callback set
 * before run. doWorks treats a missing payload or any exception as onFailure 1, a payload code
 * other than 0 as onFailure 2, and code 0 as onSuccess with the payload. sign produces a Base64
 * HmacSHA1 of a query string with a timestamp appended.
 */
package com.talletia.slfeedback.tasks;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.IFeedBackResponseCallback;
import com.talletia.slfeedback.details.common.FEEDBACK_LIB;
import com.talletia.slfeedback.details.common.FeedbackResponse;
import com.talletia.slfeedback.model.BaseResponse;
import com.talletia.slfeedback.model.FeedBackDelete_Struct;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public  class DeleteFeedbackTask extends AbstractFeedbackTask {
	public final static String tag = "DeleteFeedbackTask";

	public final FeedBackDelete_Struct struct;
    /**
     * Every branch of doWorks calls this, so a null callback throws at run time.
     */
    public IFeedBackResponseCallback callback;

	public DeleteFeedbackTask(FeedBackDelete_Struct struct) {
		this.struct = struct;
	}

    //生成HmacSHA1签名
    public final String sign(String urlStr, Long timestamp, String key) {
        // Signs urlStr followed by "&timestamp=<timestamp>". For example, "id=7" with 42 signs
        // "id=7&timestamp=42".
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
            // Any exception here, such as from a null key, is printed and sign returns null
            // instead of a signature.
            hmacSha1.init(new SecretKeySpec((key).getBytes("UTF-8"), 0, key.length(), algorithm));
            byte[] rawHmac = hmacSha1.doFinal((strToInput).getBytes("UTF-8"));
            // 20 HMAC bytes encode to 28 Base64 characters, padding included.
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

            response = FEEDBACK_LIB.deleteFeedback(struct);
            // An exception from deleteFeedback skips this line, so result stays null and the
            // failure path is taken.
            result = response.successPayload;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(tag, "result=" + result);
        if (result == null) {
            callback.onFailure(1, "resut_data_error");
            if (response != null) {
                Log.i(tag, response.systemException.getMessage());
            }
        } else {
            Log.d(tag, result.toString());
            // Only code 0 counts as success. The server's own code is not passed on; this branch
            // reports 2 instead.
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

	public void setCallback(IFeedBackResponseCallback callback) {
		this.callback = callback;
	}
}
