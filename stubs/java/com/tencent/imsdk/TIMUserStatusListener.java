// Stand-in for the Tencent IM SDK: the user status listener kept by TIMUserConfig. This
// in-process stand-in never forces a user offline and signatures do not expire, so it is not
// called.
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
