/*
 * Shows one folder's images in a grid and returns the user's choice to the album page. The paths,
 * the selection limit imgNum and requestCode come from the starting Intent. With an imgNum of 1, a
 * tap on an image opens TyeClipPicActivity and the finish button is hidden; otherwise a tap opens
 * BigPictureActivity and choosePic toggles indices in mSelectList. The finish button runs
 * doMyCheck, which builds thumbnails on a worker thread and posts back through mHandler to
 * doMyReturn. doMyReturn sets the result under requestCode and closes the page.
 */
package zgzj.tykj.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cbc.ali.entity.UploadFile;
import cbc.ali.img.ChildAdapter;
import cbc.ali.util.Constant;
import cbc.ali.util.PictureUtil;
import cbc.ali.util.UtilTools;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import cn.elveza.view.SquareLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JhPictureActivity extends BaseActivity {

	GridView mGridView;
	private ChildAdapter adapter;
	private int imgNum = 1;
	private int requestCode = 101;
	/**
	 * Grid positions of the chosen images in the order they were picked, each at most once and
	 * never more than imgNum in all.
	 */
	private List<Integer> mSelectList = new ArrayList<Integer>();
	private List<String> list;
	private String mDir;
	/**
	 * Keeps doMyCheck from starting a second submission while one is in progress.
	 */
	private boolean isFinished;
	/**
	 * Handles no messages of its own; it only posts the worker's result back to the main thread it
	 * was created on.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
		}
	};
	
	private void initViews() {
		View mTopBar = findViewById(R.id.top_photo);
        mTopBar.setPadding(0, TycApplication.statusBarHeight, 0, 0);
        TextView txtMyTitle = (TextView)mTopBar.findViewById(R.id.second_title);
        TextView txtMyFinish = (TextView)mTopBar.findViewById(R.id.btn_right);
        
        ImageView imgMyBack = (ImageView)findViewById(R.id.back_white);
        // The bar is 48/375 of screenWidth, e.g. 1080 gives 138, plus statusBarHeight as top padding.
        int topHeight = TycApplication.screenWidth*48/375;
    	ViewGroup.LayoutParams params = mTopBar.getLayoutParams();
    	params.height = TycApplication.statusBarHeight+topHeight;
    	mTopBar.setLayoutParams(params);
    	int templeOffset = TycApplication.screenWidth * 15 / 375;
    	ViewGroup vgBack = (ViewGroup)imgMyBack.getParent();
    	ViewGroup.LayoutParams templeParams = vgBack.getLayoutParams();
    	templeParams.width = topHeight+templeOffset;
    	vgBack.setLayoutParams(templeParams);
    	LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams)imgMyBack.getLayoutParams();
    	imgParams.width = TycApplication.screenWidth*10/375;
    	imgParams.leftMargin = templeOffset;
    	imgMyBack.setLayoutParams(imgParams);
    	txtMyTitle.setMaxWidth(TycApplication.screenWidth/2);
    	txtMyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TycApplication.screenWidth*18/375);
    	txtMyTitle.setPadding(0, TycApplication.screenWidth*18/375, 0, 0);
    	// The finish button is at least the bar height wide and at most a third of the screen,
    	// e.g. 138 to 360 px at 1080. It has 43 px of padding on each side and 16/375 text.
    	txtMyFinish.setMinWidth(topHeight);
    	txtMyFinish.setMaxWidth(TycApplication.screenWidth/3);
    	txtMyFinish.setPadding(templeOffset, 0, templeOffset, 0);
    	txtMyFinish.setTextSize(TypedValue.COMPLEX_UNIT_PX, TycApplication.screenWidth*16/375);
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();

        setContentView(R.layout.wm_list_photos);
        
        fullScreenMyPage(false, true);
        
        initViews();
        
        mGridView = (GridView) findViewById(R.id.photoGird);
        mDir = intent.getStringExtra("dir");

        // The indices in mSelectList refer to positions in this list.
        list = intent.getStringArrayListExtra("data");
        imgNum = intent.getIntExtra("imgNum", 1);
        requestCode = intent.getIntExtra("requestCode", 101);
        adapter = new ChildAdapter(this, list, mSelectList,imgNum);
        mGridView.setAdapter(adapter);
        
        View btnFinish = findViewById(R.id.btn_right);
        if (btnFinish != null) {
        	// Hidden when imgNum is at most 1, where a tap leads to cropping instead of selection.
        	btnFinish.setVisibility(imgNum <= 1 ? View.GONE : View.VISIBLE);
        }
    }

    public void showBigPic(View view) {
    	// The holder is read from the tag of the tapped view's SquareLayout parent; without a tag
    	// the tap does nothing.
    	ChildAdapter.ViewHolder holder = (ChildAdapter.ViewHolder) ((SquareLayout)view.getParent()).getTag();
    	if (holder != null) {
	    	int position = holder.position;
        	Intent intent;
        	if (imgNum > 1) {
        		intent  = new Intent(this, BigPictureActivity.class);
        		intent.putExtra("src_pic", list.get(position));
        		startActivityForResult(intent, requestCode);
        	} else {
        		File file = new File(UtilTools.getCacheDir(Constant.DIR_PIC_CACHE));
        		if (!file.exists()) {
        			file.mkdirs();
        		}
	        	intent  = new Intent(this, TyeClipPicActivity.class);
	            intent.putExtra("photoTempPath", list.get(position));
	            // Cropping uses its own request code, 103, while the preview uses requestCode.
	            startActivityForResult(intent, 103);
        	}
    	}
    }
    
    public void choosePic(View view) {
    	ChildAdapter.ViewHolder vh = (ChildAdapter.ViewHolder) ((SquareLayout)view.getParent()).getTag();
    	if (vh == null) {
    		return;
    	}
    	int position = vh.position;
    	boolean isSelected = false;
    	for (Integer id : mSelectList) {
    		if (id == position) {
    			isSelected = true;
    			break;
    		}
    	}
    	isSelected = !isSelected;
    	if (isSelected) {
    		// With imgNum 3 and three images chosen, a fourth pick shows the warning and leaves
    		// the checkbox unchanged.
    		if (mSelectList.size() >= imgNum) {
    			showWarningInfo("你最多只能选择"+imgNum+"张图片", 0);
    			return;
    		}
    		mSelectList.add(position);
    	} else {
    		for (int i = 0; i < mSelectList.size(); i++) {
        		if (mSelectList.get(i) == position) {
        			// remove(int) removes by index, not by value. A position is added only when
        			// absent, so at most one entry matches.
        			mSelectList.remove(i);
        		}
        	}
    	}
    	vh.mCheckBox.setImageResource(isSelected ? R.drawable.photo_sel : R.drawable.photo_unsel);
    }
    
    private synchronized void doMyCheck(final String filePath){
    	if (isFinished) {
    		return;
    	}
    	isFinished = true;
    	// Under 101 a file path is required, and under 102 at least one selection; other codes go
    	// on.
    	if ((requestCode == 101 && TextUtils.isEmpty(filePath)) || (requestCode == 102 && mSelectList.size() == 0)) {
    		Toast.makeText(this, "请选择要上传的图片", Toast.LENGTH_SHORT).show();
    		// allow another attempt after the selection is corrected
    		isFinished = false;
    		return;
    	}
    	showProgressBar("图片处理中");
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				final Intent data = new Intent();
				// A null path means a multi-pick: each selected position becomes a thumbnail and
				// failed ones are dropped. The JSON array, possibly empty, goes under uploadFiles.
				if (TextUtils.isEmpty(filePath)) {
					JSONArray array = new JSONArray();
		        	if (mSelectList.size() > 0) {
		        		for (int i = 0; i < mSelectList.size(); i++) {
		        			UploadFile file = PictureUtil.getThumImgPath(list.get(mSelectList.get(i)));
		        			if (file != null) {
		        				array.put(file.toJson());
		        			}
		        		}
		        	}
	        		data.putExtra("uploadFiles", array.toString());
				} else {
					UploadFile file = PictureUtil.getThumImgPath(filePath);
					// A single path is returned as a one-item uploadFiles array under 201 and as a
					// plain filePath extra otherwise. A failed thumbnail leaves filePath out.
					if (requestCode == 201) {
	        			JSONArray array = new JSONArray();
	        			if (file != null) {
		        			array.put(file.toJson());
		        		}
	        			data.putExtra("uploadFiles", array.toString());
	        		} else {
	        			if (file != null) {
	        				data.putExtra("filePath", file.getFilePath());
	        			}
	        		}
				}
				// Back on the main thread, the progress bar closes before the result is set.
				mHandler.post(new Runnable() {	
					@Override
					public void run() {
						closeProgressBar();
						doMyReturn(data);
					}
				});
			}    		
    	}).start();
    }    
    
    private void doMyReturn(Intent data){
    	if (data != null) {
    		// The result code is requestCode itself, and the album page passes on any code but a
    		// cancel.
    		setResult(requestCode,data);
	        finish();
    	}
    }
    
	public void doMyBack(View view) {
		finish();
	}

	public void doMyFinish(View view) {
		doMyCheck(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only result code 2 from the preview or crop page is passed up; any other result keeps
	    // the grid open.
	    if (resultCode == 2) {
	    	setResult(resultCode, data == null ? new Intent() : data);
	        finish();
	    }
	}
	
	@Override
    public void finish() {
    	// adapter is set in onCreate, so this depends on onCreate having run first.
    	adapter.clearCache();
        super.finish();
    }
    
}
