/*
 * Moves text between the system clipboard and the page. copyToClipboard writes plain text, and
 * checkCommand reads the first clip item and passes it to the front screen's page function through
 * ExitAppUtils.
 */
package cbc.ali.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import club.zaltenor.gbdate.TycApplication;

public class CommandUtil {
	public static void copyToClipboard(String content) {
		ClipboardManager cm = (ClipboardManager) TycApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", content));
	}

	/**
	 * Hands text found on the clipboard to the page as checkCommand.
	 */
	public static void checkCommand() {
		ClipboardManager cm = (ClipboardManager) TycApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		// A clip whose first item holds no text, such as a URI-only item, sends nothing.
		if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
			return;
		}
		String text = clip.getItemAt(0).getText().toString();
		// isEmpty trims, so whitespace-only text is not sent either.
		if (!StringUtil.isEmpty(text)) {
			ExitAppUtils.getInstance().callPageFunc("checkCommand", text, false);
		}
	}
}
