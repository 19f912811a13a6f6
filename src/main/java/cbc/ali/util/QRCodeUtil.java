package cbc.ali.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QRCodeUtil {
	/**
	 * A black-on-white QR code of the content; null for empty content or a size below 1.
	 */
	public static Bitmap createQRCodeBitmap(String content, int width, int height) {
		if (StringUtil.isEmpty(content) || width <= 0 || height <= 0) {
			return null;
		}
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Draws the poster items on a copy of the picture. Each item is an object
	 * {"type": "text" or "qrcode", "content": .., "x": .., "y": .., "size": .., "color": "#rrggbb"}:
	 * text is drawn with its baseline at (x, y) in a font of size px, a QR code as a square of
	 * size px with its top left at (x, y). Null when there is no picture.
	 */
	public static Bitmap getPicture(Bitmap picture, JSONArray modelParam) {
		if (picture == null) {
			return null;
		}
		Bitmap poster = picture.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(poster);
		for (int i = 0; modelParam != null && i < modelParam.length(); i++) {
			JSONObject item = modelParam.optJSONObject(i);
			if (item == null) {
				continue;
			}
			int x = item.optInt("x");
			int y = item.optInt("y");
			int size = item.optInt("size");
			String content = item.optString("content");
			if ("qrcode".equals(item.optString("type"))) {
				Bitmap code = createQRCodeBitmap(content, size, size);
				if (code != null) {
					canvas.drawBitmap(code, x, y, null);
				}
			} else if ("text".equals(item.optString("type"))) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(size);
				try {
					paint.setColor(Color.parseColor(item.optString("color", "#000000")));
				} catch (Exception e) {
					paint.setColor(Color.BLACK);
				}
				canvas.drawText(content, x, y, paint);
			}
		}
		return poster;
	}
}
