// Stand-in for the Tencent IM SDK: a user's profile as TIMFriendshipManager stores it.
package com.tencent.imsdk;

public class TIMUserProfile {
    private final String identifier;
    private final String faceUrl;
    private final String nickName;

    TIMUserProfile(String identifier, String faceUrl, String nickName) {
        this.identifier = identifier;
        this.faceUrl = faceUrl;
        this.nickName = nickName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getNickName() {
        return nickName;
    }
}
