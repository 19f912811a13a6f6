// Stand-in for the carrier one-key sign-in SDK: the answer of
// PhoneNumberAuthHelper.accelerateLoginPage.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String msg);
}
