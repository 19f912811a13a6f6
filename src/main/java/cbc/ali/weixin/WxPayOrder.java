package cbc.ali.weixin;

import org.json.JSONObject;

/**
 * A WeChat pay order as the backend hands it to the page: appid, partnerid, prepayid, package,
 * noncestr, timestamp and sign.
 */
public class WxPayOrder {
	private String appId;
	private String partnerId;
	private String prepayId;
	private String packageValue;
	private String nonceStr;
	private String timeStamp;
	private String sign;

	/**
	 * Null for a null object; missing keys become "".
	 */
	public static WxPayOrder parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		WxPayOrder order = new WxPayOrder();
		order.appId = obj.optString("appid");
		order.partnerId = obj.optString("partnerid");
		order.prepayId = obj.optString("prepayid");
		order.packageValue = obj.optString("package");
		order.nonceStr = obj.optString("noncestr");
		order.timeStamp = obj.optString("timestamp");
		order.sign = obj.optString("sign");
		return order;
	}

	public String getAppId() {
		return appId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getSign() {
		return sign;
	}
}
