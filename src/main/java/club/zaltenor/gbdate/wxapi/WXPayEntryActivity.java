package club.zaltenor.gbdate.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import cbc.ali.util.Constant;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
     private String appId;

    private IWXAPI wxApi;

    /**
     * Every path ends here, so the pay listener always gets one result and the activity finishes.
     */
    private void broadcastPayResult(int i) {
        Intent intent = new Intent(Constant.ACTION_THIRD_PAY_RESULT);
        intent.putExtra("result", i);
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
        Toast.makeText(this, "请检查微信版本", 1).show();
        // A failed handleIntent still broadcasts result 2, so the waiting page is not left without
        // an answer.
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
                String str;
        int i;
        // Only type 5 is treated as a pay response. errCode -4 becomes 1, -2 becomes -1, any other
        // nonzero becomes 2, 0 becomes 0, and a non-pay type becomes 3.
        if (baseResp.getType() == 5) {
            int i2 = baseResp.errCode;
            if (i2 == -4) {
                str = "请检查是否安装微信";
                i = 1;
            } else if (i2 == -2) {
                str = "";
                i = -1;
            } else if (i2 != 0) {
                str = "请检查微信版本";
                i = 2;
            } else {
                str = "";
                i = 0;
            }
        } else {
            str = "支付失败";
            i = 3;
        }
        // Toasts only for positive results, so success (0) and -1 stay silent.
        if (i > 0) {
            Toast.makeText(this, str, 1).show();
        }
        broadcastPayResult(i);
     }
}
