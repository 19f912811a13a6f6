/*
 * Shows a confirm dialog with up to three buttons described by a UsDialog and reports the user's
 * choice to an OnCompleteListener along with the caller's tag. show() stores the UsDialog and tag
 * and calls init(). init() creates and shows the dialog, swaps in the wm_pop_confirm layout,
 * scales sizes from the screen width against a 375 baseline and wires each control. Left reports
 * -1, right 1, third 3, and both the back key and the pop_cancel area report 2. Each path closes
 * the dialog before notifying the listener.
 */
package cbc.ali.tip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cbc.ali.entity.UsDialog;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

public class QgConfirmDialog {

	/**
	 * May be null; every callback site checks it first.
	 */
	private OnCompleteListener completeListener;

	private Dialog dialog = null;
	private int type = 0;

	private boolean closeAfterClick = true;
	private View contentView;
	private String tag;
	private int selectIndex;
	
	private Context context;
	private LinearLayout btns_dialog,btn_close;
	private TextView btn_left, btn_right,btn_third,titleView,content_view;
	private UsDialog ud;
	
	public QgConfirmDialog(Context ctx, OnCompleteListener completeListener) {
		this.context = ctx;
		this.completeListener = completeListener;
	}

	/**
	 * Public, but it needs show() to have run first, since the dialog field is only assigned in
	 * init().
	 */
	public void close() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private int dp2px(int dp){
		// Multiplying before dividing keeps integer precision: 10 dp at densityDpi 480 gives
		// 10*480/160 = 30 px.
		return dp*TycApplication.densityDpi/DisplayMetrics.DENSITY_DEFAULT;
	}
	
	private void init() {
		initConfirmDialog();
		
		if(dialog==null){
			return ;
		}
		Window win = dialog.getWindow();
		win.setContentView(contentView);			

		int screenWidth=TycApplication.screenWidth;
		// Every size scales linearly from a 375-wide baseline. On a 750 px screen: hei 40, lmagin
		// 46, contfont 32, btnfont 34, topfont 38, btnHei 90.
		int hei=20*screenWidth/375;
		int lmagin=23*screenWidth/375;
		int contfont=16*screenWidth/375;
		int btnfont=17*screenWidth/375;
		int topfont=19*screenWidth/375;
		int btnHei=45*screenWidth/375;
		
		LinearLayout pop_content = (LinearLayout)contentView.findViewById(R.id.pop_content);
		RelativeLayout.LayoutParams pa=(RelativeLayout.LayoutParams) pop_content.getLayoutParams();
		// On a 750 px screen the card is (int)(750*0.85334) = 640 px wide.
		int pw= (int) (TycApplication.screenWidth*0.85334);
		pa.width=pw;
		pop_content.setPadding(0, 0, 0, hei);
		pop_content.setLayoutParams(pa);
		titleView=(TextView) contentView.findViewWithTag("title");
		content_view=(TextView) contentView.findViewWithTag("content");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, topfont);
		content_view.setPadding(hei, 0, hei, hei);
		content_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, contfont);
		// This replaces the padding set two lines above, so the content ends with lmagin on each
		// side and no bottom padding.
		content_view.setPadding(lmagin, 0, lmagin, 0);
		
				
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog1, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					close();
					if (completeListener != null) {
						// Back is reported with index 2, the same as the close area, so the
						// listener cannot tell them apart.
						completeListener.onComplete(tag,2);
					}
				}
				return true;
			}
		});
		titleView.setText(ud.getTitle());
		
		// A color string that fails to parse is caught and logged, and the text keeps its layout
		// color.
		if(!TextUtils.isEmpty(ud.getContentColor())){//内容字体颜色
			try {
				content_view.setTextColor(Color.parseColor(ud.getContentColor()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		content_view.setText(ud.getContent());

		
		final String btnLeft=ud.getBtnLeft();
		final String btnRight=ud.getBtnRight();
		final String btnThird =ud.getBtnThird();
		String leftColor=ud.getLeftColor();
		String rightColor=ud.getRightColor();
		String thirdColor=ud.getThirdColor();
		
		
		btns_dialog= (LinearLayout) contentView.findViewById(R.id.btns_dialog);
		LinearLayout.LayoutParams pa1=(LinearLayout.LayoutParams) btns_dialog.getLayoutParams();
		pa1.height=btnHei;
		pa1.topMargin=lmagin;
		btns_dialog.setLayoutParams(pa1);
		btns_dialog.setPadding(hei, 0, hei, 0);
		btn_third = (TextView) contentView.findViewWithTag("btn_third");

		if(btns_dialog!=null){
			btn_left = (TextView) btns_dialog.findViewWithTag("btn_left");
			btn_right = (TextView) btns_dialog.findViewWithTag("btn_right");
		}
		
		if(btn_left!=null){
			btn_left.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnfont);
			// An empty or null label hides the button, though the click listener is still
			// attached.
			if(!TextUtils.isEmpty(btnLeft)){
				if(!TextUtils.isEmpty(leftColor)){
					btn_left.setTextColor(Color.parseColor(leftColor));
				}
				btn_left.setText(btnLeft);
				btn_left.setVisibility(View.VISIBLE);
			}else{
				btn_left.setVisibility(View.GONE);
			}
			btn_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
					if (completeListener != null) {
						completeListener.onComplete(tag,-1);
					}
				}
			});
		}
		if(btn_right!=null){
			btn_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnfont);
			if(!TextUtils.isEmpty(btnRight)){
				if(!TextUtils.isEmpty(rightColor)){
					btn_right.setTextColor(Color.parseColor(rightColor));
				}
				btn_right.setText(btnRight);
				btn_right.setVisibility(View.VISIBLE);
			}else{
				btn_right.setVisibility(View.GONE);
			}

			btn_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
					if (completeListener != null) {
						completeListener.onComplete(tag,1);
					}
				}
			});
		}
		if(btn_third!=null){
			if(!TextUtils.isEmpty(btnThird)){
				if(!TextUtils.isEmpty(thirdColor)){
					btn_third.setTextColor(Color.parseColor(thirdColor));
				}
				btn_third.setText(btnThird);
				btn_third.setVisibility(View.VISIBLE);
			}else{
				btn_third.setVisibility(View.GONE);
			}

			btn_third.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
					if (completeListener != null) {
						completeListener.onComplete(tag,3);
					}
				}
			});
		}
		// The button row is made visible even when all three buttons end up hidden.
		if(btns_dialog!=null){
			btns_dialog.setVisibility(View.VISIBLE);
		}
		
		// The pop_cancel area is optional in the layout; when present, it closes the dialog and
		// reports 2.
		btn_close = (LinearLayout) contentView.findViewById(R.id.pop_cancel);
		if(btn_close!=null){
			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
					if(completeListener!=null){
						completeListener.onComplete(tag,2);
					}
				}
			});
		}

		
	}

	private void initConfirmDialog() {
		dialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
				R.style.wm_check_dialog)).create();
		dialog.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.wm_pop_confirm, null);
	}

	/**
	 * A null UsDialog is ignored without showing anything or calling the listener. The tag is
	 * passed back untouched in every callback.
	 */
	public void show(final String tag, UsDialog ud) {
		if (ud == null) {
			return;
		}
		this.ud = ud;
		this.tag = tag;
	
		init();
	}

	/**
	 * keyIndex is -1 for left, 1 for right, 3 for third, and 2 for back or the close area.
	 */
	public interface OnCompleteListener {
		void onComplete(String tag,int keyIndex);
	}

}
