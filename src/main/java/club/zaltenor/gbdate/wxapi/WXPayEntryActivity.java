/*
 * Transparent activity that receives WeChat pay responses and broadcasts an integer result with
 * the app id under ACTION_THIRD_PAY_RESULT. onCreate passes the launching intent to the SDK. If
 * the SDK does not handle it, the activity shows a toast and broadcasts result 2, so a waiting
 * payer still gets an answer. onResp turns the response into a result code, shows a toast for
 * positive codes, broadcasts the result and finishes.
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
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
     private String appId;

    private IWXAPI wxApi;

    /**
     * Local broadcast within the app; the activity finishes after each result.
     */
    private void broadcastPayResult(int result) {
        Intent intent = new Intent(Constant.ACTION_THIRD_PAY_RESULT);
        intent.putExtra("result", result);
        intent.putExtra("appid", this.appId);
        LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
        finish();
    }

    @Override
      public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.wxp_transparent);
        this.appId = Constant.getWxAppId(this);
        this.wxApi = WXAPIFactory.createWXAPI(this, this.appId);
                if (this.wxApi.handleIntent(getIntent(), this)) {
            return;
        }
        Toast.makeText(this, "请检查微信版本", Toast.LENGTH_LONG).show();
        broadcastPayResult(2);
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
                String message;
        int result;
        // Only a pay response is treated as one. errCode -4 becomes 1, -2 becomes -1, any other
        // nonzero becomes 2, 0 becomes 0, and a non-pay type becomes 3.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            int errCode = baseResp.errCode;
            if (errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                message = "请检查是否安装微信";
                result = 1;
            } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                message = "";
                result = -1;
            } else if (errCode != BaseResp.ErrCode.ERR_OK) {
                message = "请检查微信版本";
                result = 2;
            } else {
                message = "";
                result = 0;
            }
        } else {
            message = "支付失败";
            result = 3;
        }
        // Only failures 1, 2 and 3 show a toast. Cancel (-1) and success (0) stay silent, so their
        // empty message is never shown.
        if (result > 0) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        broadcastPayResult(result);
     }
}
