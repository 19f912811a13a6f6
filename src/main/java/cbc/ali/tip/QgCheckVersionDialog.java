/*
 * Shows a non-cancelable new-version prompt and hands the apk download to TyeOutterService. show()
 * stores the caller's texts, url, version code and type, and init() then builds the dialog and
 * wires its buttons. When type is 1, the left button exits the app and the back key does nothing.
 * For any other type, both of those record a reminder time and, on Wi-Fi, start a silent download.
 * The right button always starts a visible download.
 */
package cbc.ali.tip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cbc.ali.util.Constant;
import cbc.ali.util.ExitAppUtils;
import cbc.ali.util.MarketUtil;
import cbc.ali.util.NetworkUtils;
import cbc.ali.util.UserUtil;
import cbc.ali.util.UtilTools;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import java.io.File;

import zgzj.tykj.service.TyeOutterService;

public class QgCheckVersionDialog {
	private Dialog dialog = null;
	private Activity context;
	private View contentView;
	private TextView title_view, content_view,content_title_view;
	private String title, content, leftBtnName, rightBtnName;
	/**
	 * 1 makes the left button exit the app and leaves the back key with no effect; any other value
	 * lets the user dismiss the prompt.
	 */
	private int type=0;
	private String downloadurl;
	private int vncode=0;
	
	public QgCheckVersionDialog(Activity ctx) {
		downloadurl = "";
		vncode = 0;
		this.context = ctx;
	}

	private void close() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * The silent flag is true on the dismiss paths, which download only on Wi-Fi, and false from
	 * the right button.
	 */
	private void downApk(boolean slient){
		Intent intent = new Intent(context, TyeOutterService.class);//服务
    	intent.putExtra("url",downloadurl);//apk 下载地址
		intent.putExtra("name", TycApplication.appLabel);
		intent.putExtra("isSlient", slient);
    	intent.putExtra("packageName", TycApplication.appPackageName);//应用包名
    	intent.putExtra("vncode", vncode);
    	context.startService(intent);
	}
	
	private void init() {
		dialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
				R.style.wm_check_dialog)).create();
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own layout when first shown and the later setContentView overrides it.
		dialog.show();
		dialog.setCancelable(false);//禁止返回键取消
		dialog.setCanceledOnTouchOutside(false);//禁止点击外部关闭

		contentView = context.getLayoutInflater().inflate(
				R.layout.check_version_dialog, null);

		Window dlgwin = dialog.getWindow();
		WindowManager.LayoutParams lp = dlgwin.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		// Changing lp alone does not resize the window; passing it to the window callback applies
		// the full-width setting.
		dlgwin.getCallback().onWindowAttributesChanged(lp);
		 
		dlgwin.setContentView(contentView);

		title_view = (TextView) contentView.findViewWithTag("title");
		content_title_view = (TextView) contentView.findViewWithTag("content_title");
		content_title_view.setVisibility(View.GONE);
		content_view = (TextView) contentView.findViewWithTag("content");

		View btns_dialog = contentView.findViewById(R.id.btns_dialog);
		TextView btn_left = (TextView) btns_dialog.findViewWithTag("btn_left");
		TextView btn_right = (TextView) btns_dialog
				.findViewWithTag("btn_right");
		// If an apk already exists in the shared cache under the name MarketUtil derives from the
		// url, the hidden content title is revealed and the caller's right button text is
		// overwritten.
		File cache=new File(UtilTools.getShareCacheDir(Constant.DIR_APK));
		String tydApkName=MarketUtil.getTydApkName(downloadurl);
		File apk=new File(cache,tydApkName);
		if (apk.exists() && apk.isFile()) {
			content_title_view.setVisibility(View.VISIBLE);
			rightBtnName="免流量安装";
		}
		title_view.setText(title);
		content_view.setText(content);
		btn_left.setText(leftBtnName);
		btn_right.setText(rightBtnName);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog1, int keyCode,
					KeyEvent event) {
				// Reacting only to ACTION_UP handles each press once. Returning true consumes
				// every key, so for type 1 back is swallowed entirely.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					if(type!=1){
						close();
						// The version code and the current time are saved together so a later
						// check can tell when this version was last put off.
						UserUtil.saveVersionRemind(context, vncode, System.currentTimeMillis());
						if (NetworkUtils.getNetWorkType(context)==NetworkUtils.NETWORK_WIFI) {//静默下载
							downApk(true);
						}
					}
				}
				return true;
			}

		});
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
				if(type==1){
					ExitAppUtils.getInstance().exit(0);
				}else{
					UserUtil.saveVersionRemind(context, vncode, System.currentTimeMillis());
					if (NetworkUtils.getNetWorkType(context)==NetworkUtils.NETWORK_WIFI) {//静默下载
						downApk(true);
					}
				}
			}
		});
		
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downApk(false);
				close();
			}
		});

	}


	public void show(final int itype,final String ttitle, final String tcontent,final String tleftBtnName,final String trightBtnName,final String turl,final int tvncode) {
		type=itype;
		title = ttitle;
		content = tcontent;
		leftBtnName = tleftBtnName;
		rightBtnName = trightBtnName;
		downloadurl = turl;
		vncode = tvncode;
		// init() has already shown the dialog. Each call builds a fresh Dialog, and the field
		// keeps only the newest one.
		init();
		dialog.show();
	}
}
