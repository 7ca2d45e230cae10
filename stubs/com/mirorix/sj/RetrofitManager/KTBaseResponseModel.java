// Stand-in for the host SDK's com.mirorix.sj.RetrofitManager.KTBaseResponseModel (the host SDK is
// not served): the host server's answer {"state":..., "data":..., "msg":...}; data is kept as JSON
// text.
package com.mirorix.sj.RetrofitManager;

public class KTBaseResponseModel {

    private final int state;
    private final String data;
    private final String msg;

    public KTBaseResponseModel(int state, String data, String msg) {
        this.state = state;
        this.data = data;
        this.msg = msg;
    }

    public int getState() {
        return state;
    }

    public String getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "KTBaseResponseModel{state=" + state + ", data=" + data + ", msg=" + msg + "}";
    }
}
