// Stand-in for the carrier one-key sign-in SDK: the answers of PhoneNumberAuthHelper, each a JSON
// string {"code":..,"msg":..,"token":..} read with TokenRet.fromJson.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String json);

    void onTokenFailed(String json);
}
