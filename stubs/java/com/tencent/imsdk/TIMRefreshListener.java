// Stand-in for the Tencent IM SDK: the refresh listener kept by TIMUserConfig. With no stored
// conversations in this in-process stand-in there is nothing to refresh, so it is not called.
package com.tencent.imsdk;

import java.util.List;

public interface TIMRefreshListener {
    void onRefresh();

    void onRefreshConversation(List<TIMConversation> conversations);
}
