/*
 * Runs a feedback query through FEEDBACK_LIB.queryFeedbacks and reports to the callback set before
 * run. The FeedBackDetailResponse payload is read as a BaseResponse, so only its code decides
 * onSuccess. A missing payload or exception gives onFailure 1, and a nonzero code gives onFailure
 * 2.
 */
package com.talletia.slfeedback.tasks;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.IFeedBackResponseCallback;
import com.talletia.slfeedback.details.common.FEEDBACK_LIB;
import com.talletia.slfeedback.details.common.FeedbackResponse;
import com.talletia.slfeedback.model.BaseResponse;
import com.talletia.slfeedback.model.FeedBackDetailResponse;
import com.talletia.slfeedback.model.FeedBackQuery_Struct;

public  class QueryPostTask extends AbstractFeedbackTask {
	public final static String tag = "QueryPostTask";

	public final FeedBackQuery_Struct struct;

    public IFeedBackResponseCallback callback;

	public QueryPostTask(FeedBackQuery_Struct struct) {
		this.struct = struct;
	}

	@Override
	public void doWorks() {
		Log.d(tag ,"doWorks: ----begin ------");
		Log.d(tag ,"doWorks: struct=" + struct);
		BaseResponse result = null;
		FeedbackResponse<FeedBackDetailResponse> response = null;
		try {

			response = FEEDBACK_LIB.queryFeedbacks(struct);
			// A null response throws here; the catch keeps both result and response null.
			result = response.successPayload;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(tag ,"result="+result);
		if(result == null){
			callback.onFailure(1,"resut_data_error");
			if(response != null){
				Log.i(tag ,response.systemException.getMessage());
			}
		}else{
			// Unlike the failure branch, success logs nothing from the payload.
			if (result.getCode() == 0) {
				callback.onSuccess(result);
			} else {
				callback.onFailure(2,"resut_CODE_error");
				Log.e(tag ,result.toString());

			}

		}

	}

	public IFeedBackResponseCallback getCallback() {
		return callback;
	}

	public FeedBackQuery_Struct getStruct() {
		return struct;
	}

	public void setCallback(IFeedBackResponseCallback callback) {
		this.callback = callback;
	}

}
