package zgzj.tykj.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cbc.ali.util.ExitAppUtils;
import cbc.ali.util.NetworkUtils;

import club.zaltenor.gbdate.TycApplication;

import zgzj.tykj.ui.BaseActivity;

/**
 * On a connectivity change: refreshes the network type and tells the screen in front.
 */
public class TyNetStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TycApplication.networkType = NetworkUtils.getNetWorkType(context);
        BaseActivity current = ExitAppUtils.getInstance().getCurrentActivity();
        if (current != null) {
            current.netStateChanged();
        }
    }
}
