// Stand-in for the Tencent QQ open SDK: a plain share to the QQ app. shareToQQ hands the share to
// the QQ app by an ACTION_SEND intent; the answer comes back through onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final int REQUEST_SHARE = 10103;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** True when the QQ app (com.tencent.mobileqq) is installed. */
    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the QQ app with ACTION_SEND, the bundle's fields as extras, for request code 10103.
     * When nothing handles it, the listener (if any) gets onError.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType(params != null && params.containsKey("imageLocalUrl") ? "image/*" : "text/plain");
        if (params != null) {
            intent.putExtras(params);
        }
        try {
            activity.startActivityForResult(intent, REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(-1, "QQ is not available", e.getMessage()));
            }
        }
    }

    /**
     * Answers a share's result (request code 10103): RESULT_OK -> onComplete(the data's extras or
     * null), RESULT_CANCELED -> onCancel(), any other result -> onError.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_SHARE || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(data != null ? data.getExtras() : null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(resultCode, "share failed", null));
        }
    }
}
