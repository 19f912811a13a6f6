/*
 * Small helpers for the web-based UI: a toast shortcut, starting the crop screen or the camera for
 * a result, mapping a user type and tab index to a relative page path, and checking a URL's scheme
 * prefix.
 */
package cbc.ali.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import club.zaltenor.gbdate.TycApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import zgzj.tykj.ui.TyeClipPicActivity;

public class MyUrlHelper {
	public static void ToastMessage(Context context,String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 裁剪图片方法实现
	 */

	public static void cropPictureZoom(Activity context,
			int requestCode, String storageName, String photoTempPath) {
		/* 取得当前时间作为时间戳 */
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		// The timestamp is precise to the second and is passed to the crop screen along with the
		// source path.
		String timeStamp = timeStampFormat.format(new Date());

		// 截取图片
		Intent intent = new Intent(context, TyeClipPicActivity.class);
		intent.putExtra("photoTempPath", photoTempPath);
		intent.putExtra("timeStamp", timeStamp);
		// Request code 302 additionally asks the crop screen to cut automatically, through
		// auto_cut=1.
		if (requestCode == 302) {
			intent.putExtra("auto_cut", 1);
		}
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * User types 1 and below share one set of pages, and types 2 and 3 each have their own. Tab 2
	 * is the shared message page for every type. Any other user type, or a tab outside 0 to 3,
	 * returns an empty string. For example, (2, 1) gives recehome/orderHall.htm and (4, 0) gives
	 * "".
	 */
	public static String getUrlByIdType(int userType,int menuId) {
		String url="";
		if (userType<=1){
			if (menuId==0){
				url= "home/index.htm";
			}else if (menuId==1){
				url= "home/generalOrder.htm";
			}else if (menuId==2){
				url= "home/message.htm";
			}else if (menuId==3){
				url= "home/my.htm";
			}
		}else if (userType==2){
			if (menuId==0){
				url= "recehome/index.htm";
			}else if (menuId==1){
				url= "recehome/orderHall.htm";
			}else if (menuId==2){
				url= "home/message.htm";
			}else if (menuId==3){
				url= "recehome/my.htm";
			}
		}else if (userType==3){
			if (menuId==0){
				url= "agenthome/index.htm";
			}else if (menuId==1){
				url= "agenthome/myTeam.htm";
			}else if (menuId==2){
				url= "home/message.htm";
			}else if (menuId==3){
				url= "agenthome/my.htm";
			}
		}
		return url;
	}

	public static boolean isAllowUrl(String url){
		// 判断URL是否以允许的前缀开头
		if (url.startsWith(("http://")) || url.startsWith(("https://"))
				|| url.startsWith(("file://"))||url.startsWith(("about:blank"))
				||url.startsWith(("about:start"))) {
			return true;
		}
		return false;
	}
	
	
	public static void showImgFromCapture(Activity context, int requestCode, String imgName) {
		if (!UtilTools.isHaveSdcard()) {
			ToastMessage(context, "未找到存储卡，无法使用相机功能");
		} else {
			Intent getImageByCamera = new Intent(
					"android.media.action.IMAGE_CAPTURE");

			// Creates the camera cache directory if needed so the camera app has a place to write
			// the photo.
			File dir = new File(UtilTools.getShareCacheDir(Constant.DIR_CAMERA));
			if (!dir.exists())
			{
				dir.mkdirs();
			}
			
			File file = new File(dir, imgName);

			Uri photoUri = null;
			try {
				// Android N and later need a content Uri from the FileProvider. If it cannot be
				// built, the camera is not opened.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					photoUri = FileProvider.getUriForFile(context, TycApplication.appPackageName + ".fileprovider", file);
				} else {
					photoUri = Uri.fromFile(file);
				}
			} catch(Exception e){
				e.printStackTrace();
			}

			if(photoUri == null) {
				return;
			}

			
			// "output" is the extra key (MediaStore.EXTRA_OUTPUT) that the capture intent reads as
			// the destination for the full-size photo.
			getImageByCamera.putExtra("output", photoUri);
			context.startActivityForResult(getImageByCamera, requestCode);

		}

	}
}
