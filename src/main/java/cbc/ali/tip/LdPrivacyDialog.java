/*
 * Shows a non-cancelable privacy consent dialog whose text turns bracketed keys into styled spans
 * and reports the user's choice. show stores a caller type and builds a fresh dialog through init,
 * which fills the text via dealText and dealExpression and installs ClickableMovementMethod so
 * taps on spans fire. The two buttons close the dialog and then call OnCloseListener with "no" or
 * "yes" and the stored type. Tapping either link span opens MyH5Activity in-app with the agreement
 * or policy page and no header.
 */
package cbc.ali.tip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import zgzj.tykj.ui.MyH5Activity;

public class LdPrivacyDialog {
    /**
     * Null until show runs init; close dereferences it, so it must only be called after the dialog
     * exists.
     */
    private Dialog dialog=null;
    private Activity context;
    private View contentView;
    /**
     * Passed back unchanged to OnCloseListener so one listener can tell which show call it is
     * answering.
     */
    private int type=0;
    private TextView content_view;
    private OnCloseListener onCloseListener;
    public LdPrivacyDialog(Activity context, OnCloseListener onCloseListener){
        this.context=context;
        this.onCloseListener=onCloseListener;
    }
    private void init(){
        // Each init creates a new dialog, so calling show again builds another one instead of
        // reusing the first.
        dialog=new MyAlertDialog(context,R.style.wm_check_dialog,true);
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        contentView=context.getLayoutInflater().inflate(R.layout.ld_privacy_dialog, null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setContentView(contentView);
        content_view=(TextView)contentView.findViewById(R.id.pop_privacy_content);
        View btns_dialog=contentView.findViewById(R.id.btns_dialog);
        // The buttons are looked up by view tag inside btns_dialog, so the layout must carry the
        // tags "btn_left" and "btn_right" or these are null and the following setText calls throw.
        TextView btn_left = (TextView) btns_dialog.findViewWithTag("btn_left");
        TextView btn_right = (TextView) btns_dialog.findViewWithTag("btn_right");

        String text="亲，感谢您对"+TycApplication.appLabel+"一直以来的信任！\n" +
                "1.您在使用我们产品或服务时，将会提供与具体功能相关的个人信息（可能涉及设备信息、交易、账号等信息）。\n" +
                "2.您可以对上述信息进行访问、更正、删除等操作。\n"+
                "3.未经同意，我们不会将上述信息用于您未经授权的其他用户或目的。\n" +
                "4.您点击同意即表示您已经阅读并同意我们的[link_protocol]和[link_privacy]，我们将会尽权力保护您的个人信息及合法权益。";


        // Position 0 is passed through dealExpression into every clickable span created.
        content_view.setText(dealText(text,0));
        content_view.setMovementMethod(ClickableMovementMethod.getInstance());

        btn_left.setText("不同意");
        btn_right.setText("同意并继续");

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    }
                }

                // Returning true consumes every key event, back included, so the dialog can only
                // be left through one of the two buttons.
                return true;
            }
        });


        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the listener already sees the dialog gone.
                close();
                if(onCloseListener!=null){
                    onCloseListener.onClose("no",type);
                }
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if(onCloseListener!=null){
                    onCloseListener.onClose("yes",type);
                }
            }
        });


    }
    private void close(){
        if(dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * sign 1 opens the user agreement and 2 the privacy policy; any other value does nothing on
     * click.
     */
    private class MyClickableSpan extends ClickableSpan {
        private int sign;
        private int position;
        public MyClickableSpan(int sign, int position){
            this.sign=sign;
            this.position=position;
        }

        @Override
        public void onClick(View v) {
            if(sign==1||sign==2){
                JSONObject obj =new JSONObject();
                try {
                    if(sign==1){
                        obj.put("url","home/protocol");
                        obj.put("title","用户协议");
                    }else if(sign==2){
                        obj.put("url","home/privacy");
                        obj.put("title","隐私政策");
                    }
                    obj.put("showHeader",false);
                    // Goes through the String overload, which parses the JSON again and swallows
                    // parse errors.
                    openNewPageFunc(obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Draws the link in the main tab's selected colour with an underline, the same colour
            // dealExpression gives plain highlighted text.
            ds.setColor(context.getResources().getColor(R.color.main_tab_selected));
            ds.setUnderlineText(true);
        }
    }
    private void openNewPageFunc(String params) {
        if (!TextUtils.isEmpty(params)) {
            try {
                openNewPageFunc(new JSONObject(params));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Missing showHeader defaults to true, pullDownEnabled, isOut and isOutApp to false, btnMode
     * and titleMode to 0; an empty url opens nothing.
     */
    private void openNewPageFunc(JSONObject paramJson) {
        if(paramJson!=null){
            String url=paramJson.optString("url");
            boolean showHeader=paramJson.optBoolean("showHeader",true);
            boolean pullDownEnabled=paramJson.optBoolean("pullDownEnabled",false);
            boolean isOut=paramJson.optBoolean("isOut",false);

            if(!TextUtils.isEmpty(url)){
                boolean isOutApp= paramJson.optBoolean("isOutApp",false);
                // With isOutApp set, the url is handed to whichever app views it instead of the
                // in-app page.
                if(isOutApp){
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(it);
                }else{
                    Intent it=new Intent(context, MyH5Activity.class);
                    it.putExtra("url", url);
                    it.putExtra("showHeader", showHeader);
                    // The flag is the dialog's toString value, which ties the opened page to this
                    // instance.
                    it.putExtra("receFlag", this.toString());
                    it.putExtra("title",paramJson.optString("title",""));
                    it.putExtra("pullDownEnabled",pullDownEnabled);

                    it.putExtra("isOut",isOut);

                    int btnMode= paramJson.optInt("btnMode",0);
                    int titleMode= paramJson.optInt("titleMode",0);
                    it.putExtra("btnMode",btnMode);
                    it.putExtra("titleMode",titleMode);

                    context.startActivity(it);
                }

            }
        }
    }
    /**
     * 特殊颜色值
     * @param text
     * @return
     */
    private SpannableStringBuilder dealText(String text, int position){
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
        // Matches the shortest bracket group containing no closing bracket, such as
        // "[link_privacy]"; the case-insensitive flag has no effect because the pattern holds no
        // letters.
        Pattern patten = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
        try {
            // Any exception while building spans is dropped and the text is returned as far as it
            // got.
            dealExpression(context, spannableString, patten, 0, position);
        } catch (Exception e) {
        }
        return spannableString;
    }
    /**
     * 把文本中的[link_protocol]、[link_privacy]替换为可点击的链接，其余[xxx]去掉括号并着色
     */
    private void dealExpression(Context context,
                                SpannableStringBuilder spannableString, Pattern patten, int start,int position)
            throws SecurityException{
        // Handles only the first match at or after start and then breaks, because editing the
        // builder invalidates this matcher; the recursive call makes a new matcher on the changed
        // text and continues from end.
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            // Matches that begin before start have already been rewritten, so they are skipped.
            if (matcher.start() < start) {
                continue;
            }
            int end=matcher.start() + key.length();
            if(key.equals("[link_protocol]")||key.equals("[link_privacy]")){

                String keyTemp="";
                int sign=1;
                if(key.equals("[link_privacy]")){
                    sign=2;
                    keyTemp="《隐私政策》";
                }else{
                    keyTemp="《用户协议》";
                    sign=1;
                }

                // For example "[link_privacy]" of 14 characters becomes the 6 characters "《隐私政策》",
                // so the clickable span covers start to start+6 and scanning resumes there.
                spannableString.replace(matcher.start(), end,keyTemp);
                spannableString.setSpan(new MyClickableSpan(sign,position), matcher
                        .start(), matcher.start() + keyTemp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                end = matcher.start() + keyTemp.length();
            }else{
                // Removes the closing bracket first so matcher.start() still points at the opening
                // one; "[abc]" at 10 has end 15, becomes "abc" at 10 to 13, and end 13 is where
                // the colour stops and scanning resumes.
                spannableString.replace(end-1, end, "");
                spannableString.replace(matcher.start(), matcher
                        .start() + 1, "");
                end = end - 2;
                spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.main_tab_selected)), matcher
                        .start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            }
            // When the rewritten text reaches the end of the string there is nothing left to scan.
            if (end < spannableString.length()) {
                dealExpression(context, spannableString, patten, end,position);
            }
            break;
        }
    }


    /**
     *
     * 更改特殊文字的点击状态
     *
     */
    private static class ClickableMovementMethod extends
            LinkMovementMethod {
        /**
         * Created lazily on the first getInstance call and then shared by every caller.
         */
        private static ClickableMovementMethod sInstance;

        public static ClickableMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new ClickableMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_DOWN) {
                // Converts the touch point to layout coordinates by removing padding and adding
                // scroll, then finds the character offset under it.
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Only spans covering that exact offset count; when several overlap, the first one
                // returned is used.
                ClickableSpan[] link = buffer.getSpans(off, off,
                        ClickableSpan.class);
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // On press the span's text is selected as visual feedback; the click
                        // itself fires on release.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    return true;
                }
            }

            // The parent's touch handling is not invoked, so touches outside a span are reported
            // as unhandled.
            return false;
        }
    }
    public interface OnCloseListener{
        public void onClose(String flag,int type);
    }
    /**
     * init already calls show on the new dialog, so this second call finds it showing.
     */
    public void show(int type){
        this.type=type;
        init();
        dialog.show();
    }
}
