/*
 * Shows a full-width, non-cancelable loading dialog with a message, sized from the screen width,
 * and can let the back key close it. startLoading dismisses any dialog still showing, records the
 * tag and force flag, and builds a fresh dialog; endLoading dismisses it. When not forced,
 * releasing back calls OnCloseListener with the tag and -1 before dismissing.
 */
package cbc.ali.tip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

public class MainProgressDialog {
	private Dialog dialog=null;
	private Context context;
	private View contentView;
	private boolean isForce;
	private String tag;
	private TextView textView;
	private OnCloseListener onCloseListener;




	public MainProgressDialog(Context context,OnCloseListener listener) {
		this.context=context;
		this.onCloseListener=listener;
	}
	private void init(String text) {
		initConfirmDialog();
		if(dialog==null){
			return;
		}

		Window dialogWindow = dialog.getWindow();
		dialogWindow.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// initConfirmDialog has already shown the dialog, so this layout replaces the one the
		// AlertDialog installs when shown.
		dialogWindow.setContentView(contentView);


		View dialogMainView=contentView.findViewById(R.id.myProgressView);

		ViewGroup.LayoutParams mainViewParams = dialogMainView.getLayoutParams();
		// Integer math with multiplication first, e.g. screenWidth 1080 gives 1080*108/360 = 324.
		// The bar below gets 1080*30/360 = 90.
		mainViewParams.height=mainViewParams.width=(TycApplication.screenWidth*108/360);
		dialogMainView.setLayoutParams(mainViewParams);

        ProgressBar progressBar=(ProgressBar) contentView.findViewById(R.id.myProgressBar);
		ViewGroup.LayoutParams layoutParamsP = progressBar.getLayoutParams();
		layoutParamsP.height=layoutParamsP.width=(TycApplication.screenWidth*30/360);
		progressBar.setLayoutParams(layoutParamsP);





		// The message view is found by the tag "text"; if the layout lacks it the message is
		// simply not shown.
		textView = (TextView) contentView.findViewWithTag("text");

		if (textView != null) {
		textView.setText(text);
		}

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {

					// Acts on key release only, so one press reports one close; every key is
					// consumed, so back never cancels the dialog by default.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if(!isForce){
							if(onCloseListener!=null){
								onCloseListener.onClose(tag,-1);
							}
							endLoading();
						}
					}
				}

				return true;
			}
		});

	}

	private void initConfirmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.progress_bar));
		dialog=builder.create();
		dialog.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.ymb_progressbar, null);
	}
	public void endLoading(){
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
	}
	public void startLoading(String title){
		// Uses an empty tag and no force, so the back key can close this dialog.
		startLoading("",title,false);
	}
	public void startLoading(String tag,String title,boolean isForce){
		// Every call builds a new dialog, so the one still showing is dismissed first rather than
		// left on screen.
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		this.tag=tag;
		this.isForce=isForce;
		init(title);
	}
	public boolean isForce() {
		return isForce;
	}
	public void setForce(boolean isForce) {
		this.isForce = isForce;
	}
	public interface OnCloseListener{
		public void onClose(String flag,int index);
	}
}
