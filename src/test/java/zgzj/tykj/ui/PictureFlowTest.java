/*
 * Robolectric tests of the picture flows the page starts: choosing from the album, shooting with
 * the camera, cropping, making thumbnails and uploading. A fake picture store answers the album's
 * scan with real JPEG files, so the album, grid, crop and camera screens work on real images. Each
 * test walks the chain of screens by building each started intent as an activity, then handing
 * results back in reverse order with handBack. Results are checked on the callbacks the home page
 * receives and on the files the test backend got.
 */
package zgzj.tykj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.AdapterView;

import backend.Request;

import cbc.ali.entity.UploadFile;
import cbc.ali.util.Constant;
import cbc.ali.util.UtilTools;

import club.zaltenor.gbdate.AppTestBase;
import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import cn.elveza.frame.TyBaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PictureFlowTest extends AppTestBase {
	@Rule
	public TemporaryFolder dcim = new TemporaryFolder();

	@Before
	public void mountStorage() {
		// Picture and cache folders live on external storage, which each test sees as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider keeps the folders it resolved for the process; each test has new ones.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/** The device's picture store, answering the album's scan with one row per picture, all in one folder. */
	public static class PictureStore extends ContentProvider {
		/**
		 * Empty until a test sets it, so the scan then returns a cursor with no rows.
		 */
		File[] pictures = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The columns are the MediaStore image columns the album reads; every row has
			// bucket_id 7, which puts every picture in one folder.
			MatrixCursor rows = new MatrixCursor(new String[] {"_data", "bucket_id", "_display_name"});
			for (File picture : pictures) {
				rows.addRow(new Object[] {picture.getPath(), "7", picture.getName()});
			}
			return rows;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static void album(File... pictures) {
		// A new provider is registered under the media store authority for each call, and its
		// pictures are set on that instance afterwards.
		Robolectric.setupContentProvider(PictureStore.class, MediaStore.AUTHORITY).pictures = pictures;
	}

	private static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** A real JPEG: blue with a red band down its left sixth, so a crop that keeps the centre shows no red. */
	private static File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		// The band is width / 6 columns wide and the full height; for a 300 by 200 picture that is
		// 50 columns, or 10000 pixels, with a stride of 50.
		int[] red = new int[width / 6 * height];
		Arrays.fill(red, Color.RED);
		bitmap.setPixels(red, 0, width / 6, 0, 0, width / 6, height);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Where the camera writes its shot and MainActivity reads it back. */
	private static File shot() {
		return new File(UtilTools.getShareCacheDir(Constant.DIR_CAMERA), TycApplication.avatarFileName);
	}

	/** Builds the screen the parent started for a result, checking which it is and the request code. */
	private static <T extends Activity> T open(Activity parent, Class<T> type, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		// Both the class and the request code are checked, since several screens reuse the album
		// classes under different codes.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		// The screen is built from the very intent the parent started, so handBack can later match
		// the result to that request.
		T screen = Robolectric.buildActivity(type, started.intent).setup().get();
		settle(100);
		return screen;
	}

	/** Taps the album's first folder, once the scan has listed it, and opens its pictures. */
	private static JhPictureActivity openFolder(JhAlbumActivity album, int requestCode) {
		AdapterView<?> folders = album.findViewById(R.id.listview_album);
		// The album scans in the background; this waits up to 40 rounds for the folder list to
		// show a row before tapping the first one.
		for (int i = 0; i < 40 && folders.getChildCount() == 0; i++) {
			settle(50);
		}
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		return open(album, JhPictureActivity.class, requestCode);
	}

	private static void tapCell(JhPictureActivity grid, int position, int id) {
		((AdapterView<?>) grid.findViewById(R.id.photoGird)).getChildAt(position).findViewById(id).performClick();
	}

	/** The camera a screen started, told to write where MainActivity reads the shot back. */
	private static Intent camera(Activity parent, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(requestCode, started.requestCode);
		// The camera must be told to write to the FileProvider URI of shot(), under the package
		// name followed by .fileprovider.
		assertEquals(FileProvider.getUriForFile(parent, parent.getPackageName() + ".fileprovider", shot()),
				started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The intent is returned so the test can deliver the camera's result for that exact
		// request.
		return started.intent;
	}

	/** Hands a screen's result to the screen that started it, as Android does once it finishes. */
	private static void handBack(Activity child, Activity parent) {
		// The child finishes on its own after its work; this waits up to 40 rounds and fails if it
		// never does.
		for (int i = 0; i < 40 && !child.isFinishing(); i++) {
			settle(50);
		}
		assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
		// receiveResult looks up the request by the child's intent, which works because open built
		// the child from the intent the parent started.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The argument of the page's last callback of that name, waiting up to 5 s for one. */
	private static String callback(TyBaseFragment page, String name) {
		// Scripts are searched newest first, so a later callback of the same name wins. The
		// returned text is everything between the comma and the closing parenthesis: for
		// syncPageContent('callback.uploadPic','') it is ''.
		String head = "syncPageContent('" + name + "',";
		for (int i = 0; i < 50; i++) {
			List<String> scripts = scripts(page);
			for (int s = scripts.size() - 1; s >= 0; s--) {
				if (scripts.get(s).startsWith(head)) {
					return scripts.get(s).substring(head.length(), scripts.get(s).length() - 1);
				}
			}
			settle(50);
		}
		throw new AssertionError("the page got no " + name);
	}

	@Test
	public void anAlbumPictureIsCroppedAndUploadedAndThePageGetsTheAnswer() throws Exception {
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		album(picture(dcim.newFile("a.jpg"), 300, 200));
		MainActivity main = launchMain(1);
		// Request code 101 is used for both the album and the folder's grid; the crop screen uses
		// 103.
		main.getH5Delegate().selectFromAlbum(backend.baseUrl() + "upload/album", 1, true, 0);

		JhAlbumActivity album = open(main, JhAlbumActivity.class, 101);
		JhPictureActivity grid = openFolder(album, 101);
		tapCell(grid, 0, R.id.photoView);
		TyeClipPicActivity crop = open(grid, TyeClipPicActivity.class, 103);
		crop.findViewById(R.id.clip_ok).performClick();
		// Results go back in reverse order of opening: crop to grid, grid to album, album to main.
		handBack(crop, grid);
		handBack(grid, album);
		handBack(album, main);

		JSONObject answer = new JSONObject(callback(main.homeFragment, "callback.uploadPic"));
		assertTrue(answer.getBoolean("status"));
		List<Request> uploads = backend.received("upload/album");
		assertEquals(1, uploads.size());
		assertEquals(1, uploads.get(0).files.size());
		// The name in the page's answer must match the one file the backend received in the single
		// upload.
		assertEquals(uploads.get(0).files.get(0), answer.getJSONArray("files").getJSONObject(0).getString("name"));
	}

	@Test
	public void choosingSeveralPicturesGivesThePageTheirPathsUpToTheLimit() throws Exception {
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		album(picture(dcim.newFile("a.jpg"), 40, 30), picture(dcim.newFile("b.jpg"), 40, 30), picture(dcim.newFile("c.jpg"), 40, 30));
		MainActivity main = launchMain(1);
		// A limit of 2 with three pictures in the album: the third tap must not be counted.
		bridge(main.homeFragment).chooseFromAlbum(backend.baseUrl() + "upload/paths", 2);

		JhAlbumActivity album = open(main, JhAlbumActivity.class, 201);
		JhPictureActivity grid = openFolder(album, 201);
		tapCell(grid, 0, R.id.photo_checkbox);
		tapCell(grid, 1, R.id.photo_checkbox);
		tapCell(grid, 2, R.id.photo_checkbox);
		// With several pictures to choose, the grid is finished explicitly rather than by a single
		// tap.
		grid.doMyFinish(null);
		handBack(grid, album);
		handBack(album, main);

		JSONArray items = new JSONObject(callback(main.homeFragment, "callback.selectPic")).getJSONArray("items");
		assertEquals("a third pick is over the limit of two", 2, items.length());
		assertTrue(new File(items.getJSONObject(0).getString("filePath")).isFile());
		assertTrue(new File(items.getJSONObject(1).getString("filePath")).isFile());
		assertTrue("path-only mode uploads nothing", backend.received("upload/paths").isEmpty());
	}

	@Test
	public void theAlbumsCameraShotIsCroppedAndUploaded() throws Exception {
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		MainActivity main = launchMain(1);
		main.getH5Delegate().selectFromAlbum(backend.baseUrl() + "upload/camera", 1, true, 0);
		JhAlbumActivity album = open(main, JhAlbumActivity.class, 101);

		// The album's own camera button starts a capture under request code 102.
		album.toCapture(null);
		Intent camera = camera(album, 102);
		// The camera writes its shot to the output URI rather than returning data, so the file is
		// made here before the result is delivered with no intent.
		picture(shot(), 300, 200);
		shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
		// The album passes the shot on by finishing with 102 as its result code, and the main
		// screen then opens the crop screen on the shot's path.
		assertEquals("the shot is handed on under the camera's request code", 102, shadowOf(album).getResultCode());
		handBack(album, main);

		TyeClipPicActivity crop = open(main, TyeClipPicActivity.class, 103);
		assertEquals(shot().getPath(), crop.getIntent().getStringExtra("photoTempPath"));
		crop.findViewById(R.id.clip_ok).performClick();
		handBack(crop, main);
		assertTrue(new JSONObject(callback(main.homeFragment, "callback.uploadPic")).getBoolean("status"));
		assertEquals(1, backend.received("upload/camera").size());
	}

	@Test
	public void thePagesCameraGivesItAThumbnailOfTheShot() throws Exception {
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		MainActivity main = launchMain(1);
		bridge(main.homeFragment).chooseFromCamera(backend.baseUrl() + "upload/shot");

		Intent camera = camera(main, 203);
		picture(shot(), 120, 90);
		// A camera started by the page goes back to the main screen directly, under request code
		// 203.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

		JSONObject item = new JSONObject(callback(main.homeFragment, "callback.selectPic")).getJSONArray("items").getJSONObject(0);
		assertNotEquals("a thumbnail, not the shot", shot().getPath(), item.getString("filePath"));
		assertTrue(new File(item.getString("filePath")).isFile());
		// The shot is 120 pixels wide, and the thumbnail reports that width.
		assertEquals(120, item.getInt("width"));
		assertTrue(backend.received("upload/shot").isEmpty());
	}

	@Test
	public void theCropKeepsTheCentreSquareAndNoPictureEndsWithoutResult() throws Exception {
		File wide = picture(dcim.newFile("wide.jpg"), 300, 200);
		TyeClipPicActivity crop = Robolectric.buildActivity(TyeClipPicActivity.class,
				new Intent().putExtra("photoTempPath", wide.getPath())).setup().get();
		// A 300 by 200 picture crops to the centre 200 square, starting 50 columns in; the red
		// band covers columns 0 to 49, so the crop's column 2 comes from column 52, just past the
		// band.
		crop.findViewById(R.id.clip_ok).performClick();

		assertEquals(2, shadowOf(crop).getResultCode());
		UploadFile file = UploadFile.parseJsonStr(shadowOf(crop).getResultIntent().getStringExtra("uploadFile"));
		Bitmap square = BitmapFactory.decodeFile(file.getFilePath());
		assertEquals(200, square.getWidth());
		assertEquals(200, square.getHeight());
		// The delta of 40 on the red channel allows for JPEG blurring at the band's edge.
		assertEquals("no red band: the centre is kept", 0, Color.red(square.getPixel(2, 100)), 40);

		// Without a photoTempPath the crop screen finishes at once, cancelled and with no result
		// intent.
		TyeClipPicActivity none = Robolectric.buildActivity(TyeClipPicActivity.class, new Intent()).setup().get();
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
		assertNull(shadowOf(none).getResultIntent());
	}

	@Test
	public void thePageUploadsAFileAndGetsTheAnswerWithItsId() throws Exception {
		MainActivity main = launchMain(1);
		// Only files in the picture cache are uploaded, so the test pictures are made there.
		File cache = new File(UtilTools.getCacheDir(Constant.DIR_PIC_CACHE));
		File photo = picture(new File(cache, "p.jpg"), 40, 30);
		bridge(main.homeFragment).uploadPic(new JSONObject().put("uploadUrl", backend.baseUrl() + "upload/pic")
				.put("filePath", photo.getPath()).put("fileId", "f1").toString());

		JSONObject answer = new JSONObject(callback(main.homeFragment, "callback.uploadPic"));
		assertTrue(answer.getBoolean("status"));
		assertEquals("p.jpg", answer.getJSONArray("files").getJSONObject(0).getString("name"));
		assertEquals("f1", answer.getString("fileId"));
		assertFalse("deleted after a good answer", photo.exists());

		File kept = picture(new File(cache, "q.jpg"), 40, 30);
		// Earlier callbacks are cleared so the next one read is the answer to this upload, not the
		// f1 answer.
		scripts(main.homeFragment).clear();
		bridge(main.homeFragment).uploadPic(new JSONObject().put("uploadUrl", backend.baseUrl() + "no/upload")
				.put("filePath", kept.getPath()).put("fileId", "f2").toString());
		assertEquals("a 404 answer", "''", callback(main.homeFragment, "callback.uploadPic"));
		assertTrue("kept when the answer is no JSON", kept.exists());

		File other = picture(dcim.newFile("r.jpg"), 40, 30);
		int sent = backend.received("upload/pic").size();
		bridge(main.homeFragment).uploadPic(new JSONObject().put("uploadUrl", backend.baseUrl() + "upload/pic")
				.put("filePath", other.getPath()).put("fileId", "f3").toString());
		// A file outside the picture cache gets no callback to wait for, so a fixed wait is used
		// before counting requests.
		settle(300);
		assertEquals("only files in the picture cache are sent", sent, backend.received("upload/pic").size());
		assertTrue(other.exists());
	}
}
