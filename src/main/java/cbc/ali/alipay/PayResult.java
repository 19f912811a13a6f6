/*
 * Reads the three known keys from the map that the Alipay SDK's payV2 returns. Each field stays
 * null when the map is null or lacks that key, and other keys are ignored.
 */
package cbc.ali.alipay;

import android.text.TextUtils;

import java.util.Map;

/**
 * The answer of PayTask.payV2: resultStatus ("9000" means paid), result and memo.
 */
public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) {
			return;
		}
		// TextUtils.equals also copes with a null key, which then matches none of the three names.
		for (Map.Entry<String, String> entry : rawResult.entrySet()) {
			if (TextUtils.equals(entry.getKey(), "resultStatus")) {
				resultStatus = entry.getValue();
			} else if (TextUtils.equals(entry.getKey(), "result")) {
				result = entry.getValue();
			} else if (TextUtils.equals(entry.getKey(), "memo")) {
				memo = entry.getValue();
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
