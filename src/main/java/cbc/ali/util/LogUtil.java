package cbc.ali.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cbc.ali.entity.MsgInfo;
import cbc.ali.entity.UserLocation;

import club.zaltenor.gbdate.TycApplication;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Background reporting to the server and IM login and logout. Each request runs on its own new
 * thread.
 */
public class LogUtil {

	private static int tryBindTimes = 0;

	private static int tryCheckTimes = 0;

	/**
	 * loadingTime true resets the failed-bind counter before this attempt.
	 */
	public static void bindPush(boolean loadingTime) {
		if(loadingTime){
			//开屏的情况
			tryBindTimes = 0;//重置绑定次数
		}
		// Nothing is sent until pushClientId is set. isBindingPush stays true while the
		// request runs and is cleared when it ends, whatever the result.
		if(!TextUtils.isEmpty(TycApplication.pushClientId)){
			TycApplication.isBindingPush = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = ServerResoure.getBaseUrl()+"pvuv/bind_push?vncode="
							+TycApplication.versionCode+"&channel="+TycApplication.channel;
					url+="&gt_cid="+StringUtil.encodeUrl(TycApplication.pushClientId);
					url+="&uid="+TycApplication.loginUserId;
					url+= UserTagUtil.getDeviceParams();
					url+="&sdkint="+ android.os.Build.VERSION.SDK_INT;
					String result = SocketHttpRequester.get(url);
					if(!TextUtils.isEmpty(result)){
						TycApplication.isPushBound = true;
						TycApplication.isBindingPush = false;
					}else{
						TycApplication.isBindingPush = false;
						tryBindTimes++;
					}
				}
			}).start();
		}
	}

//	checkDevice 需要同步的设备信息
//	包括，渠道uuid，开发uuid，app版本号，app版本名称，渠道号，系统api等级，android_id，应用包名，utdid
	private static boolean isCheckIng = false;
	public static void checkDevice() {
		// Skips when both devUid and chlUid are above zero; these are sent below as
		// devuid and chluid.
		if (TycApplication.devUid > 0 && TycApplication.chlUid>0){// 设备信息已同步，无需重复检查
			return;
		}
		// isCheckIng keeps a second check from starting while one runs. tryCheckTimes counts
		// attempts before the thread starts.
		if(!isCheckIng && TycApplication.isInitialized){
			isCheckIng = true;
			tryCheckTimes++;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String PRODUCT = android.os.Build.PRODUCT;//工业设计名称
					String model = android.os.Build.MODEL;//型号
					String device = android.os.Build.DEVICE;//设备
					String manufacturer = android.os.Build.MANUFACTURER;//制造商
					String androidVersion = android.os.Build.VERSION.RELEASE;//android系统版本号
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("devuid", TycApplication.devUid);//开发唯一标识
					params.put("chluid", TycApplication.chlUid);//渠道唯一标识
					params.put("vnname", TycApplication.versionName);//版本名称
					params.put("vncode", TycApplication.versionCode);//版本号
					params.put("channel", TycApplication.channel);//渠道号
					params.put("sdkint", android.os.Build.VERSION.SDK_INT);//sdk版本等级
					params.put("androidID", TycApplication.androidId);//android_id
					params.put("imei", TycApplication.imei);//手机 IMEI
					params.put("imsi", TycApplication.imsi);//手机 IMSI
					params.put("utdid", TycApplication.utdid);//utdid
					params.put("pkg", TycApplication.appPackageName);//包名
					//以下是其他信息
					if(!StringUtil.isEmpty(PRODUCT)){
						params.put("product", PRODUCT);
					}
					if(!StringUtil.isEmpty(model)){
						params.put("model", model);
					}
					if(!StringUtil.isEmpty(device)){
						params.put("device", device);
					}
					if(!StringUtil.isEmpty(manufacturer)){
						params.put("manufacturer", manufacturer);
					}
					if(!StringUtil.isEmpty(androidVersion)){
						params.put("androidVersion", androidVersion);
					}
					UserLocation location =  TycApplication.userLocation;
					if(location!=null){
						if(!StringUtil.isEmpty(location.getProvince())){
							params.put("client_province", location.getProvince());
						}
						if(!StringUtil.isEmpty(location.getCity())){
							params.put("client_city", location.getCity());
						}
						if(!StringUtil.isEmpty(location.getDistrict())){
							params.put("client_district", location.getDistrict());
						}
					}
					//需要上传
					String url = ServerResoure.getBaseUrl() + "pvuv/check_device.do";
					String result = SocketHttpRequester.post(url, params);
					if(!TextUtils.isEmpty(result)){
						JSONObject json = null;
						try {
							json = new JSONObject(result);
							int devuid = json.optInt("id", 0);
							int chluid = json.optInt("chluid", 0);
							//保存返回的devuid
							UserUtil.setDeviceInfo(TycApplication.getInstance(),devuid, chluid);
							TycApplication.isNewAct = json.optBoolean("isNewAct", true);
							//上报设备信息
							params.put("devuid", TycApplication.devUid);
							params.put("chluid", TycApplication.chlUid);
							final JSONObject devInfo = new JSONObject();
							for (Map.Entry<String, Object> kv :params.entrySet()) {
								devInfo.put(kv.getKey(),kv.getValue());
							}
							// The page callback is posted to the main looper, not run on this
							// worker thread.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									ExitAppUtils.getInstance().callPageFunc("syncDeviceInfo", devInfo.toString(),false);
								}
							});
							//上传登录用户的信息
							params.put("uid", TycApplication.loginUserId);
							params.put("url", "home/index");
							SocketHttpRequester.post(url, params);
						} catch (Exception e) {
						}
						// Cleared even when the JSON fails to parse.
						isCheckIng = false;
					}else{//操作失败，最多重试3次
						// Cleared before the retry so the recursive call passes the guard.
						isCheckIng = false;
						// 0 表示无网络
						if(NetworkUtils.getNetWorkType(TycApplication.getInstance())!=NetworkUtils.NETWORK_NONE && tryCheckTimes<3){
							checkDevice();
						}else{
							tryCheckTimes = 0;
						}
					}
				}
			}).start();
		}
	}

	/**
	 * 获取im未读消息
	 */
	private static boolean isCheckNewNums = false;
	public static void checkNewsNum() {
		// Needs prvSign; the flag is cleared after the request, whether it failed or not.
		if(!isCheckNewNums && !TextUtils.isEmpty(TycApplication.prvSign)){
			isCheckNewNums = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = ServerResoure.getUrl("im/getAllLettersNo.do");
					if(!TextUtils.isEmpty(TycApplication.prvSign))
						url+="&prv_sign="+TycApplication.prvSign;
					String result = SocketHttpRequester.get(url);
					if(!TextUtils.isEmpty(result)){
						JSONObject json = null;
						try {
							json = new JSONObject(result);
							// Missing counts default to 0.
							int im_no = json.optInt("imNums", 0);
							int team_no = json.optInt("teamNums", 0);
							int order_no = json.optInt("orderNums", 0);
							MsgInfo msgInfo = new MsgInfo();
							msgInfo.setImNums(im_no);
							msgInfo.setTeamNums(team_no);
							msgInfo.setOrderNums(order_no);
							ExitAppUtils.getInstance().updateUserNotice(msgInfo);
						} catch (Exception e) {
						}
					}
					isCheckNewNums = false;
				}
			}).start();
		}
	}

	/**
	 * 登录回调
	 *
	 * @param userInfo
	 */
	public static void login(JSONObject userInfo) {
		// optString gives "" for missing keys, and the user is saved even when the IM fields are
		// empty.
		final String imUserId = userInfo.optString("imUserId");
		String imUserSig = userInfo.optString("imUserSig");
		final String nickName = userInfo.optString("nickName");
		final String avatar = userInfo.optString("avatar");
		//保存用户信息
		UserUtil.setUser(TycApplication.getInstance(), userInfo.optString("prvSign"), imUserId, imUserSig);
		//IM尚未登录时进行登录
		if(TextUtils.isEmpty(TIMManager.getInstance().getLoginUser()) && !TextUtils.isEmpty(imUserId) && !TextUtils.isEmpty(imUserSig)) {
			// IM login happens only when no IM user is logged in and both id and sig are present.
			TIMManager.getInstance().login(imUserId, imUserSig, new TIMCallBack() {
				@Override
				public void onError(int i, String s) {
				}

				@Override
				public void onSuccess() {
					UserUtil.setImAutoLogin(TycApplication.getInstance());
					checkNewsNum();
					//更新用户信息
					HashMap<String, Object> param = new HashMap<>();
					// Avatar is sent only when non-empty; the nick is always sent, even if empty.
					if(!TextUtils.isEmpty(avatar))
						param.put("Tag_Profile_IM_Image", avatar);//头像
					param.put("Tag_Profile_IM_Nick", nickName);//昵称
					TIMFriendshipManager.getInstance().modifySelfProfile(param,new TIMCallBack(){
						@Override
						public void onError(int i, String s) {
						}

						@Override
						public void onSuccess() {
						}
					});

				}
			});
		}
	}

	/**
	 * 登出回调
	 */
	public static void logout(){
		//清除IM信息
		UserUtil.clearUserInfo(TycApplication.getInstance());
		//重置消息数量
		ExitAppUtils.getInstance().updateUserNotice(null);
		//登出
		TIMManager.getInstance().logout(new TIMCallBack() {
			@Override
			public void onError(int i, String s) {

			}

			@Override
			public void onSuccess() {
			}
		});
	}

	/**
	 * 记录用户的操作
	 */
	public static void record() {

	}
	//防止重复同步
	private static boolean isSyncIng = false;

	//同步用户位置
	public static void syncUserLoc(final UserLocation userLocation) {
		// A call made while a sync runs is dropped, not queued. userLocation must not be null,
		// since getParamStr is called on it.
		if(!isSyncIng && !TextUtils.isEmpty(TycApplication.prvSign)){
			isSyncIng = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = ServerResoure.getUrl("pvuv/syncUserLoc.do");
					if(!TextUtils.isEmpty(TycApplication.prvSign))
						url+="&prv_sign="+TycApplication.prvSign;
					url+="&sdkint="+ android.os.Build.VERSION.SDK_INT;
					url+=userLocation.getParamStr();
					SocketHttpRequester.get(url);
					isSyncIng = false;
				}
			}).start();
		}
	}
}
