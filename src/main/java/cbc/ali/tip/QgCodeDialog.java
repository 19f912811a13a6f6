/*
 * Shows a full-screen, cancelable dialog holding a QR code that encodes a given string. show()
 * stores the string, and init() builds the dialog and renders the code into a square sized from
 * the screen width. The back key or a tap anywhere on the layout closes it.
 */
package cbc.ali.tip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cbc.ali.util.QRCodeUtil;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

public class QgCodeDialog {

	private Dialog dialog = null;
	private Activity context;
	private View contentView;
	private ImageView codeImg;
	private String content="";
	
	public QgCodeDialog(Activity ctx) {
		this.context = ctx;
	}

	private void close() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	private void init() {
		dialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
				R.style.wm_check_dialog)).create();
		dialog.show();
		dialog.setCancelable(true);//允许返回键取消
		dialog.setCanceledOnTouchOutside(true);//允许点击外部关闭

		contentView = context.getLayoutInflater().inflate(
				R.layout.show_code_dialog, null);

		Window dlgwin = dialog.getWindow();
		// The window must be full size so that the inflated layout, and its click listener, cover
		// the whole screen.
		dlgwin.setLayout(WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.FILL_PARENT);
		dlgwin.setContentView(contentView);

		View view=contentView.findViewById(R.id.pop_content);
		// Both the container and the bitmap are squares 80% of the screen width: a 1080 px screen
		// gives 864 px.
		int diam=(int)(TycApplication.screenWidth*0.8);
		ViewGroup.LayoutParams pa=view.getLayoutParams();
		pa.width=diam;
		pa.height=diam;
		view.setLayoutParams(pa);
		codeImg = (ImageView) contentView.findViewById(R.id.code_img);
		
		Bitmap qrcode=QRCodeUtil.createQRCodeBitmap(content, diam, diam);
		// If the bitmap comes back null, the image view is left empty but the dialog still shows.
		if (qrcode!=null) {
			codeImg.setImageBitmap(qrcode);
		}
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog1, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					close();
				}
				// Every key is consumed here, so back dismisses through close() rather than
				// through the dialog's own cancel handling.
				return true;
			}
		});

		// A tap anywhere on the inflated layout, including the code itself, closes the dialog.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
	}
	public void show(String content) {
		this.content=content;
		init();
		dialog.show();
	}
}
