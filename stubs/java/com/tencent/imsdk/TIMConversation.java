// Stand-in for the Tencent IM SDK: a one-to-one conversation with a peer. Sending needs a
// logged-in user, who becomes the sender; a message to the logged-in user (this process's user)
// is delivered to the message listeners.
package com.tencent.imsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> callBack) {
        final String sender = TIMManager.getInstance().getLoginUser();
        if (TextUtils.isEmpty(sender)) {
            TIMManager.post(new Runnable() {
                @Override
                public void run() {
                    if (callBack != null) {
                        callBack.onError(TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
                    }
                }
            });
            return;
        }
        msg.sender = sender;
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSuccess(msg);
                }
            }
        });
        if (type == TIMConversationType.C2C && sender.equals(peer)) {
            List<TIMMessage> messages = new ArrayList<>();
            messages.add(msg);
            TIMManager.getInstance().deliver(messages);
        }
    }
}
