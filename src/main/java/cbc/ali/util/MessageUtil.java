/*
 * Turns incoming instant messages into in-app letters. Queued TIMMessage objects are drained one
 * at a time, and the first custom element's bytes are read as a JSON payload. The sender's profile
 * and avatar are then fetched asynchronously, and the finished WkLetter is posted to a Handler.
 * That Handler uses the letter's auto flag, its friend type and the current activity's chat room
 * to decide whether to raise a notification, sync the letter into the page, or both. The isDealing
 * flag and the static queue serialise this work: each asynchronous step clears the flag and
 * re-enters checkTimMessage to take the next message.
 */
package cbc.ali.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cbc.ali.entity.WkLetter;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zgzj.tykj.ui.BaseActivity;
import zgzj.tykj.ui.StartActivity;

public class MessageUtil {
    private static int NOTICE_REPLY_ID = 4;
    private static int NOTICE_LETTER_ID = 5;
    /**
     * Created on the first notification on Android O and above, then reused for every later one.
     */
    private static NotificationChannel mNotificationChannel;

    /**
     * Stays true from the moment a message leaves the queue until its profile and avatar work
     * ends, which stops a second caller from starting a parallel drain.
     */
    private static boolean isDealing = false;
    private static LinkedList<TIMMessage> timMessages = new LinkedList<>();

    /**
     * Null messages and messages without a custom element are dropped inside the loop. The first
     * message that has a custom element hands control to the asynchronous profile callback and
     * returns with isDealing still true, so later messages wait until that callback finishes.
     */
    private static synchronized void checkTimMessage() {
        if(isDealing)
            return;
        isDealing = true;

        while(timMessages.size() > 0) {
            TIMMessage msg = timMessages.removeFirst();
            if(msg != null) {
                TIMCustomElem elem = null;
                int cnt = msg.getElementCount();
                // Only the first custom element of a message is used; elements of other types are
                // skipped.
                for(int i=0; i<cnt; i++) {
                    TIMElem element = msg.getElement(i);
                    if(element.getType() == TIMElemType.Custom) {
                        elem = (TIMCustomElem)element;
                        break;
                    }
                }

                if(elem != null) {
                    // Decoded with the platform default charset.
                    final String json = new String(elem.getData());
                    msg.getSenderProfile(new TIMValueCallBack<TIMUserProfile>() {//获取发送者的资料
                        @Override
                        public void onError(int code, String desc) {
                            // When the profile lookup fails the message is discarded and draining
                            // resumes with the next one.
                            isDealing = false;
                            checkTimMessage();
                        }

                        @Override
                        public void onSuccess(TIMUserProfile timUserProfile) {
                            dealUserProfile(json, timUserProfile);
                        }
                    });

                    // Returning here leaves isDealing true. The callback or dealUserProfile resets
                    // it and calls checkTimMessage again.
                    return;
                }
            }
        }


        // Reached only when the queue is empty and no asynchronous step is pending.
        isDealing = false;
    }

    /**
     * Appends the whole batch before draining, so arrival order is kept. If a drain is already
     * running, the new messages wait in the queue for it.
     */
    public static synchronized void dealNewMessages(List<TIMMessage> msgs) {
        timMessages.addAll(msgs);

        checkTimMessage();
    }

    /**
     * Needs a non-null profile and a payload that parses as JSON. Otherwise bOK stays false and
     * the queue moves on at once. On success the flag is released later on the worker thread,
     * after the letter has been posted.
     */
    private static void dealUserProfile(final String json, final TIMUserProfile timUserProfile) {
        boolean bOK = false;

        if(timUserProfile != null) {
            final String faceUrl = timUserProfile.getFaceUrl();
            bOK = true;

            try {
                final JSONObject data = new JSONObject(json);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // No avatar, or one that fails to download, leaves the letter without a
                        // face picture; the letter is dispatched all the same.
                        String path = TextUtils.isEmpty(faceUrl) ? "" : HttpUtil.download(faceUrl);
                        BitmapFactory.Options opts=new BitmapFactory.Options();
                        opts.inJustDecodeBounds=true;
                        opts.inSampleSize = 1;
                        // RGB_565 stores 2 bytes per pixel instead of 4, which halves the memory
                        // of the decoded avatar.
                        opts.inPreferredConfig= Bitmap.Config.RGB_565;
                        opts.inJustDecodeBounds=false;
                        opts.inInputShareable = true;
                        opts.inPurgeable = true;



                        WkLetter letter = new WkLetter();
                        letter.setData(data);
                        // When the payload omits them, auto defaults to 0 (not automatic) and
                        // friendType defaults to 1.
                        letter.setAuto(data.optInt("auto", 0));

                        letter.setFaceUrl(faceUrl);
                        letter.setNickName(timUserProfile.getNickName());
                        letter.setTimUserId(timUserProfile.getIdentifier());
                        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path, opts);

                        letter.setFaceBitmap(bitmap);
                        letter.setFriendType(data.optInt("friendType", 1));


                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = letter;
                        // Handed to mHandler, which runs on the Looper of the thread that loaded
                        // MessageUtil. The notification and the page sync therefore run there, not
                        // on this worker thread.
                        mHandler.sendMessage(msg);

                        // Released only after posting, so letters reach the Handler in queue
                        // order.
                        isDealing = false;
                        checkTimMessage();
                    }
                }).start();
            }catch (Exception e) {
                bOK = false;
            }
        }

        if(!bOK) {
            isDealing = false;
            checkTimMessage();
        }
    }

    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    WkLetter letter = (WkLetter)msg.obj;

                    if(letter == null)
                        return;



                    JSONObject data = letter.getData();
                    if(data == null)
                        return;

                    boolean bAuto = letter.getAuto() == 1 ? true : false;
                    boolean bShowFriend = TycApplication.idType == letter.getFriendType();
                    boolean bDeal = false;

                    BaseActivity cur = ExitAppUtils.getInstance().getCurrentActivity();

                    int chatRoomId = data.optInt("chatRoomId");
                    // Auto letters always notify and are never synced. Other letters do nothing
                    // unless their friendType equals TycApplication.idType. In that case they
                    // notify when no chat room is open, and notify without syncing when a
                    // different room is open. With the same room open they notify and sync when
                    // the app is in the background, but only sync when it is in the foreground.
                    if(!bAuto) {
                        if(bShowFriend) {
                            if(cur == null || cur.isFinishing() || !cur.isChatRoom) {
                                bDeal = true;
                            } else if(cur.chatRoomId != chatRoomId) {
                                bDeal = true;
                                bShowFriend = false;
                            } else if(TycApplication.isInBackground) {//在后台
                                bDeal = true;
                            }
                        }
                    } else {
                        bDeal = true;
                    }

                    // imNotifyEnabled can suppress the notification while the page sync below
                    // still runs.
                    if(bDeal && TycApplication.imNotifyEnabled) {
                        showNotify(letter);
                    }

                    // The letter JSON is pushed to the page's syncLetter function when an activity
                    // exists. LogUtil.checkNewsNum runs even when there is no current activity.
                    if(!bAuto && bShowFriend) {
                        if(cur != null) {
                            cur.callPageFunc("syncLetter", data.toString(), true);
                        }

                        LogUtil.checkNewsNum();
                    }
                    break;
            }

        }
    };

    /**
     * Builds the notification text from the payload. Type 0 uses notice, or else content; type 1
     * always shows a fixed placeholder label; any other type uses notice or else another fixed
     * label.
     */
    private static void showNotify(WkLetter letter) {
        JSONObject data = letter.getData();
        if(data == null)
            return;

        String msg = data.optString("notice");
        String content = data.optString("content");
        String title = data.optString("title");
        // A letter with neither notice nor content raises no notification.
        if(TextUtils.isEmpty(content) && TextUtils.isEmpty(msg)) {
            return;
        }

        int msgType = data.optInt("type");
        if(msgType == 0){
            if(TextUtils.isEmpty(msg)) {
                // For example, 100-character content becomes its first 64 characters, while
                // 40-character content is used whole.
                msg = content.length() > 64 ? content.substring(0, 64) : content;
            }
        } else if(msgType == 1) {
            msg = "[图片]";
        } else {
            if(TextUtils.isEmpty(msg))
                msg = "[点击查看]";
        }


        // The sender's nickname fills an empty title. If the nickname is also empty, the title
        // stays empty.
        if(TextUtils.isEmpty(title)) {
            if(!TextUtils.isEmpty(letter.getNickName())) {
                title = letter.getNickName();
            }
        }

        String redirectUrl = data.optString("redirectUrl");

        final Context context = TycApplication.getInstance();
        NotificationManager mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mNotifyBuilder;
        // From Android O a notification must name a channel. The id "1" given to the builder
        // matches the channel created here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyBuilder = new Notification.Builder(context, "1");
            if (mNotificationChannel == null) {
                mNotificationChannel = new NotificationChannel("1", "消息通知", NotificationManager.IMPORTANCE_HIGH);
                mNotificationChannel.enableLights(false);
                mNotificationChannel.setLightColor(Color.RED);
                mNotificationChannel.setShowBadge(true);

                mNotifMan.createNotificationChannel(mNotificationChannel);
            }
        } else {
            mNotifyBuilder = new Notification.Builder(context);
        }

        // Request code for the PendingIntent. Because FLAG_UPDATE_CURRENT is used, each new letter
        // updates the extras of the same pending intent instead of creating another.
        final int mNid = 1;

        Intent intent;
        // Without redirectUrl an empty intent is used. With one, StartActivity receives pushData
        // as a JSON string holding url and showHeader, which defaults to false.
        if(TextUtils.isEmpty(redirectUrl)) {
            intent = new Intent();
        } else {
            intent = new Intent(context, StartActivity.class);
            JSONObject extraObj = new JSONObject();
            try {
                extraObj.put("url", redirectUrl);
                extraObj.put("showHeader", data.optBoolean("showHeader", false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("pushData", extraObj.toString());
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 第二个参数是通知请求代码
        PendingIntent contentIntent = PendingIntent.getActivity(context, mNid, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotifyBuilder
                .setContentTitle((title == null) ? "" : title)
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setNumber(1)
                .setTicker("收到一条新消息")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotifyBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNotifyBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if(letter.getFaceBitmap() != null)
            mNotifyBuilder.setLargeIcon(letter.getFaceBitmap());
        Notification notification = mNotifyBuilder.build();
        // FLAG_AUTO_CANCEL removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Every letter uses the fixed id NOTICE_LETTER_ID, so a new letter replaces the previous
        // notification rather than stacking under it.
        mNotifMan.notify(NOTICE_LETTER_ID, notification);
    }


}
