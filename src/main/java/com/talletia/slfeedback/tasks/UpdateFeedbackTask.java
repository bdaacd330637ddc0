/*
 * Sends a FeedBackUpdateModel_Struct through FEEDBACK_LIB.updateFeedback and turns the answer into
 * one callback call. It gives onSuccess for payload code 0, onFailure 2 for another code, and
 * onFailure 1 when no payload arrives or the call throws. The callback has to be set before run.
 * sign returns a Base64 HmacSHA1 of a query string with the timestamp appended, or null on error.
 */
package com.talletia.slfeedback.tasks;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.IFeedBackResponseCallback;
import com.talletia.slfeedback.details.common.FEEDBACK_LIB;
import com.talletia.slfeedback.details.common.FeedbackResponse;
import com.talletia.slfeedback.model.BaseResponse;
import com.talletia.slfeedback.model.FeedBackUpdateModel_Struct;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public  class UpdateFeedbackTask extends AbstractFeedbackTask {
	public final static String tag = "UpdateFeedbackTask";


	public final FeedBackUpdateModel_Struct struct;

    /**
     * Read by doWorks with no null check, so setCallback must come before run.
     */
    public IFeedBackResponseCallback callback;

	public UpdateFeedbackTask(FeedBackUpdateModel_Struct struct) {
		this.struct = struct;
	}

    //生成HmacSHA1签名
    public final String sign(String urlStr, Long timestamp, String key) {
        // The signed text is urlStr + "&timestamp=" + timestamp. For example, "k=v" with 5 gives
        // "k=v&timestamp=5".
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
            // The HMAC key bytes are the key in UTF-8. A null key throws, and the catch turns that
            // into a null return.
            hmacSha1.init(new SecretKeySpec((key).getBytes("UTF-8"), 0, key.length(), algorithm));
            byte[] rawHmac = hmacSha1.doFinal((strToInput).getBytes("UTF-8"));
            // The 20-byte HmacSHA1 output becomes 28 Base64 characters, one of them '=' padding.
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

            response = FEEDBACK_LIB.updateFeedback(struct);
            result = response.successPayload;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(tag, "result=" + result);
        if (result == null) {
            callback.onFailure(1, "resut_data_error");
            // A response exists only when updateFeedback returned normally, so only then is its
            // system exception message logged.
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

	public void setCallback(IFeedBackResponseCallback callback) {
		this.callback = callback;
	}

}
