// Stand-in for the Tencent IM SDK: the connection listener kept by TIMUserConfig. The in-process
// stand-in calls onConnected after each successful login.
package com.tencent.imsdk;

public interface TIMConnListener {
    void onConnected();

    void onDisconnected(int code, String desc);

    void onWifiNeedAuth(String name);
}
