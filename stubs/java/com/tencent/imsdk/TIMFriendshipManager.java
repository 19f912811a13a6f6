// Stand-in for the Tencent IM SDK: keeps the users' profiles for this process. Only the
// logged-in user's own profile can be changed.
package com.tencent.imsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager();

    private final Map<String, TIMUserProfile> profiles = new ConcurrentHashMap<>();

    private TIMFriendshipManager() {
    }

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    /**
     * Stores the logged-in user's profile from Tag_Profile_IM_Image (face URL) and
     * Tag_Profile_IM_Nick (nick name); a key not given keeps its earlier value. Fails when nobody
     * is logged in.
     */
    public void modifySelfProfile(HashMap<String, Object> params, final TIMCallBack callBack) {
        String id = TIMManager.getInstance().getLoginUser();
        if (TextUtils.isEmpty(id)) {
            TIMManager.fail(callBack, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        TIMUserProfile old = profileOf(id);
        String faceUrl = old.getFaceUrl();
        String nickName = old.getNickName();
        if (params != null) {
            if (params.containsKey("Tag_Profile_IM_Image")) {
                faceUrl = text(params.get("Tag_Profile_IM_Image"));
            }
            if (params.containsKey("Tag_Profile_IM_Nick")) {
                nickName = text(params.get("Tag_Profile_IM_Nick"));
            }
        }
        profiles.put(id, new TIMUserProfile(id, faceUrl, nickName));
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }
        });
    }

    TIMUserProfile profileOf(String id) {
        TIMUserProfile profile = profiles.get(id);
        return profile != null ? profile : new TIMUserProfile(id, "", "");
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
