// Stand-in for the Tencent IM SDK: the kind of conversation; only one-to-one chats here.
package com.tencent.imsdk;

public enum TIMConversationType {
    C2C
}
