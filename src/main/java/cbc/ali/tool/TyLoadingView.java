/*
 * Drives a loading overlay on a given content view. show() displays an animated slider and starts
 * a 25-second timer; when it expires, the overlay switches to a failure panel with a reload
 * button. close and destroy hide the overlay, and the isShow flag lets fail and hide act only
 * while it is shown. The reload button reshows the loading state and asks the weakly held delegate
 * to reload. Unless an earlier fetch succeeded, it also loads login configuration from the server
 * into static fields of TycApplication.
 */
package cbc.ali.tool;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cbc.ali.util.NetworkUtils;
import cbc.ali.util.ServerResoure;
import cbc.ali.util.SocketHttpRequester;
import cbc.ali.util.UserTagUtil;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 
 * @描述: 自定义加载中
 */
public class TyLoadingView {
	private View mContentView;
	
	private View mLoadingView;
	private ImageView mThroughImg;
	private View mFailView;
	private TextView mFailText;
	private Button mReloadBtn;
	private boolean isShow;
	private boolean isInit;
	
	/**
	 * Holds the pending timeout. cancelDelayTimer clears it in show, reset, fail and hideMyView,
	 * so each new show replaces any earlier countdown.
	 */
	private Timer hideDelayTimer;
	
	
	/**
	 * Held weakly so the overlay does not keep the delegate alive; once the delegate is collected,
	 * the reload button does nothing.
	 */
	public WeakReference<TyLoadingDelegate> mLoadingDelegate;
	
	
	public interface TyLoadingDelegate{
		public void tryReload();
	}
	
	public TyLoadingView(View contentView,TyLoadingDelegate delegate){
		mContentView = contentView;
		if(delegate!=null){
			mLoadingDelegate = new WeakReference<TyLoadingView.TyLoadingDelegate>(delegate);
		}
		
		initView();
	}
	
	private void cancelDelayTimer(){
		if(hideDelayTimer!=null){
			hideDelayTimer.cancel();
			hideDelayTimer.purge();
			hideDelayTimer = null;
		}
	}
	
	/**
	 * dp to px
	 * @param dp
	 * @return
	 */
	private int dip2px(int dp){
		// Converts with the content view's display metrics, and the cast truncates: density 1.5
		// and 5 dp give 7 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, mContentView.getResources().getDisplayMetrics());
	}
	
	/**
	 * 失败
	 */
	private void fail(){
		// fail leaves isShow true, so a later close(true) or destroy can still hide the failure
		// panel.
		if(!isShow){
			return;
		}

		cancelDelayTimer();
		
		mThroughImg.clearAnimation();
		mThroughImg.setVisibility(View.GONE);
		
		// No network shows the slow-network message; any other network type is treated as a
		// timeout.
		if(TycApplication.networkType==NetworkUtils.NETWORK_NONE){
			mFailText.setText(R.string.net_exception_slow);
		}else{
			mFailText.setText(R.string.net_timeout);
		}
		
		
		mLoadingView.setVisibility(View.GONE);
		mFailView.setVisibility(View.VISIBLE);
		
	}
	
	
	private void getOneKeyLoginInfo() {
		// The flag is set as soon as a reply reports success, before its info is parsed, so later
		// calls return here even if that parsing failed.
		if (TycApplication.isOneKeyConfigLoaded){
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a new thread. The URL carries the version code, the channel and the
				// device parameters, and an empty reply ends the thread without changing anything.
				String path = ServerResoure.getBaseUrl()+"bind/getLoginInfoConfig?vncode=" +
						TycApplication.versionCode + "&channel=" + TycApplication.channel;

				String json = SocketHttpRequester.get(path + UserTagUtil.getDeviceParams());
				if (TextUtils.isEmpty(json)) {
					return;
				}

				try {
					JSONObject map = new JSONObject(json);
					boolean status = map.optBoolean("status");
					if (status) {
						TycApplication.isOneKeyConfigLoaded = true;
						String info = map.optString("info");
						if (!TextUtils.isEmpty(info)) {
							JSONObject infoMap = new JSONObject(info);
							String alySecretInfo = infoMap.optString("alySecretInfo");
							if (!TextUtils.isEmpty(alySecretInfo)) {
								TycApplication.authSecretInfo = alySecretInfo;

								// The auth helper gets the fetched info and is asked to prepare
								// its login page ahead of time. Both listeners ignore their
								// results.
								PhoneNumberAuthHelper mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContentView.getContext(), new TokenResultListener() {

									@Override
									public void onTokenSuccess(String result) {
									}

									@Override
									public void onTokenFailed(String result) {
									}
								});
								mPhoneNumberAuthHelper.setAuthSDKInfo(TycApplication.authSecretInfo);
								mPhoneNumberAuthHelper.accelerateLoginPage( 5000, new PreLoginResultListener() {
									@Override
									public void onTokenSuccess(String vendor) {
									}

									@Override
									public void onTokenFailed(String vendor, String result) {
									}
								});
							}
							// Unlike the opt calls, getBoolean throws when the key is missing. The
							// catch below then handles it, keeping the fields already set and
							// leaving openWxLogin unchanged.
							TycApplication.openOneKeyLogin = infoMap.getBoolean("openOneKeyLogin");
							String wxAppId = infoMap.optString("wxAppId");
							if (!TextUtils.isEmpty(wxAppId)) {
								TycApplication.wxAppId = wxAppId;
							}
							TycApplication.openWxLogin = infoMap.getBoolean("openWxLogin");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void handleHideTimer(){
		fail();
	}
	
	/**
	 * 还原区域
	 */
	private void hideMyView(boolean isAnimation){
		// Does nothing when already hidden, so a second destroy is a no-op.
		if(!isShow){
			return;
		}
		
		cancelDelayTimer();

		// The flag drops as soon as hiding starts, not when the fade-out ends.
		isShow = false;
		
		mThroughImg.clearAnimation();
		mThroughImg.setVisibility(View.GONE);
		
		if(isAnimation){
			mContentView.clearAnimation();
			Animation animation = AnimationUtils.loadAnimation(mContentView.getContext(), R.anim.shareout_0);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					mContentView.setVisibility(View.GONE);
				}
			});
			mContentView.setAnimation(animation);
		}else{
			mContentView.setVisibility(View.GONE);
		}
	}
	
	private void initView(){
		mLoadingView = mContentView.findViewById(R.id.myLoadingView);
		// Sizes scale with screenWidth against a 750 base. With 1080 this gives 720 by 154 px, a
		// slider width of 132, a fail image of 345 and a button height of 345*35/120 = 100.
		int imgW = TycApplication.screenWidth*500/750;
		int imgH = TycApplication.screenWidth*107/750;
		ViewGroup.LayoutParams lpLoadingView = mLoadingView.getLayoutParams();
		lpLoadingView.width = imgW;
		lpLoadingView.height = imgH;
		mLoadingView.setLayoutParams(lpLoadingView);
		
		ImageView mImg3 = (ImageView)mContentView.findViewById(R.id.myLoadingImg3);
		ViewGroup.LayoutParams lpImg3 = mImg3.getLayoutParams();
		lpImg3.width = imgW;
		lpImg3.height = imgH;
		mImg3.setLayoutParams(lpImg3);
		
		mThroughImg = (ImageView)mContentView.findViewById(R.id.myLoadingImg2);
		int imgW2 = TycApplication.screenWidth*92/750;
		ViewGroup.LayoutParams lpImg2 = mThroughImg.getLayoutParams();
		lpImg2.width = imgW2;
		lpImg2.height = imgH;
		mThroughImg.setLayoutParams(lpImg2);
		
		ImageView mImg1 = (ImageView)mContentView.findViewById(R.id.myLoadingImg1);
		ViewGroup.LayoutParams lpImg1 = mImg1.getLayoutParams();
		lpImg1.width = imgW;
		lpImg1.height = imgH;
		mImg1.setLayoutParams(lpImg1);
		
		mFailView = mContentView.findViewById(R.id.myFailView);
		ImageView mFailImg = (ImageView)mFailView.findViewById(R.id.myFailImg);
		int failImgSize = TycApplication.screenWidth*240/750;
		ViewGroup.LayoutParams lpFailImg = mFailImg.getLayoutParams();
		lpFailImg.width = failImgSize;
		lpFailImg.height = failImgSize;
		mFailImg.setLayoutParams(lpFailImg);
		
		mFailText = (TextView)mFailView.findViewById(R.id.myFailText);
		
		mReloadBtn = (Button)mFailView.findViewById(R.id.myReloadBtn);
		int reloadBtnH = failImgSize*35/120;
		ViewGroup.LayoutParams lpReloadBtn = mReloadBtn.getLayoutParams();
		lpReloadBtn.width = failImgSize;
		lpReloadBtn.height = reloadBtnH;
		mReloadBtn.setLayoutParams(lpReloadBtn);
		mReloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show runs before tryReload so the loading state and a fresh 25-second timeout
				// are in place while the delegate reloads.
				if(mLoadingDelegate!=null){
					TyLoadingDelegate delegate = mLoadingDelegate.get();
					if(delegate!=null){
						show();
						
						delegate.tryReload();
						
						getOneKeyLoginInfo();
					}
				}
			}
		});
		
		
		isInit = true;
	}
	
	private void loadAnimation(){
		mThroughImg.clearAnimation();
		Animation animation = AnimationUtils.loadAnimation(mContentView.getContext(), R.anim.loading_move);
		mThroughImg.setAnimation(animation);
	}
	
	
	/**
	 * close(true) fades the overlay out. close(false) does not hide it; it switches to the failure
	 * panel, just as a timeout would.
	 */
	public void close(boolean isAnimation){
		if(!isShow){
			return;
		}
		
		if(isAnimation){
			hideMyView(true);
		}else{
			fail();
		}
		
	}
	
	/**
	 * 关闭区域，不还原
	 */
	public void destroy(){
		hideMyView(false);
	}
	
	/**
	 * Restores the loading layout but starts no animation or timer and leaves isShow unchanged;
	 * any pending timeout is cancelled and not restarted.
	 */
	public void reset(){
		cancelDelayTimer();
		
		mContentView.setVisibility(View.VISIBLE);
		mFailView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mThroughImg.setVisibility(View.VISIBLE);
	}
	
	public void show(){
		cancelDelayTimer();
		
		mContentView.setVisibility(View.VISIBLE);
		mFailView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mThroughImg.setVisibility(View.VISIBLE);
		
		loadAnimation();
		
		isShow = true;
		
		hideDelayTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on a background thread, so the timeout is posted to the content
				// view and the views change on the UI thread.
				mContentView.post(new Runnable() {
					@Override
					public void run() {
						handleHideTimer();
					}
				});
			}
		};
		 
		// The failure panel appears 25 seconds after the last show unless the overlay is hidden or
		// shown again first.
		hideDelayTimer.schedule(timerTask, 25*1000);
		
	}

}
