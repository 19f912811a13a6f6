/*
 * Shows a custom toast built from the ymb_warning layout, placed in the center with its image, or
 * near the bottom with the image hidden; the type passed to the constructor picks one once.
 * setWarningInfo sets the text, picks the duration and shows the toast. For the bottom kind it
 * also raises a flag that a Timer clears two seconds later. Callers read that flag through
 * isShow() and can stop the timer with cancelExitAppTimer.
 */
package cbc.ali.tip;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cbc.ali.util.StringUtil;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import java.util.Timer;
import java.util.TimerTask;

public class TyTipWarning extends Toast {
	private int type = 0;//0中间，1底部
	private Context context;
	private View contentView;
	private TextView textView;
	
	
	private Timer exitTimer = null;
	private boolean isShow = false;
	
	public TyTipWarning(Context context,int type) {
		super(context);
		this.context = context;
		this.type = type;
		init();
	}
	
	private void init(){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.ymb_warning, null);
		
		// Views are found by tag, not id. If no view carries the tag "text", textView stays null
		// and setWarningInfo never shows anything.
		textView = (TextView) contentView.findViewWithTag("text");
		
		if(type==0){
			setGravity(Gravity.CENTER,0,0);
		}else{
			View imgView = contentView.findViewWithTag("img");
			imgView.setVisibility(View.GONE);
			// With densityDpi 480, dp2px(72) gives 480*72/160 = 216 px.
			setGravity(Gravity.BOTTOM,0,dp2px(72));
		}
		
		setDuration(Toast.LENGTH_SHORT);
		setView(contentView);
	}
	
	/**
	 * dp to px
	 * @param dp
	 * @return
	 */
	private int dp2px(int dp){
		// Integer math truncates. With densityDpi 320 and dp 5, this gives 10.
		return TycApplication.densityDpi*dp/DisplayMetrics.DENSITY_DEFAULT;
	}
	
	
	/**
	 * 设置错误信息
	 * @param info
	 */
	public void setWarningInfo(String info,int duration){
		if(textView!=null && !StringUtil.isEmpty(info)){
			// Only 1 selects the long duration; 0 or any other value falls back to short.
			if(duration ==1){
				setDuration(Toast.LENGTH_LONG);
			}else{
				setDuration(Toast.LENGTH_SHORT);
			}
			
			textView.setText(info);
			show();
			
			if(type==1){
				isShow = true;
				createExitAppTimer();
			}
		}
	}
	
	
	/**
	 * 创建退出app的定时器
	 */
	private void createExitAppTimer(){
		try {
			// A running timer is cancelled first, so showing again within two seconds starts a
			// fresh two-second window instead of letting the older task clear the flag early.
			if(exitTimer!=null){
				exitTimer.cancel();
				exitTimer.purge();
				exitTimer = null;
			}

			exitTimer = new Timer();
			TimerTask backTask = new TimerTask(){
				@Override
				public void run() {
					isShow = false;
					try {
						exitTimer.cancel();
						exitTimer.purge();
						exitTimer = null;
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
	        exitTimer.schedule(backTask,2000);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
	/**
	 * Stops the pending clear without touching isShow, so a flag that is already set is not
	 * lowered here.
	 */
	public void cancelExitAppTimer(){
      	try {
      		if(exitTimer!=null){
      			exitTimer.cancel();
      			exitTimer.purge();
      			exitTimer = null;
      		}
      	} catch (Exception e) {
      		e.printStackTrace();
      	}
    }
	
	public boolean isShow(){
		return isShow;
	}
}
