/*
 * Wraps the WeChat OpenSDK IWXAPI in a process-wide singleton for login, payment and sharing. init
 * builds the singleton once and registers the app id only if one is given. getInstance initializes
 * lazily with a null id, so registerApp then has to supply the id. login, pay and share each store
 * a receFlag, and getReceFlag returns the one from the latest request. share starts MyShareTask,
 * which downloads and decodes thumbnails in the background and then builds and sends the message
 * on the main thread.
 */
package cbc.ali.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import cbc.ali.util.Constant;
import cbc.ali.util.HttpUtil;
import cbc.ali.util.MarketUtil;
import cbc.ali.util.PictureUtil;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

import zgzj.tykj.ui.BaseActivity;

public class WeixinApi {
    /**
     * Created only by init and returned by getInstance.
     */
    private static WeixinApi wxApi;
    private IWXAPI msgApi;
    private String appId;
    /**
     * Once set, later init calls return at once even with another app id, so registerApp is the
     * only way to change it.
     */
    private static boolean isInit=false;
    /**
     * Thumbnails are scaled to this square size in pixels.
     */
    private static final int THUMB_SIZE = 150;
    private static final int MINI_COVER_MAX_SIDE = 500;
    /**
     * Each login, pay and share overwrites this with its own flag. A failed share JSON parse still
     * overwrites it.
     */
    private String receFlag;

    /**
     *  图片转字节数组(JPEG)
     * */
    private byte[] bigbmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 70 keeps the cover smaller than lossless PNG would.
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, output);
        // A recycled bitmap cannot be drawn again, so callers pass true only when this is the
        // bitmap's last use.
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
     *  图片转字节数组(PNG)
     * */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here. This is used for the small
        // square thumbnails.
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
     *  创建一个唯一的事务ID
     * */
    private String buildTransaction(final String type) {
        // The action name is followed by the current millis, so type "text" at 12345 gives
        // "text12345". A null type gives only the millis.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     *  获取实例，未初始化时先初始化
     * */
    public static final WeixinApi getInstance() {
        // init is synchronized and guarded by isInit, so two threads that both see null still end
        // up with one instance.
        if (wxApi == null) {
            init(TycApplication.getInstance(), null);
        }
        return wxApi;
    }

    /**
     *  初始化
     * */
    public static synchronized void init(Context context, String appId) {
        if (isInit) {
            return;
        }
        wxApi = new WeixinApi();
        // The API object is created even when appId is null or empty. Registration then waits for
        // registerApp.
        wxApi.msgApi = WXAPIFactory.createWXAPI(context, appId);
        if (!TextUtils.isEmpty(appId)) {
            wxApi.msgApi.registerApp(appId);
            wxApi.appId = appId;
            Constant.setWxAppId(context, appId);
        }
        isInit=true;
    }
    private WeixinApi() {
    }

    /**
     *  获取回调标示
     * */
    public String getReceFlag() {
        return receFlag;
    }

    /**
     *  登录
     * <pre>
     * String receFlag 回调标示
     * </pre>
     * @return
     * 0 返回手机上未安装此应用<br>
     * 1 成功<br>
     * 2 失败
     * */
    public int login(String receFlag) {
        // Returns 0 when MarketUtil does not report the WeChat package as installed. Otherwise it
        // returns 1 or 2 depending on whether sendReq accepted the request.
        if (MarketUtil.isAppInstalled("com.tencent.mm")){
            this.receFlag = receFlag;
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // receFlag is also sent as the OAuth state, so the auth response carries the same
            // value back.
            req.state =  receFlag;
            boolean sent = msgApi.sendReq(req);
            return sent ? 1 : 2;
        }else{
            return 0;
        }
    }

    /**
     *  支付
     * <pre>
     * WxPayOrder order 支付对象
     * String receFlag 回调标示
     * </pre>
     * */
    public boolean pay(WxPayOrder order, String receFlag) {
        boolean result=false;
        if(MarketUtil.isAppInstalled("com.tencent.mm")) {
            // A null order or an empty partnerId returns false without touching receFlag.
            if(order!=null&&!TextUtils.isEmpty(order.getPartnerId())){
                this.receFlag = receFlag;

                PayReq req = new PayReq();
                req.appId = order.getAppId();
                req.partnerId = order.getPartnerId();
                req.prepayId = order.getPrepayId();
                req.packageValue = order.getPackageValue();
                req.nonceStr = order.getNonceStr();
                req.timeStamp = order.getTimeStamp();
                req.sign = order.getSign();

                // Registers the order's own appId before sending. The appId field is not updated,
                // but the SDK registration stays in effect for later requests.
                msgApi.registerApp(req.appId);
                result=msgApi.sendReq(req);
            }
        }
        return result;
    }

    /**
     *  支付
     * <pre>
     * String orderInfo 支付信息
     * String receFlag 回调标示
     * </pre>
     * */
    public boolean pay(String orderInfo, String receFlag) {
        // The overloads chain string to JSONObject to WxPayOrder to pay(order). Empty input or
        // malformed JSON returns false.
        if (!TextUtils.isEmpty(orderInfo)) {
            try {
                return pay(new JSONObject(orderInfo), receFlag);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     *  支付
     * <pre>
     * JSONObject orderObj 支付信息
     * String receFlag 回调标示
     * </pre>
     * */
    public boolean pay(JSONObject orderObj, String receFlag) {
        WxPayOrder order = WxPayOrder.parseJson(orderObj);
        return pay(order, receFlag);
    }

    /**
     *  注册appId
     * <pre>
     * String appId appId
     * </pre>
     * */
    public void registerApp (String appId){
        // Works on the static wxApi rather than this. That is the same object when the caller got
        // it from getInstance.
        if (!TextUtils.isEmpty(appId)) {
            wxApi.msgApi.registerApp(appId);
            wxApi.appId = appId;
            Constant.setWxAppId(TycApplication.getInstance(), appId);
        }
    }

    /**
     *  分享
     * <pre>
     * BaseActivity baseActivity
     * String receFlag 回调标示
     * String shareInfo 分享内容
     * </pre>
     *  @return
     * 0 返回手机上未安装此应用<br>
     * 1 成功<br>
     * 2 失败
     * */
    public int share(BaseActivity baseActivity, String receFlag, String shareInfo){
        // A result of 1 only means the task was started; later failures in the task are not
        // reported. Only invalid shareInfo JSON gives 2.
        if(MarketUtil.isAppInstalled("com.tencent.mm")){
            this.receFlag = receFlag;

            try {
                JSONObject obj = new JSONObject(shareInfo);

                // The activity is held softly, so if it is collected, get() returns null and the
                // progress bar calls are skipped.
                MyShareTask myShareTask=new MyShareTask(new SoftReference<BaseActivity>(baseActivity),obj);
                myShareTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }

            return 1;
        }else{
            return 0;
        }
    }

    /**
     * A non-static inner class, so it uses the outer msgApi and the byte-array helpers.
     */
    class MyShareTask extends AsyncTask<Void, Void, Bitmap[]>{
        /**
         * Path of the downloaded "img" file. An image share sends this full file and uses the
         * thumbnail only as a preview.
         */
        private String localPath;
        private SoftReference<BaseActivity> baseActivity;
        private JSONObject shareObj;

        public MyShareTask(SoftReference<BaseActivity> baseActivity,JSONObject shareObj) {
            this.baseActivity = baseActivity;
            this.shareObj = shareObj;
        }

        @Override
        protected Bitmap[] doInBackground(Void... params) {
            String imgUrl = shareObj.optString("img", "");
            String bigImgUrl = shareObj.optString("bigImg", "");
            boolean useIcon = shareObj.optBoolean("useIcon");

            Bitmap thumb = null;
            Bitmap bigThumb = null;

            // A non-empty "img" is always downloaded. The launcher icon is used only when "img" is
            // empty and "useIcon" is true, so a failed download gets no fallback thumbnail.
            if(!TextUtils.isEmpty(imgUrl)){
                String path = HttpUtil.download(imgUrl);
                if(!TextUtils.isEmpty(path)){
                    localPath = path;
                    Bitmap bmp = BitmapFactory.decodeFile(path);
                    // Scaled to 150x150 regardless of aspect ratio. The source is recycled right
                    // after, and only the scaled copy is kept. A file that doesn't decode leaves
                    // no thumbnail.
                    if (bmp != null) {
                        thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        bmp.recycle();
                    }
                }
            }else{
                if(useIcon){
                    Context app = TycApplication.getInstance();
                    Bitmap bmp = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);
                    thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    bmp.recycle();
                }
            }

            if(!TextUtils.isEmpty(bigImgUrl)){
                String path = HttpUtil.download(bigImgUrl);
                if(!TextUtils.isEmpty(path)){
                    // The big image is used only as the mini-program cover, scaled down to at most
                    // MINI_COVER_MAX_SIDE so that its JPEG stays within WeChat's 128 KB limit.
                    bigThumb = PictureUtil.decodeSampled(path, MINI_COVER_MAX_SIDE);
                }
            }

            // Index 0 is the small thumbnail and index 1 is the mini-program cover, and either may
            // be null.
            Bitmap[] bmps = {thumb,bigThumb};

            return bmps;
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            // The progress bar is closed before anything else, even when no message ends up being
            // sent.
            BaseActivity ba = baseActivity.get();
            if(ba!=null){
                ba.closeProgressBar();
            }

            Bitmap thumb = result[0];
            Bitmap bigThumb = result[1];

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            WXMediaMessage msg = new WXMediaMessage();

            // A missing type or scene reads as 0.
            int type = shareObj.optInt("type");
            int scene = shareObj.optInt("scene");
            String title = shareObj.optString("title", "");
            String description = shareObj.optString("description", "");
            String url = shareObj.optString("url", "");
            String userName = shareObj.optString("userName", "");
            String path = shareObj.optString("path", "");
            String action = "";

            // Scenes 1, 2 and 3 map to chat, timeline and favorites. Any other value leaves sc at
            // 0.
            int sc = 0;
            if(scene==1){
                sc = SendMessageToWX.Req.WXSceneSession;
            }else if(scene==2){
                sc = SendMessageToWX.Req.WXSceneTimeline;
            }else if(scene==3){
                sc = SendMessageToWX.Req.WXSceneFavorite;
            }

            // Each case sets action only when the message can be sent. An empty action stops the
            // send below.
            switch (type) {
                case 1://只有文本
                    WXTextObject wxText = new WXTextObject();
                    wxText.text = description;
                    msg.mediaObject = wxText;
                    msg.description = description;
                    action = "text";
                    break;
                case 2://只有图片
                    // An image share needs the thumbnail. Without it, action stays empty and
                    // nothing is sent.
                    if(thumb!=null) {
                        WXImageObject imageObj = new WXImageObject();
                        imageObj.setImagePath(localPath);
                        msg.mediaObject = imageObj;
                        // Passing true recycles the thumbnail, since this is its last use.
                        msg.thumbData = bmpToByteArray(thumb, true);
                        action = "img";
                    }
                    break;
                case 3://音乐
                    WXMusicObject music = new WXMusicObject();
                    music.musicUrl = url;
                    msg.mediaObject = music;
                    msg.title = title;
                    msg.description = description;
                    // Music, video and webpage shares are sent even without a thumbnail.
                    if(thumb!=null) {
                        msg.thumbData = bmpToByteArray(thumb, true);
                    }
                    action = "music";
                    break;
                case 4://视频
                    WXVideoObject video = new WXVideoObject();
                    video.videoUrl = url;
                    msg.mediaObject = video;
                    msg.title = title;
                    msg.description = description;
                    if(thumb!=null) {
                        msg.thumbData = bmpToByteArray(thumb, true);
                    }
                    action = "video";
                    break;
                case 5://网页
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    msg.mediaObject = webpage;
                    msg.title = title;
                    msg.description = description;
                    if(thumb!=null) {
                        msg.thumbData = bmpToByteArray(thumb, true);
                    }
                    action = "webpage";
                    break;
                case 6://小程序
                    WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                    miniProgramObj.webpageUrl = url;
                    miniProgramObj.userName = userName;
                    miniProgramObj.path = path;
                    msg.mediaObject = miniProgramObj;
                    msg.title = title;
                    msg.description = description;
                    // The JPEG cover is preferred, then the PNG thumbnail. Every branch sets
                    // action, so a mini-program share is always sent.
                    if(bigThumb!=null){
                        msg.thumbData = bigbmpToByteArray(bigThumb, true);
                        action = "webpage";
                    }else if(thumb!=null) {
                        msg.thumbData = bmpToByteArray(thumb, true);
                        action = "webpage";
                    }else{
                        action = "webpage";
                    }
                    break;
                // An unknown type leaves action empty, so no request is sent.
                default:
                    break;
            }

            if(TextUtils.isEmpty(action)){
                return;
            }
            // The transaction id starts with the action name followed by the send time in millis.
            req.transaction= buildTransaction(action);
            req.message = msg;
            req.scene = sc;

            msgApi.sendReq(req);
        }

        @Override
        protected void onPreExecute() {
            BaseActivity ba = baseActivity.get();
            if(ba!=null){
                // Shows the progress bar with the "loading" text, which optString turns into ""
                // when the key is absent.
                ba.showProgressBar(shareObj.optString("loading"), true);
            }
        }
    }
}
