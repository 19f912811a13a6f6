/*
 * Wraps the QQ SDK client as a lazily created singleton that shares links or images and reports
 * the outcome through a local broadcast. getInstance builds the client and a single result
 * listener on first use. share records the caller's flag, then runs MyShareTask, which shows a
 * progress bar, downloads and optionally composes a poster image off the main thread, and hands a
 * request bundle to the SDK back on the main thread. The host activity must forward its activity
 * results to onActivityResultData so the SDK can reach the listener, which turns cancel, success
 * and error into codes 2, 1 and 0 on the broadcast.
 */
package cbc.ali.tencent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cbc.ali.entity.UploadFile;
import cbc.ali.util.Constant;
import cbc.ali.util.HttpUtil;
import cbc.ali.util.MarketUtil;
import cbc.ali.util.PictureUtil;
import cbc.ali.util.QRCodeUtil;

import club.zaltenor.gbdate.TycApplication;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

import zgzj.tykj.ui.BaseActivity;

/**
 * 对接QQ的操作类
 */
public class TencentApi {
    /**
     * 是否初始化
     */
    private static boolean isInit = false;
    /**
     * QQ操作对象（单例）
     */
    private static TencentApi tencentApi = null;
    /**
     * QQ分享的监听对象
     */
    private IUiListener qqShareListener;
    /**
     * 分享操作的调函标记
     */
    private String receFlag;
    /**
     * QQ的client
     */
    private Tencent mTencent;
    /**
     * 分享的图标大小
     */
    private static final int THUMB_SIZE = 150;

    private String appId;

    /**
     * 单例模式
     */
    private TencentApi() {
    }

    /**
     * Returns the flag stored by the latest share call, so a receiver of the result broadcast can
     * match it to its request; it stays null until a share call gets past the install check.
     */
    public String getReceFlag() {
        return receFlag;
    }

    /**
     * Encodes the bitmap as PNG into memory; when needRecycle is true the bitmap is recycled after
     * compressing, so the caller must not draw or reuse it afterward.
     */
    private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same steps as bmpToByteArray but with lossy JPEG at quality 70, which gives smaller arrays
     * for large images.
     */
    private byte[] bigbmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 生成一个唯一标记
     *
     * @param type
     * @return
     */
    private String buildTransaction(String type) {
        // Appends the current time in milliseconds to type, so "img" becomes "img" followed by the
        // millisecond count; a null type yields only the digits, and two calls in the same
        // millisecond give the same value.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 获取操作实例
     *
     * @return
     */
    public final static TencentApi getInstance() {
        // The null check here is not synchronized and two threads may both reach init, but init is
        // synchronized and checks isInit, so only one instance is built.
        if (tencentApi == null) {
            init(TycApplication.getInstance(),"YOUR_QQ_APP_ID");
        }
        return tencentApi;
    }

    /**
     * 初始话设置对象
     *
     */
    private synchronized static void init(Context ctx,String qqId) {
        if (!isInit) {
            tencentApi = new TencentApi();
            // Receives the application context from getInstance, so the client does not hold on to
            // an activity.
            tencentApi.mTencent = Tencent.createInstance(qqId, ctx);

            // One listener serves every share; it reads the static field at callback time and
            // reports through whatever singleton exists then.
            tencentApi.qqShareListener = new IUiListener() {
                @Override
                public void onCancel() {
                    if (tencentApi != null) {
                        tencentApi.sendBroadcast(2);
                    }
                }

                @Override
                public void onComplete(Object response) {
                    if (tencentApi != null) {
                        tencentApi.sendBroadcast(1);
                    }
                }

                @Override
                public void onError(UiError error) {
                    if (tencentApi != null) {
                        tencentApi.sendBroadcast(0);
                    }
                }
            };

            isInit = true;
        }

    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // Reads the static field once; before getInstance has run there is no client or listener,
        // and the result is dropped.
        TencentApi api = tencentApi;
        if (api != null && api.mTencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, api.qqShareListener);
        }
    }

    /**
     * 推送当前用户的分享后反馈
     *
     * @param result
     */
    private void sendBroadcast(int result) {
        Intent it = new Intent(Constant.ACTION_WEIXIN_SHARE);
        it.putExtra("errCode", result);
        // errCode carries 1, 2 or 0 from the listener, or 0 when shareToQQ throws; type is fixed
        // at 2 for every broadcast sent from this class.
        it.putExtra("type", 2);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(TycApplication.getInstance());
        lbm.sendBroadcast(it);
    }

    /**
     * 登录（未实现）
     *
     * @param receFlag 调函标记
     * @return 始终返回0
     */
    public int login(String receFlag) {
        if (!MarketUtil.isAppInstalled("com.tencent.mm")) {
            return 0;
        }

        return 0;
    }

    /**
     * 分享到QQ
     *
     * @param receFlag      调函标记
     * @param params        分享参数{type:{int}类型(1:分享连接,2:分享图片),
     *                      title:{String}分享标题,description:{String}分享内容,
     *                      img：小图片，bigImg:大图,modelParam:海报参数,url:连接,loading:加载提示}
     * @return 1:成功调取函数，2:参数错误，0:QQ没有安装
     */
    public int share(BaseActivity baseActivity, String receFlag, String params) {
        // Checked before receFlag is stored, so a 0 result leaves the previous flag in place.
        if (!this.mTencent.isQQInstalled(baseActivity)) {
            return 0;
        }
        this.receFlag = receFlag;
        try {
            // A params string that is not valid JSON lands in the catch and yields 2; the task
            // starts only after parsing succeeds.
            JSONObject jsonObject = new JSONObject(params);
            // The soft reference lets the activity be collected while the download runs; both
            // progress-bar calls check it for null first.
            MyShareTask task = new MyShareTask(new SoftReference<BaseActivity>(baseActivity), jsonObject);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
        return 1;
    }

    class MyShareTask extends AsyncTask<Void, Void, String> {
        private SoftReference<BaseActivity> baseActivity;
        private JSONObject shareObj;
        private String localPath;

        public MyShareTask(SoftReference<BaseActivity> activity, JSONObject shareObj) {
            this.baseActivity = activity;
            this.shareObj = shareObj;
        }

        @Override
        protected void onPreExecute() {
            BaseActivity activity = baseActivity.get();
            if (activity != null) {
                String loading = shareObj.optString("loading");
                activity.showProgressBar(loading, true);
            }
        }

        /**
         * 主要是处理预处理数据,若果是海报数据就合成海报
         *
         * @param params
         * @return
         */
        @Override
        protected String doInBackground(Void... params) {
            // Without bigImg, or when the download returns no path, no file is written and the
            // result is null; link shares don't need it, but an image share then sends nothing.
            String bigImg = shareObj.optString("bigImg", "");
            JSONArray modelParam = shareObj.optJSONArray("modelParam");
            Bitmap hbBitmap = null;
            if (!TextUtils.isEmpty(bigImg)) {
                String imgPath = HttpUtil.download(bigImg);
                if (!TextUtils.isEmpty(imgPath)) {
                    // 生成bitmap
                    hbBitmap = BitmapFactory.decodeFile(imgPath);
                    if (modelParam != null) {
                        // When modelParam is present the decoded picture and those parameters go
                        // to QRCodeUtil.getPicture, and its result replaces the bitmap.
                        hbBitmap = QRCodeUtil.getPicture(hbBitmap, modelParam);
                    }
                }
            }

            if (hbBitmap != null) {
                // Saved at quality 75 into the picture cache directory; the image share sends this
                // local file path, not the remote URL.
                UploadFile uf = PictureUtil.saveMyBitmap(hbBitmap, 75, Constant.DIR_PIC_CACHE);
                if (uf != null) {
                    localPath = uf.getFilePath();
                }
            }
            return localPath;
        }

        @Override
        protected void onPostExecute(String imgPath) {

            BaseActivity activity = baseActivity.get();
            if (activity != null) {
                activity.closeProgressBar();
            }

            // A missing type reads as 0 and falls to default, so no bundle is built and neither
            // the SDK nor a broadcast is reached.
            int type = shareObj.optInt("type");
            String title = shareObj.optString("title", "");
            String description = shareObj.optString("description", "");
            String url = shareObj.optString("url", "");

            Bundle bundle = null;
            switch (type) {
                case 1:
                    //连接消息
                    bundle = new Bundle();
                    // The thumbnail comes from the img URL and the click target from url; missing
                    // keys are sent as empty strings.
                    bundle.putInt("req_type", 1);
                    bundle.putString("title",title);
                    bundle.putString("imageUrl", shareObj.optString("img", ""));
                    bundle.putString("summary", description);
                    bundle.putString("targetUrl", url);
                    bundle.putString("appName", TycApplication.appLabel);
                    bundle.putInt("cflag", 2);
                    break;
                case 2:
                    // The image share depends on the saved poster path from doInBackground;
                    // without it the bundle stays null and nothing is sent.
                    if (!TextUtils.isEmpty(imgPath)) {
                        bundle = new Bundle();
                        bundle.putInt("req_type", 5);
                        bundle.putString("imageLocalUrl", imgPath);
                        bundle.putString("appName", TycApplication.appLabel);
                        bundle.putInt("cflag", 2);
                    }
                    break;
                default:
                    break;
            }

            if (bundle != null && mTencent != null) {
                try {
                    // No listener is passed here; qqShareListener is attached through
                    // onActivityResultData. A share that can't start is answered as failed.
                    mTencent.shareToQQ(activity, bundle, null);
                } catch (Exception e) {
                    sendBroadcast(0);
                }
            }
        }

    }
}
