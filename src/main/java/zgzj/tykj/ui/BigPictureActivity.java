/*
 * Shows one image at full screen width and closes on a tap. The image comes from the file path in
 * the "src_pic" extra. onCreate reads the image bounds first to pick a subsample factor, then
 * decodes the file. It then asks readPicDegree for the EXIF rotation and builds one Matrix that
 * rotates the image and scales it to the screen width. A missing path or a file that won't decode
 * shows the pictures_no placeholder instead.
 */
package zgzj.tykj.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import java.io.IOException;

public class BigPictureActivity extends BaseActivity {

	private Bitmap bitmap;

	/**
	 * Maps the EXIF orientation tag to a clockwise angle: ROTATE_90, ROTATE_180 and ROTATE_270
	 * give 90, 180 and 270. Every other tag value, a missing tag (read as NORMAL) and an
	 * unreadable file give 0.
	 */
	public static int readPicDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wm_detail_photo);
        
        fullScreenMyPage(true, true);
        
        Intent intent = getIntent();
        String photoTempPath = intent.getStringExtra("src_pic");
        ImageView img = (ImageView) findViewById(R.id.big_pic);
        if (photoTempPath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call fills only outWidth and outHeight and
            // allocates no pixels, so bitmap is null here.
            bitmap = BitmapFactory.decodeFile(photoTempPath, options);
            float width = TycApplication.screenWidth;       
            // Source width over TycApplication.screenWidth, truncated, e.g. 4000 / 1080 = 3.7 gives
            // inSampleSize 3. Anything below 1 is clamped to 1. The decoder rounds the sample size
            // down to a power of two, so 3 acts as 2.
            float scale = options.outWidth/width;
            if (scale < 1) {
            	scale = 1;
            }
            options.inSampleSize = (int)scale;
            // This is cleared before the second decode, or that call would again return no pixels.
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(photoTempPath, options);
            
            // A file that is gone or doesn't decode shows the placeholder, as no path does.
            if (bitmap == null) {
            	img.setImageResource(R.drawable.pictures_no);
            } else {
                Matrix matrix = new Matrix();
                int degree = readPicDegree(photoTempPath);
                matrix.postRotate(degree);
           
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
            
                // Divides by the side that lies across the screen after rotation: a 2000x1500
                // decode turned 90 degrees scales by 1080 / 1500 = 0.72. A zero or negative result
                // falls back to no scaling.
                float fiexScale = width / (degree == 90 || degree == 270 ? bitmapHeight : bitmapWidth);
                if (fiexScale <= 0) {
                	fiexScale = 1;
                }
                matrix.postScale(fiexScale, fiexScale);
                // The rotation is applied first and the scale second, in the order of postRotate
                // and postScale; true filters the pixels while scaling.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
                img.setImageBitmap(bitmap);
            }
        } else {
        	img.setImageResource(R.drawable.pictures_no);
        }
        // Tapping closes the page whether it shows the picture or the placeholder.
        img.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}
        });
    }	
}
