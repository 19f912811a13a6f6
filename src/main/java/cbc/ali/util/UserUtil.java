/*
 * Stores and restores account, IM, device and version-reminder state in the SharedPreferences
 * files "WkUser", "DeviceInfo" and "VersionRemindNum", and copies some of it into static fields of
 * TycApplication. setUser parses a "userId,signature" sign through splitUserInfo into loginUserId
 * and prvSign, then saves the accepted sign with the IM credentials. At startup, initUserInfo runs
 * the same parse on the saved sign. setDeviceInfo and initDeviceInfo form a matching write/restore
 * pair for the device and channel ids. isUpdateNewVersion decides from the record that
 * saveVersionRemind wrote.
 */
package cbc.ali.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import club.zaltenor.gbdate.TycApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能: 账户信息相关功能<br>
 * 类型：JAVA<br>
 */
public class UserUtil {

    /**
     * Clears the whole "WkUser" file synchronously with commit, which resets the IM id and
     * signature, the saved sign, the auto-login flag and the notify flag (so getImNotify reads
     * true again). It then clears the in-memory login user. "DeviceInfo" and "VersionRemindNum"
     * are not touched.
     */
    public static void clearUserInfo(Context context){
        String[] names = new String[]{"WkUser"};
        for(String name : names){
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
        TycApplication.clearLoginUser();
    }

    public static boolean getImNotify(Context context){
        SharedPreferences sp = context.getSharedPreferences("WkUser", Context.MODE_PRIVATE);
        // Defaults to true when the flag was never written, so notifications stay on until
        // setImNotify(context, false) is called.
        return sp.getBoolean("isShowNotify", true);
    }

    /**
     * Joins the stored IM id and signature only when both are non-empty. For example, id "u1" and
     * signature "s9" give "u1,s9", and if either is missing the result is "".
     */
    public static String getImUserInfo(Context context){
        String info = "";
        SharedPreferences sp = context.getSharedPreferences("WkUser", Context.MODE_PRIVATE);
        String imUserId = sp.getString("imUserId", "");
        String imUserSig = sp.getString("imUserSig", "");

        if(!TextUtils.isEmpty(imUserId)&&!TextUtils.isEmpty(imUserSig)){
            info = imUserId + "," + imUserSig;
        }

        return info;
    }

    /**
     * A missing record reads as versionCode 0 and noticeTime 0, which isUpdateNewVersion treats as
     * no reminder yet. The values are boxed as Integer and Long under exactly these two keys.
     */
    public static Map<String,Object> getVersionRemind(Context context){
        Map<String,Object> map = new HashMap<String, Object>();
        SharedPreferences sp = context.getSharedPreferences("VersionRemindNum", Context.MODE_PRIVATE);
        int versionCode = sp.getInt("versionCode", 0);
        long noticeTime = sp.getLong("noticeTime", 0);
        map.put("versionCode", versionCode);
        map.put("noticeTime", noticeTime);
        return map;
    }

    public static void initDeviceInfo(Context context){
        SharedPreferences sp = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        // Ids that were never saved come back as 0.
        int devuid = sp.getInt("devuid", 0);
        int chluid = sp.getInt("chluid", 0);
        TycApplication.devUid = devuid;
        TycApplication.chlUid = chluid;
    }

    public static void initUserInfo(Context context){
        SharedPreferences sp = context.getSharedPreferences("WkUser", Context.MODE_PRIVATE);
        String prvSign = sp.getString("prvSign", "");
        // The stored value is the sign that setUser accepted, so an empty stored sign leaves
        // loginUserId and prvSign empty after the parse.
        splitUserInfo(prvSign);
    }

    public static boolean isMarketChannel(String channel) {
        boolean isValidChannel = false;
        // Needs exactly 7 characters: the first four must parse to 1000–1020 and the last three
        // must be "001". For example, "1005001" gives true, while "1021001" and "1005002" give
        // false.
        if(!TextUtils.isEmpty(channel) && channel.length()==7){
            int chl = StringUtil.parseInt(channel.substring(0, 4));
            String after = channel.substring(4);
            if(chl>=1000 && chl<=1020){
                if("001".equals(after)){
                    isValidChannel = true;
                }
            }
        }
        return isValidChannel;
    }

    public static boolean isUpdateNewVersion(Context context,int versionCodeNow,int needDays){
        boolean isUpdate = false;
        Map<String,Object> backupMap = UserUtil.getVersionRemind(context);
        // Both entries are always present because getVersionRemind puts both keys, so toString()
        // here does not see null.
        int versionCodeBackup = StringUtil.parseInt(backupMap.get("versionCode").toString());
        long noticeTimeBakcup = Long.parseLong(backupMap.get("noticeTime").toString());

        // The result is true when no reminder was recorded (either value is 0) or when the current
        // version is newer than the recorded one. For the same version, it is true once at least
        // needDays days have passed since noticeTime. An older current version gives false.
        if( noticeTimeBakcup==0 || versionCodeBackup==0 ) {
            isUpdate = true;
        } else {
            if(versionCodeNow==versionCodeBackup){
                long noticeTimeNow = System.currentTimeMillis();
                long noticeTimeold = noticeTimeBakcup;
                int days = (int) StringUtil.daysBetween(noticeTimeNow, noticeTimeold);
                if(days>=needDays){
                    isUpdate = true;
                }
            }else if(versionCodeNow>versionCodeBackup){
                isUpdate = true;
            }
        }
        return isUpdate;
    }

    public static void saveVersionRemind(Context context,int versionCode,long noticeTime){
        SharedPreferences tmp = context.getSharedPreferences("VersionRemindNum", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tmp.edit();
        editor.putInt("versionCode", versionCode);
        editor.putLong("noticeTime", noticeTime);
        // commit writes synchronously, so a later isUpdateNewVersion call reads the new record.
        editor.commit();
    }

    public static void setDeviceInfo(Context context,int devUid,int chlUid){
        SharedPreferences sp = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        // The ids are saved first and then mirrored into the statics, so initDeviceInfo restores
        // the same values on the next start.
        sp.edit().putInt("devuid", devUid).putInt("chluid", chlUid).commit();
        TycApplication.devUid = devUid;
        TycApplication.chlUid = chlUid;
    }

    /**
     * 标示IM处于登录状态，应用退出后下次启动应自动登录IM
     */
    public static void setImAutoLogin(Context context){
        SharedPreferences sp = context.getSharedPreferences("WkUser", Context.MODE_PRIVATE);
        // apply writes asynchronously. setUser sets this flag back to false for each new login.
        sp.edit().putBoolean("imAutoLogin", true).apply();
    }

    public static void setImNotify(Context context,boolean isShow){
        SharedPreferences sp = context.getSharedPreferences("WkUser", Context.MODE_PRIVATE);
        sp.edit().putBoolean("isShowNotify", isShow).apply();
        // The static is updated too, so the running process sees the change without reading the
        // file again.
        TycApplication.imNotifyEnabled = isShow;
    }

    public static void setUser(Context context, String urlSign, String userId, String userSig){
        // An empty sign returns at once, keeping the previous user's data and push flags.
        if(!StringUtil.isEmpty(urlSign)){
            // This must run before the editor reads prvSign below.
            splitUserInfo(urlSign);
            SharedPreferences sp = context.getSharedPreferences("WkUser", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // This stores prvSign, not urlSign. A rejected sign is therefore saved as an empty
            // string, and initUserInfo later restores nothing.
            editor.putString("prvSign", TycApplication.prvSign).putString("imUserId", userId).putString("imUserSig", userSig);
            // Auto-login is off until setImAutoLogin marks the IM as logged in again.
            editor.putBoolean("imAutoLogin", false);
            editor.apply();

            // Push binding state belonged to the previous user, so both flags are reset for the
            // new one.
            TycApplication.isPushBound = false;
            TycApplication.isBindingPush = false;
        }
    }

    /**
     * Parses "userId,signature". Both fields are cleared first, so empty, malformed or
     * non-positive-id input leaves them empty instead of keeping the previous user's values. Only
     * exactly two comma-separated parts with a positive id are accepted. For example, "42,abc"
     * sets loginUserId to "42" and prvSign to "42,abc".
     */
    private static void splitUserInfo(String urlSign){
        //格式: 用户ID,签名
        TycApplication.loginUserId = "";
        TycApplication.prvSign = "";

        if (!TextUtils.isEmpty(urlSign)){
            TycApplication.loginUserId = "";
            // String.split drops trailing empty strings, so "42," yields one part and is rejected.
            // "42,abc,x" yields three parts and is also rejected.
            String[] sts = urlSign.split(",");
            if(sts.length==2){
                int userId = StringUtil.parseInt(sts[0]);
                // An id of zero or below is rejected. prvSign keeps the whole "id,signature"
                // string, not only the signature.
                if(userId>0){
                    TycApplication.loginUserId = String.valueOf(userId);
                    TycApplication.prvSign = urlSign;
                }
            }
        }
    }


}
