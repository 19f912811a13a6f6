/*
 * Checks the utility rules the app depends on: whole-day counting and the update reminder built on
 * it, the market channel pattern, network type codes, and that failed requests and downloads give
 * an empty answer and leave no file. It also checks that a multipart upload reaches the backend
 * intact and that page urls carry the common query. Through AppTestBase each test runs against a
 * local backend server, with static app state reset.
 */
package cbc.ali.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import backend.Request;

import club.zaltenor.gbdate.AppTestBase;
import club.zaltenor.gbdate.TycApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UtilRulesTest extends AppTestBase {
	/**
	 * One hour in milliseconds, 3,600,000.
	 */
	private static final long HOUR = 60L * 60 * 1000;

	@Test
	public void daysBetweenCountsWholeDaysAndDrivesTheUpdateReminder() {
		// Days are whole and truncated: 47 hours is 1 day and 48 hours is 2. The next line shows
		// the order of the two times does not matter.
		assertEquals(1, StringUtil.daysBetween(47 * HOUR, 0));
		assertEquals(1, StringUtil.daysBetween(0, 47 * HOUR));
		assertEquals(2, StringUtil.daysBetween(48 * HOUR, 0));

		Application app = RuntimeEnvironment.getApplication();
		// A reminder for version 100 saved 50 hours ago is 2 whole days old. With the last
		// argument 3 it is not yet due; with 2 it is due. A higher version, 101, is due at once.
		UserUtil.saveVersionRemind(app, 100, System.currentTimeMillis() - 50 * HOUR);
		assertFalse("two days after a reminder of the same version", UserUtil.isUpdateNewVersion(app, 100, 3));
		assertTrue(UserUtil.isUpdateNewVersion(app, 100, 2));
		assertTrue("a newer version reminds at once", UserUtil.isUpdateNewVersion(app, 101, 3));
	}

	@Test
	public void onlySevenDigitChannels1000To1020Ending001AreMarketChannels() {
		// Accepted: seven digits, a prefix in 1000–1020 and the suffix 001. Rejected in turn:
		// prefix 1021, suffix 002, and eight digits.
		assertTrue(UserUtil.isMarketChannel("1005001"));
		assertFalse(UserUtil.isMarketChannel("1021001"));
		assertFalse(UserUtil.isMarketChannel("1005002"));
		assertFalse(UserUtil.isMarketChannel("10050010"));
	}

	@Test
	public void networkTypeIsNoneWifiOrTheMobileGeneration() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Expected codes: no active network 0, Wi-Fi 4, an EDGE mobile connection 1, an LTE mobile
		// connection 3.
		assertEquals(0, NetworkUtils.getNetWorkType(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(4, NetworkUtils.getNetWorkType(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, NetworkUtils.getNetWorkType(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertEquals(3, NetworkUtils.getNetWorkType(app));
	}

	@Test
	public void requestsThatFailAnswerEmpty() throws Exception {
		int closedPort;
		// Binding port 0 gets a free port; closing the socket right away leaves nothing listening
		// there, so connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals("", SocketHttpRequester.get("http://localhost:" + closedPort + "/iploc/checkWelcome"));
		assertEquals("", SocketHttpRequester.post("http://localhost:" + closedPort + "/pvuv/check_device.do",
				Collections.<String, Object>singletonMap("devuid", 0)));
		// A 404 from the running backend also comes back as an empty string, not as the error
		// page's body.
		assertEquals("not found is empty too", "", SocketHttpRequester.get(backend.baseUrl() + "no/such/path"));
	}

	@Test
	public void aDownloadCutOffOrNotKeptGivesNoPath() throws Exception {
		try (final ServerSocket server = new ServerSocket(0)) {
			// Serves one connection: it reads the request, then sends a chunked 200 with a single
			// 0x400 = 1024-byte chunk and no closing zero-length chunk, so the body never
			// completes.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try (Socket peer = server.accept()) {
						peer.getInputStream().read(new byte[4096]);
						// The first chunk of a body, then the connection drops.
						peer.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
								+ "400\r\n").getBytes());
						peer.getOutputStream().write(new byte[1024]);
						peer.getOutputStream().write("\r\n".getBytes());
						peer.getOutputStream().flush();
						// Keeps the socket open briefly so the client reads the partial chunk
						// before the connection drops.
						Thread.sleep(300);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			String url = "http://localhost:" + server.getLocalPort() + "/face.png";
			assertEquals("", HttpUtil.download(url));
			// The download cache name is MD5 of the url plus ".jpg"; after the cut-off no file may
			// stand there.
			assertFalse(new File(UtilTools.getCacheDir(Constant.DIR_DOWNLOAD), MD5.getMD5(url) + ".jpg").exists());
		}

		String url = backend.baseUrl() + "files/avatar.png";
		File cached = new File(UtilTools.getCacheDir(Constant.DIR_DOWNLOAD), MD5.getMD5(url) + ".jpg");
		// A directory with a child now occupies the cache name, so the file cannot be written
		// there; the download must still answer "" rather than a path.
		assertTrue(new File(cached, "in-use").mkdirs());
		assertEquals("the cache name can't be taken", "", HttpUtil.download(url));
	}

	@Test
	public void theMultipartBodyCarriesFieldsAndFilesAsTheBackendReadsThem() throws Exception {
		File picture = File.createTempFile("pic", ".jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(new byte[] { (byte) 0xff, (byte) 0xd8, 13, 10, 45, 45, 0, 1, 2 });
		}
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("note", "头像");
		// One text field and one file under "img[]" as image/jpeg. The backend's answer reports
		// the received file size, which must equal the local byte count, and it records the field
		// value and file name.
		String answer = SocketHttpRequester.post(backend.baseUrl() + "upload/rules", fields,
				Arrays.asList(new FormFile(picture, "img[]", "image/jpeg")));

		JSONObject json = new JSONObject(answer);
		assertTrue(json.getBoolean("status"));
		assertEquals(picture.length(), json.getJSONArray("files").getJSONObject(0).getLong("size"));
		List<Request> received = backend.received("upload/rules");
		assertEquals("头像", received.get(0).form.get("note"));
		assertEquals(Arrays.asList(picture.getName()), received.get(0).files);
	}

	@Test
	public void pageUrlsCarryTheCommonQuerySoCallersCanAppend() {
		// With channel 1001001, the common query follows "?" in the order vncode, channel, pkg,
		// with devuid later on. When the path already has a query, as in "box=2", it is appended
		// with "&".
		TycApplication.channel = "1001001";
		String url = ServerResoure.getUrl("home/index.htm");
		assertTrue(url, url.startsWith(backend.baseUrl() + "home/index.htm?vncode=" + TycApplication.versionCode + "&channel=1001001&pkg="));
		assertTrue(url, url.contains("&devuid=" + TycApplication.devUid));
		assertTrue(ServerResoure.getUrl("home/message.htm?box=2").startsWith(backend.baseUrl() + "home/message.htm?box=2&vncode="));
	}
}
