package cbc.ali.tip;

import android.app.Activity;
import android.app.Dialog;

/**
 * A plain dialog with the given theme; cancelable tells whether back and outside touches close it.
 */
public class MyAlertDialog extends Dialog {
	public MyAlertDialog(Activity context, int theme, boolean cancelable) {
		super(context, theme);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelable);
	}
}
