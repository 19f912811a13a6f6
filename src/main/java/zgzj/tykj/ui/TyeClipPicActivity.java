package zgzj.tykj.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cbc.ali.entity.UploadFile;
import cbc.ali.util.Constant;
import cbc.ali.util.PictureUtil;

import club.zaltenor.gbdate.R;

import org.json.JSONArray;

/**
 * Crops the centre square of the picture at photoTempPath. On confirm the square is saved in the
 * picture cache and the screen finishes with result code 2, the file under "uploadFile" (read by
 * MainActivity for requests 101 and 103) and in a one-item array under "uploadFiles" (request 201).
 */
public class TyeClipPicActivity extends BaseActivity {
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_pic_activity);
		bitmap = PictureUtil.decodeSampled(getIntent().getStringExtra("photoTempPath"), PictureUtil.THUMB_MAX_SIDE);
		if (bitmap == null) {
			Toast.makeText(this, "图片无法读取", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((ImageView) findViewById(R.id.clip_image)).setImageBitmap(bitmap);
	}

	public void doMyBack(View view) {
		finish();
	}

	public void doMyFinish(View view) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		UploadFile file = PictureUtil.saveMyBitmap(square, 90, Constant.DIR_PIC_CACHE);
		if (file == null) {
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra("uploadFile", file.toJson().toString());
		data.putExtra("uploadFiles", new JSONArray().put(file.toJson()).toString());
		setResult(2, data);
		finish();
	}
}
