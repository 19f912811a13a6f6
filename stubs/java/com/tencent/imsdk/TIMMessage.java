// Stand-in for the Tencent IM SDK: a message, a list of elements with its sender (set when it is
// sent).
package com.tencent.imsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> elements = new ArrayList<>();
    String sender = "";

    public void addElement(TIMElem elem) {
        if (elem != null) {
            elements.add(elem);
        }
    }

    public int getElementCount() {
        return elements.size();
    }

    public TIMElem getElement(int i) {
        return elements.get(i);
    }

    /**
     * Answers, on the main thread, the profile stored for the sender (a profile with empty face
     * and nick when none was stored); fails for a message that was never sent.
     */
    public void getSenderProfile(final TIMValueCallBack<TIMUserProfile> callBack) {
        final String id = sender;
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (callBack == null) {
                    return;
                }
                if (TextUtils.isEmpty(id)) {
                    callBack.onError(TIMManager.ERR_INVALID_PARAMS, "message has no sender");
                } else {
                    callBack.onSuccess(TIMFriendshipManager.getInstance().profileOf(id));
                }
            }
        });
    }
}
