// Stand-in for xUtils' com.lidroid.xutils.http.callback.RequestCallBack: the callback of
// HttpUtils.send, called on the main looper with the answer or the failure.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Unlike xUtils, there are no onStart, onLoading or onCancelled hooks.
 */
public abstract class RequestCallBack<T> {

    public RequestCallBack() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
