/*
 * Shows HTML data or a web page in an H5View inside a dialog and lets the page close it through a
 * JavaScript bridge. show() and showUrl() do nothing while the static isOpen flag is set.
 * Otherwise they pick data or url mode and the animation type, and init() builds the dialog, loads
 * the content and installs back-key handling. Every close goes through showExitAnim(), which runs
 * once per opening, optionally plays exit animations, and then calls close(). close() clears
 * isOpen, dismisses the dialog, hands a JS function string to the listener and recycles the
 * H5View.
 */
package cbc.ali.tip;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;

import cbc.ali.util.ServerResoure;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import cn.elveza.view.H5View;

public class QgH5Dialog {

    private OnCompleteListener completeListener;

    private Dialog dialog = null;
    /**
     * 0 means no animation. 2 picks the second enter/exit set, and 3 keeps a transparent
     * background without window animations. Any other positive value uses the first set together
     * with the window animation style.
     */
    private int animType = 0;//弹框动画类型  0无动画
    //keyback变量
    private boolean hasKeyback;
    private int selectIndex;
    private String tag;
    private String url;
    //弹框公共变量
    private boolean isUrlDialog;
    private View contentView;
    /**
     * Static, so while one instance is open, show() and showUrl() on every instance return without
     * effect.
     */
    private static boolean isOpen = false;//弹窗是否展开
    /**
     * Guards showExitAnim() so repeated close requests from back presses or the page run the close
     * sequence once.
     */
    private boolean isClosing;//标记是否处于关闭状态(避免重复执行)

    //动画所作用的view
    private View myPopView;
    private H5View mH5View;

    private Context context;
    /**
     * Set by the page through the bridge. init() does not reset it, so a value set during an
     * earlier opening still applies to a later one.
     */
    private String keybackFunc;//keyback事件所执行的js函数

    public QgH5Dialog(Context ctx, OnCompleteListener completeListener) {
        this.context = ctx;
        this.completeListener = completeListener;
    }

    private boolean checkGpsOpen() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void close(String func) {
        isOpen = false;
        if (TextUtils.isEmpty(func)) {
            // With no function supplied, the listener receives syncPageContent('dialog.dismiss').
            func = "syncPageContent('dialog.dismiss')";
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (completeListener != null) {
            completeListener.onComplete(func);
        }
        // The view is recycled only after the listener has run, so the H5View must not be used
        // after close().
        mH5View.recycle();
    }

    private int dp2px(int dp) {
        return dp * TycApplication.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * The flags are reset before the dialog exists, so isOpen already blocks further show calls
     * while this one is being built.
     */
    private void init(String data) {
        isOpen = true;
        isClosing = false;
        hasKeyback = false;
        initConfirmDialog();

        if (dialog == null) {
            return;
        }

        // As in the other dialogs, changing lp is applied through the window callback so the
        // dialog spans the full width.
        Window dlgwin = dialog.getWindow();
        WindowManager.LayoutParams lp = dlgwin.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        dlgwin.getCallback().onWindowAttributesChanged(lp);

        dlgwin.setContentView(contentView);
        myPopView = contentView.findViewById(R.id.myPopView);
        mH5View = (H5View) contentView.findViewById(R.id.myPopH5View);
        mH5View.setJsInterface(new H5Interface());
        if (isUrlDialog) {
            mH5View.loadUrl(url, false);
        } else {
            mH5View.loadData(data);
        }

        if (animType > 0) {
            // Type 3 only clears the background. Other positive types also set window animations,
            // and both paths play the enter animation on the H5View.
            if (animType == 3)//背景透明
            {
                myPopView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            } else
                dlgwin.setWindowAnimations(R.style.wm_dialog_animation);
            showEnterAnim();
        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog1, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    // An animated dialog, or one whose page set no back handler, closes with the
                    // default function. Otherwise the page's handler runs once, and later back
                    // presses are ignored until the page itself closes the dialog.
                    if (animType > 0 || TextUtils.isEmpty(keybackFunc))
                        showExitAnim(null);
                    else {
                        if (!hasKeyback) {
                            hasKeyback = true;//只允许执行一次
                            mH5View.loadJavascript(keybackFunc);
                        }
                    }
                }
                return true;
            }
        });
        // Dialog windows start not focusable for input methods; clearing these flags lets fields
        // in the page receive the soft keyboard, which is then asked to show.
        dlgwin.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dlgwin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void initConfirmDialog() {
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.wm_pop_h5_dialog)).create();
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.wm_pop_h5, null);
    }

    private boolean isMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void showEnterAnim() {
        mH5View.clearAnimation();
        // Type 2 selects the second enter animation; every other positive type uses the first.
        Animation ani = AnimationUtils.loadAnimation(context, animType == 2 ? R.anim.dialog_enter_anim2 : R.anim.dialog_enter_anim1);
        ani.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {

            }

            public void onAnimationRepeat(Animation arg0) {

            }

            public void onAnimationEnd(Animation arg0) {

            }
        });
        mH5View.setAnimation(ani);
    }

    private void showExitAnim(final String func) {
        if (isClosing)
            return;
        // The flag is rechecked inside the class-wide lock, so two callers racing past the first
        // check still start only one close.
        synchronized (QgH5Dialog.class) {
            if (isClosing)
                return;
            isClosing = true;
            if (animType > 0) {
                mH5View.clearAnimation();
                Animation ani = AnimationUtils.loadAnimation(context, animType == 2 ? R.anim.dialog_exit_anim2 : R.anim.dialog_exit_anim1);
                ani.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation arg0) {

                    }

                    public void onAnimationRepeat(Animation arg0) {

                    }

                    public void onAnimationEnd(Animation arg0) {
                        // close() is posted to run in a later UI message, and the H5View is hidden
                        // right away so it stays invisible until the dialog is dismissed.
                        myPopView.post(new Runnable() {
                            public void run() {
                                close(func);
                            }
                        });
                        mH5View.setVisibility(View.GONE);
                    }
                });
                mH5View.setAnimation(ani);

                // Apart from type 3, the background also fades out and holds its final frame
                // through setFillAfter.
                if (animType != 3) {
                    // 背景退出动画
                    myPopView.clearAnimation();
                    Animation shareOutAnimation = AnimationUtils.loadAnimation(context,
                            R.anim.shareout_0);
                    shareOutAnimation.setFillAfter(true);
                    shareOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation arg0) {

                        }

                        public void onAnimationRepeat(Animation arg0) {

                        }

                        public void onAnimationEnd(Animation arg0) {

                        }
                    });
                    myPopView.setAnimation(shareOutAnimation);
                }
            } else {
                // With no animation, the dialog closes immediately on the calling thread.
                close(func);
            }
        }
    }

    public void show(String data, int type) {
        if (isOpen)
            return;
        isUrlDialog = false;
        animType = type;
        init(data);
    }

    public void showUrl(String urlParam, int type) {
        if (isOpen)
            return;
        String tmpUrl = urlParam;
        if (!TextUtils.isEmpty(tmpUrl)) {
            // A non-empty value not starting with "http" (which also covers https) is resolved as
            // a server-relative path. Empty or null values pass through unchanged.
            if (!tmpUrl.startsWith("http")) {
                tmpUrl = ServerResoure.getUrl(tmpUrl);
            }
        }
        isUrlDialog = true;
        url = tmpUrl;
        animType = type;
        init("");
    }

    public interface OnCompleteListener {
        void onComplete(String func);
    }

    //提供给H5的交互接口类
    private class H5Interface {
        /**
         * Bridge calls may arrive on a non-UI thread, so each one reposts to the H5View unless it
         * is already on the main looper.
         */
        @JavascriptInterface
        public void callParentJsFunc(final String func) {
            if (isMainLooper())
                showExitAnim(func);
            else
                mH5View.post(new Runnable() {
                    public void run() {
                        showExitAnim(func);
                    }
                });
        }

        //无参函数,关闭弹框
        @JavascriptInterface
        public void dismissDialog() {
            if (isMainLooper())
                showExitAnim(null);
            else
                mH5View.post(new Runnable() {
                    public void run() {
                        showExitAnim(null);
                    }
                });
        }

        @JavascriptInterface
        public int getLocPermissionStatus() {
            // Bit 1 means GPS is enabled and bit 2 means coarse location is granted: both give 3,
            // GPS alone gives 1. Below API 23 bit 2 is never set.
            int status = 0;
            if (checkGpsOpen())
                status |= 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                status |= 2;
            return status;
        }

        @JavascriptInterface
        public void setKeybackFunc(String func) {
            // Takes effect only while animType is 0, because animated dialogs close on back
            // without consulting it.
            keybackFunc = func;
        }

    }

}
