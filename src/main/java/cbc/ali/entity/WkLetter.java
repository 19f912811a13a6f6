/*
 * WkLetter is a plain holder for one letter item: a sender's nickname, face image as both a URL
 * and a Bitmap, a timUserId, the int flags auto and friendType, and a JSONObject payload. Its
 * methods only get and set fields. The data object and the Bitmap are stored by reference, so
 * changes made by other holders are seen here.
 */
package cbc.ali.entity;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class WkLetter {
	
	private int auto;
	private JSONObject data;
	private Bitmap faceBitmap;
	private String faceUrl;
	private int friendType;
	private String nickName;
	private String timUserId;
	public int getAuto() {
		return auto;
	}
	public JSONObject getData() {
		return data;
	}
	public Bitmap getFaceBitmap() {
		return faceBitmap;
	}
	public String getFaceUrl() {
		return faceUrl;
	}
	public int getFriendType() {
		return friendType;
	}
	public String getNickName() {
		return nickName;
	}
	public String getTimUserId() {
		return timUserId;
	}
	public void setAuto(int auto) {
		this.auto = auto;
	}
	public void setData(JSONObject data) {
		this.data = data;
	}
	public void setFaceBitmap(Bitmap faceBitmap) {
		this.faceBitmap = faceBitmap;
	}
	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}
	public void setFriendType(int friendType) {
		this.friendType = friendType;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public void setTimUserId(String timUserId) {
		this.timUserId = timUserId;
	}
	
}
