/*
 * Lets the user pick a photo folder. A background thread scans MediaStore for JPEG and PNG images
 * and groups their paths by parent folder into mGruopMap, with folder names in mDirPaths. It then
 * signals mHandler, which turns the groups into ImageBean rows for the list. Tapping a row opens
 * JhPictureActivity with that folder's paths and with the imgNum and requestCode from the caller;
 * a camera button starts a capture instead. Any result except a cancel is passed up with upMode
 * added. isLoading and isPageClose are shared with the scan thread, so scans don't overlap and a
 * closed page stops the scan.
 */
package zgzj.tykj.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cbc.ali.img.GroupAdapter;
import cbc.ali.img.ImageBean;
import cbc.ali.util.MyUrlHelper;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JhAlbumActivity extends BaseActivity {
	private ListView listView;
	/**
	 * Maps a folder's absolute path to that folder's image paths, newest first. The scan thread
	 * fills it, and the main thread reads it after SCAN_OK.
	 */
	private HashMap<String, List<String>> mGruopMap = new HashMap<String, List<String>>();
	private List<ImageBean> list = new ArrayList<ImageBean>();
    /**
     * Maps a folder's absolute path to the folder's own name. It uses the same keys as mGruopMap,
     * so subGroupOfImage can label each group.
     */
    private Map<String, String> mDirPaths = new HashMap<String, String>();
    private GroupAdapter adapter;
    private static final int SCAN_OK = 1;
    private boolean isLoading;
    private boolean isPageClose;
    
    /**
     * Created on the main thread, so SCAN_OK sent from the scan thread is handled where the list
     * view may be touched.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SCAN_OK) {
				// 关闭进度条
				closeProgressBar();
				// 为View绑定数据
				list = subGroupOfImage(mGruopMap);
		        adapter = new GroupAdapter(JhAlbumActivity.this, list);
				listView.setAdapter(adapter);
			}
		}
	};
	
	String selImgIds = "";
	private String imgName = "";
	private int imgNum = 1;
	/**
	 * Passed through from the caller: 101 makes a camera capture use request 102, and any other
	 * value uses 202.
	 */
	private int requestCode = 101;
	private int upMode = 0;

    private void getImages() {
    	// Drops a call while a scan is running or after the page has closed.
    	if (isPageClose || isLoading) {
    		return;
    	}
    	isLoading = true;
    	if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
    	// 显示进度条
		showProgressBar("正在加载...");

		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = JhAlbumActivity.this.getContentResolver();

				Cursor cursor = null;
				if (mContentResolver != null) {
					try {
						// Sorting by BUCKET_ID first keeps each folder's rows together, which the
						// grouping below relies on. DATE_MODIFIED DESC puts the newest image first
						// in each group.
						cursor = mContentResolver.query(mImageUri, null,
								MediaStore.Images.Media.MIME_TYPE + "=? or "
										+ MediaStore.Images.Media.MIME_TYPE
										+ "=?", new String[] { "image/jpeg",
										"image/png" }, MediaStore.Images.Media.BUCKET_ID + " DESC," +MediaStore.Images.Media.DATE_MODIFIED+" DESC");
						if (cursor != null) {
							List<String> data = new ArrayList<String>();
							String mFolderDirId = "";
							String mFolderPath = "";
							while (cursor.moveToNext() && !isPageClose) {
								try {
									String path = cursor.getString(cursor
											.getColumnIndex(MediaStore.Images.Media.DATA));
									String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
									String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
									if (bucketId != null && path != null) {
										// A new bucket id starts a new group: the previous group
										// is stored under its folder path and a fresh list begins.
										// Only the first row of a bucket is checked for existence.
										// If that file is gone, the row is skipped and the next
										// row of the same bucket tries again.
										if (!bucketId.equals(mFolderDirId)) {
											File imageFile = new File(path);
											if (imageFile.exists()) {
												File parentFile = imageFile.getParentFile();
					                            if (parentFile != null) {
													// mFolderDirId briefly holds the folder path so it
													// can key mDirPaths. At the end of the block it is
													// set to the bucket id for the next comparison.
													mFolderDirId = parentFile.getAbsolutePath();
													String folderName = parentFile.getName();
													mDirPaths.put(mFolderDirId, folderName);
													if (data
															.size() > 0) {
														mGruopMap.put(
																mFolderPath,
																data);
													}
													mFolderPath = mFolderDirId;
													data = new ArrayList<String>();
													mFolderDirId = bucketId;
												}
											} else {
												continue;
											}
										}
										// A row with no display name throws here and is caught
										// below, which skips only that row. A path must pass both
										// this extension check and the MIME filter of the query.
										String lowercaseFileName = fileName.toLowerCase();
										if (lowercaseFileName.endsWith(".jpg") || lowercaseFileName.endsWith(".png") || lowercaseFileName.endsWith(".gif")) {
											data.add(path);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// The last group has no following bucket to flush it, so it is stored
							// after the loop.
							if (data.size() > 0) {
								mGruopMap.put(mFolderPath,
										data);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				// 更新UI
				isLoading = false;
				// isLoading is cleared first; a page closed during the scan skips the UI message.
				if (isPageClose) {
					return;
				}
				mHandler.sendEmptyMessage(SCAN_OK);
			}
		}).start();
	}
    
    private void initViews() {
    	View mTopBar = findViewById(R.id.top_album);
        // Sizes scale with TycApplication.screenWidth against a 375 base, e.g. 1080 * 55 / 375 = 158
        // for the bar. statusBarHeight is added on top as padding.
        mTopBar.setPadding(0, TycApplication.statusBarHeight, 0, 0);
        TextView txtMyTitle = (TextView)mTopBar.findViewById(R.id.second_title);
        
        ImageView imgMyBack = (ImageView)findViewById(R.id.back_white);
        int topHeight = TycApplication.screenWidth*55/375;
    	ViewGroup.LayoutParams params = mTopBar.getLayoutParams();
    	params.height = TycApplication.statusBarHeight+topHeight;
    	mTopBar.setLayoutParams(params);
    	int templeOffset = TycApplication.screenWidth * 15 / 375;
    	ViewGroup vgBack = (ViewGroup)imgMyBack.getParent();
    	ViewGroup.LayoutParams templeParams = vgBack.getLayoutParams();
    	// The back area is the bar height plus the 15/375 offset, e.g. 158 + 43 = 201 at 1080. The
    	// icon is 28 px wide, with that offset as its left margin.
    	templeParams.width = topHeight+templeOffset;
    	vgBack.setLayoutParams(templeParams);
    	LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams)imgMyBack.getLayoutParams();
    	imgParams.width = TycApplication.screenWidth*10/375;
    	imgParams.leftMargin = templeOffset;
    	imgMyBack.setLayoutParams(imgParams);
    	txtMyTitle.setMaxWidth(TycApplication.screenWidth/2);
    	// The title text size and top padding are 18/375 of the width, 51 px at 1080, and the
    	// title is at most half the screen wide.
    	txtMyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TycApplication.screenWidth*18/375);
    	txtMyTitle.setPadding(0, TycApplication.screenWidth*18/375, 0, 0);
    }
    
    private void openCameraFunc() {
		checkPermissionGranted(cameraRequestCode, new PermissionListener() {
			@Override
			public void onSucceed() {
				try {
					// A capture started from a 101 album comes back as 102, otherwise as 202;
					// onActivityResult keeps these codes when it passes the result up.
					int captureRequestCode = JhAlbumActivity.this.requestCode == 101 ? 102 : 202;
            		MyUrlHelper.showImgFromCapture(JhAlbumActivity.this, captureRequestCode, imgName);
        		} catch (Exception e) {
        			// Any failure while starting the camera shows a toast and leaves the album
        			// open.
        			MyUrlHelper.ToastMessage(JhAlbumActivity.this.getApplicationContext(), "相机无法调用");
        		}
			}
			
			@Override
			public void onFiled() {
				
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.wm_album);

		fullScreenMyPage(false, true);
		
		initViews();
		listView = (ListView) findViewById(R.id.listview_album);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// list stays empty and no adapter is set until the scan finishes, so positions
				// come only from the built rows.
				String dir = list.get(position).getFolderPath();
				List<String> data = mGruopMap.get(dir);
				Intent intent = new Intent(JhAlbumActivity.this, JhPictureActivity.class);
				intent.putExtra("dir", dir);
				// The cast holds because the scan stores every group as an ArrayList.
				intent.putStringArrayListExtra("data", (ArrayList<String>) data);
				intent.putExtra("imgNum", imgNum);
				intent.putExtra("requestCode", requestCode);
				startActivityForResult(intent, requestCode);
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			// imgName names the capture file; a missing or empty extra falls back to
			// TycApplication.avatarFileName.
			imgName = intent.getStringExtra("imgName");
			if (TextUtils.isEmpty(imgName)) {
				imgName = TycApplication.avatarFileName;
			}
			imgNum = intent.getIntExtra("imgNum", 1);
			requestCode = intent.getIntExtra("requestCode", 101);
			upMode = intent.getIntExtra("upMode", 0);
		}
		
		// The scan waits for storage permission; a refusal shows a warning and leaves the list
		// empty.
		checkPermissionGranted(storageRequestCode, new PermissionListener() {
			@Override
			public void onSucceed() {
				getImages();
			}
			
			@Override
			public void onFiled() {
				showWarningInfo("暂无访问权限", 0);
			}
		});
		
	}

    public void toCapture(View view) {
		openCameraFunc();
	}
    
	public void doMyBack(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int childRequestCode, int resultCode, Intent data) {
		// A cancel keeps the album open. Any other code is passed on with
		// upMode added, and the album closes; a camera shot (102 or 202) is passed on under its
		// request code, which is what MainActivity routes it by.
		if (resultCode != RESULT_CANCELED) {
			if (data == null) {
				// A child that returns no Intent still gets one, so upMode can travel back.
				data = new Intent();
			}
			data.putExtra("upMode", upMode);
			setResult(childRequestCode == 102 || childRequestCode == 202 ? childRequestCode : resultCode, data);
			finish();
		}
	}
    
	/**
	 * 组装分组界面列表的数据源，因为我们扫描手机的时候将图片信息放在HashMap中
	 * 所以需要遍历HashMap将数据组装成List
	 */
	private List<ImageBean> subGroupOfImage(HashMap<String, List<String>> mGruopMap){
        if(mGruopMap.size() == 0){
            return new ArrayList<ImageBean>();
        }
        List<ImageBean> list = new ArrayList<ImageBean>();

        // Rows come out in HashMap order, not in the query's sort. Each non-empty group becomes
        // one bean whose cover image is its first path, the newest image.
        Iterator<Map.Entry<String, List<String>>> it = mGruopMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, List<String>> entry = it.next();
            ImageBean mImageBean = new ImageBean();
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (value.size() > 0) {
            	mImageBean.setFolderPath(key);
                mImageBean.setFolderName(mDirPaths.get(key));

                mImageBean.setImageCounts(value.size());
                mImageBean.setTopImagePath(value.get(0));//获取该组的第一张图片

                list.add(mImageBean);
            }
        }
        // The name map is released once its names have been copied into the beans.
        mDirPaths = null;
		return list;
   }

    @Override
    public void finish() {
    	if (adapter != null) {
    		adapter.clearImageLoadCache();
    	}
		super.finish();
		// Set after super.finish so the scan loop stops and no SCAN_OK is sent. The progress bar
		// is closed in case a scan was still showing it.
		isPageClose = true;
		closeProgressBar();
    }
}
