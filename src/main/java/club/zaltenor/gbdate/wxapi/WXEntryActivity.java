/*
 * Transparent activity that receives WeChat SDK callbacks for login and share. onCreate builds an
 * IWXAPI with the app id from Constant and passes the launching intent to handleIntent, which
 * calls onResp. onResp maps the error code to a status, and broadcastResult sends it as a local
 * broadcast and then closes the activity. onNewIntent passes later intents through the same API
 * object.
 */
package club.zaltenor.gbdate.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import cbc.ali.util.Constant;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
     private String appId;

    private IWXAPI wxApi;

    /**
     * Sent through the application's LocalBroadcastManager, so only receivers inside this app get
     * it. finish runs after every response.
     */
    private void broadcastResult(int type, int status, String code) {
        // A SendAuth response goes to the login action, and every other type to the share
        // action. The "type" extra is always 1.
        Intent intent = new Intent(type == ConstantsAPI.COMMAND_SENDAUTH ? Constant.ACTION_WEIXIN_LOGIN : Constant.ACTION_WEIXIN_SHARE);
        intent.putExtra("errCode", status);
        intent.putExtra("code", code);
        intent.putExtra("appid", this.appId);
        intent.putExtra("type", 1);
        LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.wxp_transparent);
        this.appId = Constant.getWxAppId(this);
        this.wxApi = WXAPIFactory.createWXAPI(this, this.appId);
        // When the SDK does not handle the intent, the activity shows a toast and finishes without
        // broadcasting, so listeners get no result.
        if (this.wxApi.handleIntent(getIntent(), this)) {
            return;
        }
        Toast.makeText(this, "请检查微信版本", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override 
         protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.wxApi.handleIntent(intent, this);
    }

    @Override
      public void onReq(BaseReq baseReq) {
    }

    @Override
     public void onResp(BaseResp baseResp) {
        int type = baseResp.getType();
        int status = 1;
        // An auth code exists only for SendAuth. Other types send "".
        String code = type == ConstantsAPI.COMMAND_SENDAUTH ? ((SendAuth.Resp) baseResp).code : "";
        int errCode = baseResp.errCode;
        // Status: ERR_UNSUPPORT gives 0, ERR_OK gives 1, any other code gives 2. For example, a
        // user cancel gives 2.
        if (errCode != BaseResp.ErrCode.ERR_UNSUPPORT) {
            if (errCode != BaseResp.ErrCode.ERR_OK) {
                status = 2;
            }
        } else {
            status = 0;
        }
        broadcastResult(type, status, code);
     }
}
