/*
 * Turns push payloads into system notifications. A Handler created in the constructor receives
 * message 0 carrying a JSONObject and hands it to doMsgData, which maps the payload's action code
 * to a notification id. show builds a RemoteViews notification that opens MyH5Activity with the
 * payload when tapped. It uses either a text layout with title, message, time and icon, or an
 * image-only layout for tyd payloads. Notification ids live in static fields, so the push counter
 * is shared by every instance.
 */
package cbc.ali.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import club.zaltenor.gbdate.R;
import club.zaltenor.gbdate.TycApplication;

import java.util.Date;

import org.json.JSONObject;

import zgzj.tykj.ui.MyH5Activity;

public class MyNoticeManager {
    private Context mContext;
    private NotificationManager mNotifMan;
    private Handler mHandler;

    /**
     * Handler() binds to the constructing thread's Looper and throws if that thread has none, so
     * the instance must be built on a thread such as the main thread.
     */
    public MyNoticeManager(final Context context) {
        this.mContext = context;
        mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 0:
                        JSONObject data = (JSONObject)msg.obj;
                        if(data != null) {
                            doMsgData(context, data);
                        }

                        break;
                }
            }
        };
    }

    /**
     * Starting point for push notification ids. It grows by one per push so separate pushes do not
     * replace each other. The fixed ids that follow mean a new reply, fans, letter or other notice
     * replaces the earlier one of its kind.
     */
    private static int NOTICE_PUSH_ID = 1000;
    private static int NOTICE_TYD_ID = 10000;
    private static int NOTICE_REPLY_ID = 4;
    private static int NOTICE_LETTER_ID = 5;
    private static int NOTICE_FANS_ID = 6;
    private static int NOTICE_ATME_ID = 7;
    private static int NOTICE_OTHER_ID = 99;



    /**
     * Action codes read from the payload's action field. Only some of them are mapped to a
     * notification in doMsgData.
     */
    private static final int ACTION_PUSH = 1;
    private static final int ACTION_TAG = 2;
    private static final int ACTION_SILENTTIME = 3;
    private static final int ACTION_REPLY = 4;
    private static final int ACTION_LETTER = 5;
    private static final int ACTION_FANS = 6;
    private static final int ACTION_ATME = 7;
    private static final int ACTION_OTHER = 99;
    private static final int ACTION_QGVN_ID = 100;
    private static final int ACTION_SILENT_ID = 888;

    private void showNotification(Context context, JSONObject data, int noticeId) {

    }

    private void doMsgData(Context context, JSONObject data) {
        if(data == null)
            return;

        try {
            // optInt gives 0 when action is missing. That value falls to the default branch, and
            // nothing is shown.
            final int action = data.optInt("action");

            int noticeId = 0;
            switch (action) {
                // For example, the first push gets id 1000 and the next gets 1001.
                case ACTION_PUSH:
                {
                    noticeId = NOTICE_PUSH_ID;
                    ++NOTICE_PUSH_ID;
                }
                break;
                case ACTION_REPLY:
                    noticeId = NOTICE_REPLY_ID;

                    break;
                case ACTION_FANS:
                    noticeId = NOTICE_FANS_ID;

                    break;
                case ACTION_LETTER:
                    noticeId = NOTICE_LETTER_ID;

                    break;
                case ACTION_OTHER:
                    noticeId = NOTICE_OTHER_ID;
                    break;
                // Version notices draw from the same counter as pushes, so the two never share an
                // id.
                case ACTION_QGVN_ID:
                {
                    noticeId = NOTICE_PUSH_ID;
                    ++NOTICE_PUSH_ID;
                }
                break;
                // ACTION_TAG, ACTION_SILENTTIME, ACTION_ATME and unknown codes end here without a
                // notification.
                default:
                    return;
            }

            showNotification(context, data, noticeId);
        } catch(Exception e) {
        }
    }

    /**
     * A tyd payload (tydType 1 with a non-empty tydImg) needs the bitmap because its layout shows
     * only the image. Without a bitmap nothing is posted.
     */
    private void show(Context context, JSONObject data, int noticeId, Bitmap bitmap) {
        int noticeView = R.layout.wm_msg;

        int tydType = data.optInt("tydType");
        String tydImg = data.optString("tydImg");
        boolean isTydShow = tydType == 1 && !TextUtils.isEmpty(tydImg);
        if(isTydShow) {
            noticeView = R.layout.wm_tyd_show_1;
            if(bitmap == null)
                return;
        }

        // Bitmaps for the text layout that exceed 32 MB are scaled by the square root of 32 MB
        // divided by their size, because byte count grows with area. For example, a 64 MB bitmap
        // of 4096x4096 gets a scale of about 0.707 and becomes roughly 2896x2896, about 32 MB.
        if(bitmap != null && noticeView == R.layout.wm_msg) {
            int size = bitmap.getByteCount() / 1024;
            if(size > 32* 1024) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if(width == 0 || height == 0) {
                    bitmap.recycle();
                    return;
                }

                double scale = Math.sqrt((32.0 * 1024) / size);
                Bitmap nbitmap = Bitmap.createScaledBitmap(bitmap, (int)(width * scale), (int)(height * scale), false);
                // The original is recycled only when createScaledBitmap returned a different
                // object, since it returns the same one when the size is unchanged.
                if(nbitmap != null && nbitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = nbitmap;
                }
            }
        }

        Intent intent = new Intent(context, MyH5Activity.class);
        intent.putExtra("is_push", true);
        intent.putExtra("data", data.toString());
        // noticeId doubles as the request code, so notifications with different ids keep separate
        // PendingIntents instead of overwriting each other's extras.
        PendingIntent pintent = PendingIntent.getActivity(context, noticeId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String msg = data.optString("msg");
        String tickerText = data.optString("ticker_text", "");

        // Falls back to the app name when the payload's title is empty.
        String title = !TextUtils.isEmpty(data.optString("title")) ? data.optString("title") : context.getResources().getString(R.string.app_name);
        Notification.Builder builder = new Notification.Builder(context);
        RemoteViews disp = new RemoteViews(TycApplication.appPackageName, noticeView);
        if(noticeView == R.layout.wm_msg) {
            disp.setTextViewText(R.id.noti_title, title);
            disp.setTextViewText(R.id.noti_text, msg);
            String time = StringUtil.formatDateTime("HH:mm", new Date());
            disp.setTextViewText(R.id.noti_time, time);
            {
                int pId = R.id.noti_large_icon;
                if(bitmap == null) {
                    disp.setImageViewResource(pId, R.drawable.icon_noti);
                } else {
                    disp.setImageViewBitmap(pId, bitmap);
                }
            }
        } else {
            disp.setImageViewBitmap(R.id.tyd_show_icon, bitmap);
        }

        builder.setAutoCancel(true)
                .setContentIntent(pintent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.icon_noti).setTicker(tickerText);

        // The custom RemoteViews is set on the built notification, so it replaces the default
        // content layout.
        Notification notice = builder.getNotification();
        notice.contentView = disp;
        // Posting under an id that is already shown updates that notification in place.
        mNotifMan.notify(noticeId, notice);
    }
}
