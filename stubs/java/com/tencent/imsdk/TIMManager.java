// Stand-in for the Tencent IM SDK: the IM manager, a small in-process replacement. One user of
// this process is logged in at a time; a message sent to that user is delivered to the message
// listeners. Like the real service, every callback and delivery runs on the main thread.
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {
    static final int ERR_INVALID_PARAMS = 1;
    static final int ERR_NOT_LOGGED_IN = 2;

    private static final TIMManager instance = new TIMManager();

    private Context context;
    private TIMSdkConfig sdkConfig;
    private TIMUserConfig userConfig;
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private volatile String loginUser = "";

    private TIMManager() {
    }

    public static TIMManager getInstance() {
        return instance;
    }

    public void init(Context context, TIMSdkConfig config) {
        this.context = context;
        this.sdkConfig = config;
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (listener != null) {
            messageListeners.add(listener);
        }
    }

    /** Fails when id or sig is empty; otherwise id becomes the logged-in user. */
    public void login(String id, String sig, TIMCallBack callBack) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(sig)) {
            fail(callBack, ERR_INVALID_PARAMS, "identifier and user sig are required");
            return;
        }
        loggedIn(id, callBack);
    }

    /** Logs in again as id, as after an earlier login; fails when id is empty. */
    public void autoLogin(String id, TIMCallBack callBack) {
        if (TextUtils.isEmpty(id)) {
            fail(callBack, ERR_INVALID_PARAMS, "identifier is required");
            return;
        }
        loggedIn(id, callBack);
    }

    public void logout(final TIMCallBack callBack) {
        loginUser = "";
        post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }
        });
    }

    /** The logged-in user, "" when none. */
    public String getLoginUser() {
        return loginUser;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }

    private void loggedIn(String id, final TIMCallBack callBack) {
        loginUser = id;
        final TIMUserConfig config = userConfig;
        post(new Runnable() {
            @Override
            public void run() {
                if (config != null && config.connectionListener != null) {
                    config.connectionListener.onConnected();
                }
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }
        });
    }

    /** Hands the message to every message listener, on the main thread. */
    void deliver(final List<TIMMessage> messages) {
        post(new Runnable() {
            @Override
            public void run() {
                for (TIMMessageListener listener : messageListeners) {
                    listener.onNewMessages(messages);
                }
            }
        });
    }

    static void fail(final TIMCallBack callBack, final int code, final String desc) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onError(code, desc);
                }
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
