/*
 * UploadFile carries one uploaded file's id, path, size and status, and converts it to and from
 * org.json objects. The two static parsers build an instance from a JSONObject or from a JSON
 * string, and toJson writes the fields back. The parsers never read status, so a parsed file keeps
 * status 0 until setStatus is called.
 */
package cbc.ali.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile {
	
	private String fileId;
	private String filePath;
	private int height;
	private int status;
	private int width;
	
	public UploadFile(){
		
	}
	
	/**
	 * Sets only the path; fileId stays null and width, height and status stay 0.
	 */
	public UploadFile(String path){
		this.filePath = path;
	}
	
	/**
	 * Missing keys do not fail: optString gives "" for fileId and filePath, and optInt gives 0 for
	 * width and height. A null argument returns null instead of an empty file.
	 */
	public static UploadFile parseJsonObject(JSONObject obj){
		if(obj != null){
			UploadFile file = new UploadFile();
			file.setFileId(obj.optString("fileId",""));
			file.setFilePath(obj.optString("filePath",""));
			file.setWidth(obj.optInt("width"));
			file.setHeight(obj.optInt("height"));
			return file;
		}else{
			return null;
		}
		
	}
	
	/**
	 * Returns null when the string is null or empty, and also when it is not valid JSON, after
	 * printing the stack trace. Otherwise it reads the same four keys with the same defaults as
	 * parseJsonObject.
	 */
	public static UploadFile parseJsonStr(String jsonStr){
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject obj = new JSONObject(jsonStr);
				UploadFile file = new UploadFile();
				file.setFileId(obj.optString("fileId",""));
				file.setFilePath(obj.optString("filePath",""));
				file.setWidth(obj.optInt("width"));
				file.setHeight(obj.optInt("height"));
				return file;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getFileId() {
		return fileId;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getHeight() {
		return height;
	}

	public int getStatus() {
		return status;
	}

	public int getWidth() {
		return width;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * With org.json, putting a null value removes that key, so a null fileId or filePath is left
	 * out of the result. A JSONException only prints its trace, and the object built so far is
	 * still returned.
	 */
	public JSONObject toJson(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("fileId", fileId);
			obj.put("filePath", filePath);
			obj.put("width", width);
			obj.put("height", height);
			obj.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}
