/*
 * Checks the bridges between the web pages and the third-party SDKs: page login and logout with
 * the IM sign-in, WeChat login, pay and mini-program share, QQ share, Alipay and its certify link,
 * one-key phone login, and IM letters with their notifications. Each test calls the page bridge
 * through bridge(...) or page(...), waits with settle, then reads back the JavaScript the app
 * evaluated, which in these tests has the form syncPageContent(name, payload). Other apps are
 * faked by installing package records in Robolectric's package manager, and WeChat also carries
 * the signature its SDK checks. The @Before step signs out of the app and of IM.
 */
package zgzj.tykj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import backend.Request;

import cbc.ali.util.ExitAppUtils;
import cbc.ali.util.FormFile;
import cbc.ali.util.MessageUtil;
import cbc.ali.util.SocketHttpRequester;
import cbc.ali.util.UserUtil;

import club.zaltenor.gbdate.AppTestBase;
import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;
import club.zaltenor.gbdate.wxapi.WXEntryActivity;
import club.zaltenor.gbdate.wxapi.WXPayEntryActivity;


import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ThirdPartyTest extends AppTestBase {
	/**
	 * The part of SIGN before the comma, 10001, is what the tests expect back as loginUserId and
	 * as the uid sent after a one-key login.
	 */
	private static final String SIGN = "10001,a1b2c3d4e5f6";

	/** As in a fresh process: nobody signed in, to the app or to IM. */
	@Before
	public void nobodySignedIn() {
		TycApplication.clearLoginUser();
		TIMManager.getInstance().logout(null);
	}

	/**
	 * Installing the record is what makes the app's checks for an installed WeChat or QQ find it.
	 */
	private static void install(PackageInfo app) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
	}

	/**
	 * A bare record whose metaData is empty: installWeChat fills it, while the QQ record stays
	 * empty.
	 */
	private static PackageInfo app(String packageName) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		app.applicationInfo.metaData = new Bundle();
		return app;
	}

	/** WeChat signed and declared as the WeChat SDK checks it before it sends a request. */
	private static void installWeChat() throws Exception {
		// The expected signature is read by reflection from the SDK's private field, so the fake
		// WeChat passes the check without the test holding the value.
		Field known = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		known.setAccessible(true);
		PackageInfo weChat = app("com.tencent.mm");
		weChat.signatures = new Signature[] { new Signature((String) known.get(null)) };
		weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				"com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
		install(weChat);
	}

	private String loginJson() {
		// The nickname here is what the letter test expects as the notification title, and the
		// avatar URL points at the backend.
		return "{\"prvSign\":\"" + SIGN + "\",\"imUserId\":\"im10001\",\"imUserSig\":\"sig-10001\","
				+ "\"nickName\":\"小张\",\"avatar\":\"" + backend.baseUrl() + "files/avatar.png\"}";
	}

	/** WeChat answers a login request with success and the given auth code. */
	private static void weChatAuthorizes(String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = code;
		// onResp is called directly on a freshly created WXEntryActivity, the way WeChat's answer
		// would arrive; settle then lets the result reach the page.
		Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
		settle(100);
	}

	/**
	 * The app's toast uses a custom view, so the text is read from its child tagged text; if no
	 * toast was shown, this fails on null.
	 */
	private static String warning() {
		Toast toast = ShadowToast.getLatestToast();
		return ((TextView) toast.getView().findViewWithTag("text")).getText().toString();
	}

	/**
	 * Returns every notification posted so far; after each letter, the tests read the first entry.
	 */
	private static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void pageLoginKeepsTheUserAndSignsInToImAndLogoutClearsBoth() {
		MainActivity main = launchMain(1);
		// The login JSON is split into parts: prvSign is kept whole, loginUserId is its part
		// before the comma, and the IM id and sig are stored joined by a comma, for example
		// im10001,sig-10001.
		bridge(main.homeFragment).login(loginJson());
		settle(300);
		assertEquals(SIGN, TycApplication.prvSign);
		assertEquals("10001", TycApplication.loginUserId);
		assertEquals("im10001,sig-10001", UserUtil.getImUserInfo(main));
		assertEquals("im10001", TIMManager.getInstance().getLoginUser());
		// After clearing memory, reloading with initUserInfo brings the sign back, so it is stored
		// beyond the static field.
		TycApplication.clearLoginUser();
		UserUtil.initUserInfo(main);
		assertEquals("the next start restores the sign", SIGN, TycApplication.prvSign);

		// Logout resets every value to an empty string, not null, and also signs out of IM.
		bridge(main.homeFragment).logout();
		settle(100);
		assertEquals("", TycApplication.prvSign);
		assertEquals("", TycApplication.loginUserId);
		assertEquals("", UserUtil.getImUserInfo(main));
		assertEquals("", TIMManager.getInstance().getLoginUser());
	}

	@Test
	public void weChatLoginAnswersOnlyTheScreenThatAsked() throws Exception {
		installWeChat();
		MainActivity main = launchMain(1);
		MainActivity other = launchMain(1);
		bridge(main.homeFragment).wxLogin("");
		Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
		// The state of the auth request is the asking activity's toString, which is how the answer
		// is routed back to that one screen.
		assertEquals("the request carries the asking screen's flag", main.toString(),
				toWeChat.getStringExtra("_wxapi_sendauth_req_state"));

		weChatAuthorizes("AUTH-CODE-1");
		// The page sees errCode 1 on success and 0 when WeChat is missing, not the SDK's own
		// ERR_OK value.
		assertEquals("syncPageContent('wxLoginResult','{\"errCode\":1,\"code\":\"AUTH-CODE-1\"}')", lastJs(main.homeFragment));
		// The second MainActivity asked for nothing, so none of its scripts may carry a WeChat
		// login result.
		for (String script : scripts(other.homeFragment)) {
			assertFalse(script, script.contains("wxLoginResult"));
		}
	}

	@Test
	public void weChatPayKeepsTheBarUntilItsAnswerAndOnlySuccessReachesThePage() throws Exception {
		installWeChat();
		MainActivity main = launchMain(1);
		String order = "{\"appid\":\"wx0000000000000001\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx2014\","
				+ "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1412000000\",\"sign\":\"S1\"}";
		bridge(main.homeFragment).wxPay(order);
		// The progress bar goes up when the order is sent and stays up until WXPayEntryActivity
		// reports back.
		assertTrue(main.isProgressBarVisible);

		PayResp paid = new PayResp();
		paid.errCode = BaseResp.ErrCode.ERR_OK;
		Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(paid);
		settle(100);
		assertFalse(main.isProgressBarVisible);
		// A successful payment is reported to the page with result 0.
		assertEquals("syncPageContent('wxPayResult','{\"result\":0}')", lastJs(main.homeFragment));

		bridge(main.homeFragment).wxPay(order);
		// Scripts are counted before the cancel, so the check below proves that none were added.
		int told = scripts(main.homeFragment).size();
		PayResp cancelled = new PayResp();
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(cancelled);
		settle(100);
		assertFalse(main.isProgressBarVisible);
		assertEquals("a failed payment only closes the bar", told, scripts(main.homeFragment).size());
	}

	@Test
	public void weChatLoginWithoutWeChatTellsThePageAndWarns() {
		MainActivity main = launchMain(1);
		bridge(main.homeFragment).wxLogin("");
		// Without WeChat, the page gets errCode 0 at once and a warning toast is shown.
		assertEquals("syncPageContent('wxLoginResult','{\"errCode\":0}')", lastJs(main.homeFragment));
		assertEquals("请检查是否安装微信", warning());
	}

	@Test
	public void aWeChatMiniProgramShareGoesOutWithAPhotoSizedCover() throws Exception {
		installWeChat();
		MainActivity main = launchMain(1);
		// A photo-sized cover: gradients with some grain, as a camera gives.
		Bitmap photo = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
		// Seed 7 makes the same image on every run, and the per-pixel noise keeps the JPEG from
		// compressing to a small file.
		Random grain = new Random(7);
		int[] row = new int[2000];
		for (int y = 0; y < 1500; y++) {
			for (int x = 0; x < 2000; x++) {
				int g = grain.nextInt(32);
				row[x] = Color.rgb(x / 8 + g, y / 6 + g, 128 + g);
			}
			photo.setPixels(row, 0, 2000, 0, y, 2000, 1);
		}
		File cover = File.createTempFile("cover", ".jpg");
		try (FileOutputStream out = new FileOutputStream(cover)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The cover is uploaded to the backend first, so the share fetches it by URL as a page
		// would.
		String coverUrl = new JSONObject(SocketHttpRequester.post(backend.baseUrl() + "upload/cover", null,
				Arrays.asList(new FormFile(cover, "img[]", "image/jpeg")))).getJSONArray("files").getJSONObject(0).getString("url");

		// In this test, type 6 asks for a mini-program share with userName, path and bigImg as the
		// cover.
		bridge(main.homeFragment).wxShare("{\"type\":6,\"title\":\"小程序\",\"url\":\"" + backend.baseUrl()
				+ "home/index.htm\",\"userName\":\"gh_1\",\"path\":\"pages/index\",\"bigImg\":\"" + coverUrl + "\"}");
		// Leaves 1500 ms for the cover to be fetched and turned into a thumbnail before WeChat is
		// started.
		settle(1500);
		Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
		assertEquals("pages/index", toWeChat.getStringExtra("_wxminiprogram_path"));
		// Any non-empty thumbnail passes; its exact size is not checked.
		assertTrue(toWeChat.getByteArrayExtra("_wxobject_thumbdata").length > 0);
	}

	@Test
	public void qqShareResultReachesThePageAsAShareResult() {
		// QQ needs no signature, only its package installed.
		install(app("com.tencent.mobileqq"));
		MainActivity main = launchMain(1);
		String share = "{\"type\":1,\"title\":\"邀请\",\"description\":\"来试试\",\"url\":\"" + backend.baseUrl() + "home/index.htm\"}";
		bridge(main.homeFragment).qqShare(share);
		settle(300);
		// QQ is started for a result, so receiveResult below delivers the answer through
		// onActivityResult.
		Intent toQq = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.tencent.mobileqq", toQq.getPackage());

		shadowOf(main).receiveResult(toQq, Activity.RESULT_OK, new Intent());
		settle(100);
		// The QQ outcome goes to the page under the wxShareResult name, with errCode 1 for
		// RESULT_OK and an empty code.
		assertTrue(scripts(main.homeFragment).contains("syncPageContent('wxShareResult','{\"errCode\":1,\"code\":\"\"}')"));

		bridge(main.homeFragment).qqShare(share);
		settle(300);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		settle(100);
		// A cancelled share gives errCode 2, even though no result Intent was returned.
		assertTrue("a cancelled share", scripts(main.homeFragment).contains("syncPageContent('wxShareResult','{\"errCode\":2,\"code\":\"\"}')"));
	}

	@Test
	public void anUnpaidAlipayOrderOnlyClosesTheBar() {
		MainActivity main = launchMain(1);
		// PayTask answers every order with resultStatus 6001, so this order counts as unpaid.
		bridge(main.homeFragment).aliPay("app_id=2021000000000000&biz_content=%7B%7D&sign=S");
		// Checked before settle, because the pay call is meant to run off the main thread.
		assertTrue(main.isProgressBarVisible);
		settle(300);
		assertFalse(main.isProgressBarVisible);
		// No aliPayResult script is sent for an unpaid order.
		for (String script : scripts(main.homeFragment)) {
			assertFalse(script, script.contains("aliPayResult"));
		}
	}

	@Test
	public void theAlipayCertifyLinkReturnsToThePage() {
		MainActivity main = launchMain(1);
		// With isStarted true, StartActivity passes the certify link to the running main screen
		// and finishes.
		TycApplication.isStarted = true;
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gbdate://app/alipaycertify"));
		StartActivity start = Robolectric.buildActivity(StartActivity.class, link).setup().get();
		// certifyResult is sent with an empty payload.
		assertEquals("syncPageContent('certifyResult','')", lastJs(main.homeFragment));
		assertTrue(start.isFinishing());
	}

	/** The login window a tab opens, with the backend's one-key settings and the phone's number. */
	private MyH5Activity loginWindow(String phoneNumber) throws Exception {
		MainActivity main = launchMain(1);
		// openNewWin only asks for a new activity, so the window is built here from the captured
		// intent.
		bridge(main.homeFragment).openNewWin("{\"url\":\"home/login.htm\"}");
		Intent opened = shadowOf(main).getNextStartedActivity();
		// The number is served through the TelephonyManager shadow, with READ_PHONE_STATE granted
		// first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(phoneNumber);
		MyH5Activity window = Robolectric.buildActivity(MyH5Activity.class, opened).setup().get();
		// Takes the info object of the backend's answer and hands it to the window before the flow
		// starts.
		String config = new JSONObject(SocketHttpRequester.get(backend.baseUrl() + "bind/getLoginInfoConfig"))
				.getJSONObject("info").toString();
		page(window).upLoginInfoConfig(config);
		// Starts the one-key flow; settle then lets the backend login request and its answer
		// complete.
		page(window).checkOneKeyLogin(true, 1);
		settle(500);
		return window;
	}

	@Test
	public void oneKeyLoginSignsInTheOwnerOfThePhoneNumber() throws Exception {
		MyH5Activity window = loginWindow("13800000001");
		List<String> scripts = scripts(pageView(window));
		// status true first tells the page that one-key login can be used.
		assertTrue(scripts.contains("syncPageContent('oneKeyLogin',{\"status\":true})"));
		List<Request> asked = backend.received("bind/oneKeyLogin");
		// The phone number reaches the backend as the accessToken of the newest oneKeyLogin
		// request.
		assertEquals("13800000001", asked.get(asked.size() - 1).param("accessToken"));
		assertTrue(scripts.toString(), scripts.contains(
				"syncPageContent('oneKeyLoginResult',{\"status\":true,\"prvSign\":\"" + SIGN + "\",\"uid\":10001})"));
		assertEquals(SIGN, TycApplication.prvSign);
	}

	@Test
	public void anUnknownNumberIsWarnedAndNoNumberCancels() throws Exception {
		MyH5Activity unknown = loginWindow("13900000000");
		// An unregistered number gives a warning that names it, and the page gets no
		// oneKeyLoginResult.
		assertEquals("手机号13900000000尚未注册", warning());
		for (String script : scripts(pageView(unknown))) {
			assertFalse(script, script.contains("oneKeyLoginResult"));
		}

		MyH5Activity noNumber = loginWindow(null);
		// With no number, the flow is cancelled with a null payload.
		assertTrue(scripts(pageView(noNumber)).contains("syncPageContent('oneKeyCancel',null)"));
	}

	/** The WeChat button that the window's one-key page shows (its layout, as the SDK inflated it). */
	private static View weChatButton(MyH5Activity window) throws Exception {
		// The field names must match BaseActivity and the SDK exactly, and get(0) throws if no
		// layout has been registered.
		Field helper = BaseActivity.class.getDeclaredField("mPhoneNumberAuthHelper");
		helper.setAccessible(true);
		Field layouts = PhoneNumberAuthHelper.class.getDeclaredField("xmlConfigs");
		layouts.setAccessible(true);
		Field delegate = AuthRegisterXmlConfig.class.getDeclaredField("delegate");
		delegate.setAccessible(true);
		Object layout = ((List<?>) layouts.get(helper.get(window))).get(0);
		return ((AbstractPnsViewDelegate) delegate.get(layout)).findViewById(R.id.wx_login);
	}

	@Test
	public void theOneKeyPagesWeChatButtonSignsInForTheWindow() throws Exception {
		MyH5Activity window = loginWindow("13900000000");
		// Before WeChat is installed, the button gives the same errCode 0 and warning as the main
		// screen's WeChat login.
		weChatButton(window).performClick();
		assertTrue(scripts(pageView(window)).contains("syncPageContent('wxLoginResult','{\"errCode\":0}')"));
		assertEquals("请检查是否安装微信", warning());

		installWeChat();
		weChatButton(window).performClick();
		Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
		// The state is now the window's toString, so the answer must go to the window and not to
		// the main screen.
		assertEquals("the request carries the window's flag", window.toString(),
				toWeChat.getStringExtra("_wxapi_sendauth_req_state"));

		weChatAuthorizes("AUTH-CODE-2");
		assertEquals("syncPageContent('wxLoginResult','{\"errCode\":1,\"code\":\"AUTH-CODE-2\"}')",
				shadowOf(pageView(window)).getLastEvaluatedJavascript());
		// The main screen that loginWindow opened must not see this window's login result.
		for (String script : scripts(ExitAppUtils.mainActivity.homeFragment)) {
			assertFalse(script, script.contains("wxLoginResult"));
		}
	}

	@Test
	public void aMessageToTheSignedInUserIsNotifiedAndSyncedToThePage() throws Exception {
		MainActivity main = launchMain(1);
		// Each letter test calls initAppServices before signing in.
		TycApplication.getInstance().initAppServices();
		bridge(main.homeFragment).login(loginJson());
		settle(300);

		String message = "{\"imUserId\":\"im10001\",\"content\":\"hello\",\"chatRoomId\":7}";
		// The letter is sent to the signed-in user's own IM id, so the same app receives it back
		// as an incoming letter.
		bridge(main.homeFragment).sendTimMessage(message);
		settle(1500);
		List<String> scripts = scripts(main.homeFragment);
		// A send while signed in answers 1, and the received JSON is passed to the page whole as
		// syncLetter.
		assertTrue(scripts.contains("syncPageContent('callback.sendTimMessage','1')"));
		assertTrue(scripts.contains("syncPageContent('syncLetter'," + new JSONObject(message) + ")"));
		Notification shown = notifications().get(0);
		// The title is the nickname given at login, and the text is the content of the message.
		assertEquals("小张", shadowOf(shown).getContentTitle().toString());
		assertEquals("hello", shadowOf(shown).getContentText().toString());
		bridge(main.homeFragment).logout();
	}

	@Test
	public void aLetterComesWithoutTheSendersAvatarAndBehindAMessageThatIsNoLetter() throws Exception {
		MainActivity main = launchMain(1);
		TycApplication.getInstance().initAppServices();
		// This login has no avatar field, yet the letter must still be synced and notified.
		bridge(main.homeFragment).login("{\"prvSign\":\"" + SIGN + "\",\"imUserId\":\"im10002\",\"imUserSig\":\"sig-10002\",\"nickName\":\"小李\"}");
		settle(300);
		String faceless = "{\"imUserId\":\"im10002\",\"content\":\"no avatar\"}";
		bridge(main.homeFragment).sendTimMessage(faceless);
		settle(1500);
		assertTrue(scripts(main.homeFragment).contains("syncPageContent('syncLetter'," + new JSONObject(faceless) + ")"));
		assertEquals("no avatar", shadowOf(notifications().get(0)).getContentText().toString());

		// A custom message sent to another id, then passed to dealNewMessages behind an empty
		// message; its content must still produce a notification.
		TIMMessage letter = new TIMMessage();
		TIMCustomElem elem = new TIMCustomElem();
		elem.setData("{\"content\":\"queued\"}".getBytes());
		letter.addElement(elem);
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, "im20001").sendMessage(letter, null);
		MessageUtil.dealNewMessages(Arrays.asList(new TIMMessage(), letter));
		settle(1500);
		assertEquals("queued", shadowOf(notifications().get(0)).getContentText().toString());
		bridge(main.homeFragment).logout();
	}

	@Test
	public void lettersFollowTheNotifySwitchAndTheUserTypeAndSendingNeedsASignIn() throws Exception {
		MainActivity main = launchMain(1);
		TycApplication.getInstance().initAppServices();
		bridge(main.homeFragment).sendTimMessage("{\"imUserId\":\"im10001\",\"content\":\"hi\"}");
		settle(100);
		// With nobody signed in, sending answers 0.
		assertEquals("nobody signed in", "syncPageContent('callback.sendTimMessage','0')", lastJs(main.homeFragment));

		bridge(main.homeFragment).login(loginJson());
		settle(300);
		// With notifications switched off, the letter still reaches the page but posts no
		// notification.
		bridge(main.homeFragment).setIsShowNotify(false);
		String quiet = "{\"imUserId\":\"im10001\",\"content\":\"quiet\"}";
		bridge(main.homeFragment).sendTimMessage(quiet);
		settle(1500);
		assertTrue(scripts(main.homeFragment).contains("syncPageContent('syncLetter'," + new JSONObject(quiet) + ")"));
		assertTrue(notifications().isEmpty());

		bridge(main.homeFragment).setIsShowNotify(true);
		// A letter with friendType 3 is dropped entirely: it is neither synced nor notified.
		bridge(main.homeFragment).sendTimMessage("{\"imUserId\":\"im10001\",\"content\":\"agents\",\"friendType\":3}");
		settle(1500);
		for (String script : scripts(main.homeFragment)) {
			assertFalse("a letter for another user type", script.contains("agents"));
		}
		assertTrue(notifications().isEmpty());

		// isInBackground reads false while a screen is started (TycApplication.onEnterForeground).
		bridge(main.homeFragment).setChatRoomId(31);
		bridge(main.homeFragment).sendTimMessage("{\"imUserId\":\"im10001\",\"content\":\"open room\",\"chatRoomId\":31}");
		settle(1500);
		assertTrue(notifications().isEmpty());
		assertTrue(String.join("\n", scripts(main.homeFragment)).contains("open room"));
		bridge(main.homeFragment).sendTimMessage("{\"imUserId\":\"im10001\",\"content\":\"other room\",\"chatRoomId\":32}");
		settle(1500);
		assertEquals("other room", shadowOf(notifications().get(0)).getContentText().toString());
		assertFalse(String.join("\n", scripts(main.homeFragment)).contains("other room"));

		// Room id 0 means no room is open, so a letter for any room is both notified and synced.
		bridge(main.homeFragment).setChatRoomId(0);
		bridge(main.homeFragment).sendTimMessage("{\"imUserId\":\"im10001\",\"content\":\"left room\",\"chatRoomId\":32}");
		settle(1500);
		assertEquals("left room", shadowOf(notifications().get(0)).getContentText().toString());
		assertTrue(String.join("\n", scripts(main.homeFragment)).contains("left room"));
		// Signs out at the end as well, so the IM sign-in does not last past this test.
		bridge(main.homeFragment).logout();
	}
}
