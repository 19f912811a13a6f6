// Stand-in for the carrier one-key sign-in SDK: an answer of PhoneNumberAuthHelper, read from its
// JSON {"code":..,"msg":..,"token":..}.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
    private String code = "";
    private String token = "";

    /** Unreadable JSON gives empty fields. */
    public static TokenRet fromJson(String json) {
        TokenRet ret = new TokenRet();
        if (json == null) {
            return ret;
        }
        try {
            JSONObject obj = new JSONObject(json);
            ret.code = obj.optString("code");
            ret.token = obj.optString("token");
        } catch (JSONException e) {
            // empty fields
        }
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
