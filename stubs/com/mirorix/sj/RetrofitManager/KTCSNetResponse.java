// Stand-in for the host SDK's com.mirorix.sj.RetrofitManager.KTCSNetResponse (the host SDK is not
// served): the answer of KTCSNetWorkManager.sendRequests, delivered on the main looper.
package com.mirorix.sj.RetrofitManager;

public interface KTCSNetResponse {

    void onNetResponse(KTBaseResponseModel response);

    void onNetResponseErr(String error);
}
