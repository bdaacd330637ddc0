/*
 * Submits one FeedBackModel_Struct through FEEDBACK_LIB.addOneFeedback and reports to the
 * callback, which must be set before run. The FeedBackResponse payload is handled as a
 * BaseResponse: code 0 calls onSuccess, any other code gives onFailure 2, and a missing payload or
 * thrown exception gives onFailure 1.
 */
package com.talletia.slfeedback.tasks;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.IFeedBackResponseCallback;
import com.talletia.slfeedback.details.common.FEEDBACK_LIB;
import com.talletia.slfeedback.details.common.FeedbackResponse;
import com.talletia.slfeedback.model.BaseResponse;
import com.talletia.slfeedback.model.FeedBackModel_Struct;
import com.talletia.slfeedback.model.FeedBackResponse;

public  class AddOneFeedbackTask extends AbstractFeedbackTask {
	public final static String tag = "AddOneFeedbackTask";

    /**
     * Final, so one task instance sends one fixed struct.
     */
    public final FeedBackModel_Struct struct;

    public IFeedBackResponseCallback callback;


    public AddOneFeedbackTask(FeedBackModel_Struct struct) {
        this.struct = struct;
    }


	@Override
	public void doWorks() {
		Log.d(tag ,"doWorks: ----begin ------");
		Log.d(tag ,"doWorks: struct=" + struct);
		BaseResponse result = null;
		FeedbackResponse<FeedBackResponse> response = null;
		try {

            response = FEEDBACK_LIB.addOneFeedback(struct);
			result =  response.successPayload;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(tag ,"result="+result);
		if(result == null){
			callback.onFailure(1,"resut_data_error");
			// Only logged when the call returned a response; a thrown call leaves response null.
			if(response != null){
				Log.i(tag ,response.systemException.getMessage());
			}
		}else{
			Log.d(tag ,result.toString());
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

	public void setCallback(IFeedBackResponseCallback callback) {
		this.callback = callback;
	}
}
