/*
 * UserLocation holds one position fix: coordinates, radius, administrative names and codes, and
 * the time of the fix. It exposes the fix in two shapes: getParamStr builds URL query fragments,
 * and toJson builds a JSON object with the fix's age in milliseconds. Several setters pass their
 * value through StringUtil.format before storing it, while adCode, aoiName and poiName are stored
 * as given.
 */
package cbc.ali.entity;

import android.text.TextUtils;

import cbc.ali.util.StringUtil;

import org.json.JSONObject;

public class UserLocation {
	private String adCode;
	private String address;
	private String aoiName;
	private String city;
	private String cityCode;
	private String district;
	private long lastTime;
	private double latitude;
	private double longitude;
	private String poiName;
	private String province;
	private float radius;
	private String street;
	private String streetNumber;
	public String getAdCode() {
		return adCode;
	}
	public String getAddress() {
		return address;
	}
	public String getAoiName() {
		return aoiName;
	}
	public String getCity() {
		return city;
	}
	public String getCityCode() {
		return cityCode;
	}
	public String getDistrict() {
		return district;
	}
	public long getLastTime() {
		return lastTime;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	/**
	 * Each parameter starts with "&", so the result is meant to be appended to a query that
	 * already has parameters. lon and lat are always written. city, adCode and cityCode are added
	 * only when non-empty, and only city is passed through StringUtil.encodeUrl. Example: lon
	 * 120.5, lat 30.2, empty city, adCode "123" and null cityCode give
	 * "&lon=120.5&lat=30.2&adCode=123".
	 */
	public String getParamStr() {
		StringBuilder sb = new StringBuilder();
		sb.append("&lon="+longitude);
		sb.append("&lat="+latitude);
		if(!TextUtils.isEmpty(city)){
			sb.append("&city="+StringUtil.encodeUrl(city));
		}
		if(!TextUtils.isEmpty(adCode)){
			sb.append("&adCode="+adCode);
		}
		if(!TextUtils.isEmpty(cityCode)){
			sb.append("&cityCode="+cityCode);
		}
		return sb.toString();
	}
	public String getPoiName() {
		return poiName;
	}
	public String getProvince() {
		return province;
	}
	public float getRadius() {
		return radius;
	}
	public String getStreet() {
		return street;
	}
	public String getStreetNumber() {
		return streetNumber;
	}
	public void setAdCode(String adCode) {
		this.adCode = adCode;
	}
	public void setAddress(String address) {
		this.address = StringUtil.format(address);
	}
	public void setAoiName(String aoiName) {
		this.aoiName = aoiName;
	}
	public void setCity(String city) {
		this.city = StringUtil.format(city);
	}
	public void setCityCode(String cityCode) {
		this.cityCode = StringUtil.format(cityCode);
	}
	public void setDistrict(String district) {
		this.district = StringUtil.format(district);
	}
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}
	public void setProvince(String province) {
		this.province = StringUtil.format(province);
	}
	public void setRadius(float radius) {
		this.radius = radius;
	}
	public void setStreet(String street) {
		this.street = StringUtil.format(street);
	}
	public void setStreetNumber(String streetNumber) {
		this.streetNumber = StringUtil.format(streetNumber);
	}
	/**
	 * The longitude key here is "lng", not the "lon" used in getParamStr. address is written under
	 * both "address" and "poiAddr". The method returns null if any put throws, for example on a
	 * NaN coordinate.
	 */
	public JSONObject toJson(){
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("lng", longitude);
			obj.put("lat", latitude);
			obj.put("province", province);
			obj.put("city", city);
			obj.put("cityCode", cityCode);
			obj.put("adCode", adCode);
			obj.put("street", street);
			obj.put("address", address);
			obj.put("poiName", poiName);
			obj.put("poiAddr", address);
			obj.put("aoiName", aoiName);
			// age of the fix in milliseconds, capped at one hour
			long diff = (System.currentTimeMillis()-lastTime);
			// Example: a fix taken 90 seconds ago gives 90000. One taken two hours ago, or a
			// lastTime never set (0), gives 3600000. A lastTime later than the current clock gives
			// a negative value, because only the upper bound is capped.
			obj.put("diffTime", diff>3600*1000?3600*1000:diff);
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

}
