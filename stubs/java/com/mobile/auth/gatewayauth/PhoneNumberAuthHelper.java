// Stand-in for the carrier one-key sign-in SDK: the sign-in helper. There is no carrier here: the
// environment is ready once an auth SDK info (secret) is set, and the login page stand-in hands on
// the device's own phone number (TelephonyManager.getLine1Number) as the token. Every answer is a
// JSON string {"code":..,"msg":..,"token":..} given to the current listener on the main thread.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_LOGIN = 1;

    static final String CODE_TOKEN = "600000";
    static final String CODE_PAGE_SHOWN = "600001";
    static final String CODE_ENV_READY = "600024";
    static final String CODE_ENV_FAILED = "600025";
    static final String CODE_USER_LEFT = "700000";
    static final String VENDOR = "local";

    private volatile TokenResultListener listener;
    private volatile String secret = "";
    private final Reporter reporter = new Reporter();
    private AuthUIConfig uiConfig;
    private final List<AuthRegisterXmlConfig> xmlConfigs = new ArrayList<>();
    private final Map<String, AuthRegisterViewConfig> viewConfigs = new LinkedHashMap<>();
    // State of the login page stand-in.
    volatile boolean loginPageShown;
    volatile boolean loginLoading;

    public static class Reporter {
        boolean loggerEnabled;

        public void setLoggerEnable(boolean enable) {
            loggerEnabled = enable;
        }
    }

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    /** A helper that answers to the given listener (each call gives a new one). */
    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret == null ? "" : secret;
    }

    /** Replaces the listener; null detaches it, and later answers go nowhere. */
    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public Reporter getReporter() {
        return reporter;
    }

    /** Success with a vendor name once a secret is set, else failure. */
    public void accelerateLoginPage(int timeout, final PreLoginResultListener preLoginListener) {
        final boolean ready = !TextUtils.isEmpty(secret);
        post(new Runnable() {
            @Override
            public void run() {
                if (preLoginListener == null) {
                    return;
                }
                if (ready) {
                    preLoginListener.onTokenSuccess(VENDOR);
                } else {
                    preLoginListener.onTokenFailed(VENDOR, "no auth SDK info");
                }
            }
        });
    }

    /** onTokenSuccess with 600024 once a secret is set, else onTokenFailed with 600025. */
    public void checkEnvAvailable(int serviceType) {
        if (!TextUtils.isEmpty(secret)) {
            answer(true, CODE_ENV_READY, "environment ready", "");
        } else {
            answer(false, CODE_ENV_FAILED, "no auth SDK info", "");
        }
    }

    /**
     * Opens the login page stand-in: onTokenSuccess with 600001 (page shown; the registered
     * layouts are inflated and their delegates called first), then onTokenSuccess with 600000 and
     * the device's phone number as token, or, with no number, onTokenFailed with 700000 (the user
     * leaves the page). Nothing follows 600001 once quitLoginPage has closed the page.
     */
    public void getLoginToken(final Context context, int timeout) {
        final String number = phoneNumber(context);
        final List<AuthRegisterXmlConfig> layouts = new ArrayList<>(xmlConfigs);
        post(new Runnable() {
            @Override
            public void run() {
                loginPageShown = true;
                loginLoading = false;
                for (AuthRegisterXmlConfig config : layouts) {
                    if (config.layoutId != 0 && config.delegate != null) {
                        View view = LayoutInflater.from(context).inflate(config.layoutId, null);
                        config.delegate.create(view);
                    }
                }
                send(true, json(CODE_PAGE_SHOWN, "login page shown", ""));
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (!loginPageShown) {
                    return;
                }
                if (!TextUtils.isEmpty(number)) {
                    loginLoading = true;
                    send(true, json(CODE_TOKEN, "token", number));
                } else {
                    loginPageShown = false;
                    send(false, json(CODE_USER_LEFT, "user left the login page", ""));
                }
            }
        });
    }

    public void hideLoginLoading() {
        loginLoading = false;
    }

    public void quitLoginPage() {
        loginPageShown = false;
        loginLoading = false;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        if (config != null) {
            xmlConfigs.add(config);
        }
    }

    public void addAuthRegistViewConfig(String viewId, AuthRegisterViewConfig config) {
        viewConfigs.put(viewId, config);
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfigs.clear();
    }

    public void removeAuthRegisterViewConfig() {
        viewConfigs.clear();
    }

    private static String phoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    private void answer(final boolean success, String code, String msg, String token) {
        final String json = json(code, msg, token);
        post(new Runnable() {
            @Override
            public void run() {
                send(success, json);
            }
        });
    }

    // Main thread only; reads the listener at the time of the answer.
    private void send(boolean success, String json) {
        TokenResultListener current = listener;
        if (current == null) {
            return;
        }
        if (success) {
            current.onTokenSuccess(json);
        } else {
            current.onTokenFailed(json);
        }
    }

    private static String json(String code, String msg, String token) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("msg", msg);
            obj.put("token", token);
        } catch (JSONException e) {
            // not with string values
        }
        return obj.toString();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
