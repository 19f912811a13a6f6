// Stand-in for the Tencent IM SDK: the answer to a call with no value (login, logout, profile).
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
