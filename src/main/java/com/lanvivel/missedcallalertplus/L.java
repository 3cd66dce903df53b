/*
 * Static helper hub for the app: it holds process-wide helper instances, converts stored setting
 * values to and from list positions, and decides which entry of MainData.mList should react to a
 * call or an incoming notification. Each check*RunDataPosition method first requires the main
 * switch preference (and, for missed calls and messages, an idle phone). It then scans
 * MainData.mList in order and returns the index of the first entry whose type-specific checks
 * pass, or -1. For collect-call entries the message lookup also stores the extracted number in
 * mCallingNumber for later use. The remaining helpers drive MissedCallService, MissedCallActivity
 * and CollectCallActivity through their static fields, build notification text, rearm an hourly
 * alarm and wrap window, ringtone and SMS calls.
 */
package com.lanvivel.missedcallalertplus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2Alarm;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Dialer;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2File;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2History;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2PhoneLookup;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Pref;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Toast;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Trace;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Util;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class L {
    private static final String TAG = "1#L";

    // CAUTION: variables of this class must be shared in each Activity/Service. So be static.
    public static Lanvivel2Util Util = new Lanvivel2Util();
    /**
     * Each check*RunDataPosition method reads the main switch through this helper. With no stored
     * value the default false makes all three return -1.
     */
    public static Lanvivel2Pref Pref = new Lanvivel2Pref();
    public static Lanvivel2Dialer Dialer = new Lanvivel2Dialer();
    public static Lanvivel2Trace Trace = new Lanvivel2Trace();
    public static Lanvivel2File File = new Lanvivel2File();
    public static Lanvivel2PhoneLookup PhoneLookup = new Lanvivel2PhoneLookup();
    public static Lanvivel2Toast Toast = new Lanvivel2Toast();
    public static Lanvivel2History History = new Lanvivel2History();

    // ==============================================================================
    public static String mCallingNumber = "";

    // ==============================================================================

    public static boolean isDebugMode (Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the installed app's flags, so this is true only for
        // debuggable builds.
        return (ApplicationInfo.FLAG_DEBUGGABLE & context.getApplicationInfo().flags) != 0;
    }

    /**
     * Inverse of positionToInterval, with a step of 60 seconds starting at 60. For example, 300
     * gives 300/60 - 1 = 4. Non-multiples truncate, so 90 also gives 0 and anything under 60 gives
     * -1.
     */
    public static int intervalToPosition (int interval) {
        return (interval / 60) - 1;
    }

    /**
     * Position 0 gives 60 and position 4 gives 300, so a round trip through intervalToPosition
     * returns the same value for whole minutes.
     */
    public static int positionToInterval (int position) {
        // + 1分(＝60秒)から
        return 60 * (position + 1);
    }

    /**
     * Uses 30-second steps starting at 30. For example, 90 gives 90/30 - 1 = 2, and
     * positionToDuration(2) gives 90 back.
     */
    public static int durationToPosition (int duration) {
        return (duration / 30) - 1;
    }

    public static int positionToDuration (int position) {
        // + 30秒から
        return 30 * (position + 1);
    }

    /**
     * Steps start at 0 seconds, so 0 maps to position 0. A delay of 45 truncates to position 1,
     * which converts back to 30.
     */
    public static int delayToPosition (int delay) {
        return delay / 30;
    }

    public static int positionToDelay (int position) {
        // 0秒から
        return 30 * position;
    }

    /**
     * Uses steps of 10 from 0, so 70 maps to position 7 and 75 also truncates to 7.
     */
    public static int soundToPosition (int sound) {
        return sound / 10;
    }

    public static int positionToSound (int position) {
        // 0から
        return 10 * position;
    }

    /**
     * A repeat count of 1 is position 0. A count of 0 would give -1.
     */
    public static int repeatToPosition (int repeat) {
        return repeat - 1;
    }

    public static int positionToRepeat (int position) {
        // + 1回から
        return position + 1;
    }

    /**
     * Creates one high-importance channel per ID, named after the app. The method is meant to be
     * called before posting on that channel.
     */
    public static void createNotificationChannel (Context context, String channelId) {
        // ========================================================
        // From Oreo, we must create the notification channel.
        // ========================================================
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        String channelName = context.getString(R.string.app_name);
        // On Android, high importance lets notifications on the channel make sound and show as
        // heads-up.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

        // An existing channel with this ID is left untouched, so repeated calls from every start
        // path are harmless.
        if (notificationChannel != null)
            return;

        notificationChannel = new NotificationChannel(channelId, channelName, importance);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    // ==============================================================================

    private static boolean checkTimeAndWeek (int[] mTime, int mWeek) {
        // -----------------------------------
        // Target time/data:
        int targetStartTime = mTime[0] * 60 + mTime[1];
        // mTime holds start hour, start minute, end hour and end minute, and both ends become
        // minutes since midnight. For example, {22, 0, 6, 30} gives 1320 and 390.
        int targetEndTime = mTime[2] * 60 + mTime[3];

        // -----------------------------------
        // Compare time/data:
        Calendar calendarInstance = Calendar.getInstance();

        int hour = calendarInstance.get(Calendar.HOUR_OF_DAY);
        int min = calendarInstance.get(Calendar.MINUTE);
        int dayOfWeek = calendarInstance.get(Calendar.DAY_OF_WEEK);

        // The current time is in the same unit, so 23:15 becomes 1395.
        int compareTime = hour * 60 + min;

        Log.d(TAG, "checkFlashOnCallRunDataPosition(): hour=" + hour + ", min=" + min + ", dayOfWeek=" + dayOfWeek);

        // Sunday:1, Monday:2, Tuesday:3, Wednesday:4, Thursday, Friday, Saturday:7
        int flag = 1 << (dayOfWeek - 1);

        // mWeek is a bitmask with Sunday as bit 0 (value 1) through Saturday as bit 6 (value 64).
        // On a Wednesday (dayOfWeek 4) the flag is 8, and mWeek 62 (Monday to Friday) passes. The
        // check uses today's day even inside an overnight window after midnight.
        if ( (mWeek & flag) != flag) {
            Log.e(TAG, "checkFlashOnCallRunDataPosition(): mWeek doesn't have dayOfWeek");
            return false;
        }

        if (targetStartTime <= targetEndTime) {
            // ワンデーの時間帯(今日)
            if (compareTime >= targetStartTime && compareTime <= targetEndTime) {
                // 範囲内
            } else {
                // A same-day window such as 540 to 1020 (09:00 to 17:00) rejects 17:01 (1021)
                // here. Both bounds are inclusive, so equal start and end allow only that one
                // minute.
                return false;
            }
        } else {
            // ダブルデーの時間帯(今日と明日にまたがる時間帯)
            if (compareTime >= targetStartTime || compareTime <= targetEndTime) {
                // 範囲内
            } else {
                // An overnight window wraps past midnight. With 1320 to 390, both 23:15 (1395) and
                // 01:00 (60) pass, while 12:00 (720) falls through to this rejection.
                return false;
            }
        }

        return true;
    }

    // ==============================================================================

    public static int checkFlashOnCallRunDataPosition (Context context) {
        // Unlike the missed-call and message lookups, this one does not require the phone to be
        // idle.
        if (Pref.getBoolean(context, C.prefMainSwitch, false) == false)
            return -1;

        int maxCount = MainData.mList.size();
        int position = -1;

        // List order is the priority: the loop breaks on the first flash-on-call entry that is
        // switched on and inside its time window. Entries of other types are skipped.
        for (int i = 0; i < maxCount; i++) {
            MainDataStruct data = MainData.mList.get(i);

            if (data.mServiceType == C.SERVICE_TYPE_FLASH_ON_CALL) {
                if (data.mSwitch) {
                    if (L.checkTimeAndWeek(data.mTime, data.mWeek)) {
                        position = i;
                        break;
                    }
                }
            }
        }

        Log.d(TAG, "checkFlashOnCallRunDataPosition(): position=" + position);

        return position;
    }

    // ==============================================================================

    public static int checkMissedCallRunDataPosition (Context context) {
        if (Pref.getBoolean(context, C.prefMainSwitch, false) == false)
            return -1;

        // A missed-call alert is only chosen while the phone is idle, so an ongoing or ringing
        // call yields -1.
        if (Util.isPhoneIdle(context) == false)
            return -1;

        int maxCount = MainData.mList.size();
        int position = -1;

        for (int i = 0; i < maxCount; i++) {
            MainDataStruct data = MainData.mList.get(i);

            if (data.mServiceType == C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT) {
                if (data.mSwitch) {
                    // Also requires the entry's missed-call option, so an alert entry that enables
                    // only message alerts is skipped here.
                    if (data.mMissedCallFlag) {
                        if (L.checkTimeAndWeek(data.mTime, data.mWeek)) {
                            position = i;
                            break;
                        }
                    }
                }
            }
        }

        Log.d(TAG, "checkMissedCallRunDataPosition(): position=" + position);

        return position;
    }

    // ==============================================================================

    private static String getXmsCallerID (String xmsCallerID) {
        // Null or empty input is returned unchanged.
        if (xmsCallerID == null || xmsCallerID.length() == 0)
            return xmsCallerID;

        // Text made only of digits, plus signs, parentheses, hyphens and spaces is treated as a
        // phone number. Anything else is treated as a name.
        boolean compareMode = xmsCallerID.matches("^[0-9+()\\- ]+$");

        if (compareMode) {
            // 入力されたのが電話番号データの場合
            // 　スペースを含めて、電話番号の可能性の全ての半角文字と思われるものを削除
            xmsCallerID = xmsCallerID.replaceAll("[+()\\- ]+", "");
        } else {
            // 電話番号以外の場合
            // 　スペースを削除
            xmsCallerID = xmsCallerID.replaceAll(" ", "");
        }

        // For example, "+81 (90) 1234-5678" becomes "819012345678" and "Office Line" becomes
        // "OfficeLine". Numbers typed with or without separators therefore compare equal.
        return xmsCallerID;
    }

    private static boolean checkXmsExcludingCallIDs (MainDataStruct data, String title) {
        // Returns true when the sender in title should be excluded. A switched-off exclusion or an
        // empty list never excludes.
        if (data.mExcludeFlag == false)
            return false;

        if (data.mExcludeString == null || data.mExcludeString.isEmpty() == true)
            return false;

        // While exclusion is active, a message without a sender is treated as excluded. The caller
        // negates this result, so such a message never selects an alert entry.
        if (title == null || title.isEmpty() == true)
            // titleが無いものは、true＝チェック条件に含むにする。
            return true;

        // The exclusion setting holds several caller IDs joined by C.separator, and each piece is
        // compared separately.
        String[] eachTokenString = data.mExcludeString.split(C.separator);

        boolean matched = false;
        // The sender is normalised once outside the loop, and each token gets the same
        // normalisation inside it.
        String xmsCallerID = getXmsCallerID(title);

        for (int i = 0; i < eachTokenString.length; i++) {
            // 　スペースを削除(ブランク文字の同一性に関して、ロケール中立と考えられる最大公約数的文字コードかどうかの不明さを回避)
            String tokenCallerID = getXmsCallerID(eachTokenString[i]);

            Log.d(TAG, "checkXmsExcludingCallIDs:ExceptionCheck:title=" + title + ", xmsCallerID=" + xmsCallerID);
            Log.d(TAG, "checkXmsExcludingCallIDs:ExceptionCheck:token=" + eachTokenString[i] + ", tokenCallerID=" + tokenCallerID);

            // Comparison is whole-string and case-insensitive, not a substring test. Sender
            // "819012345678" matches token "+81-90-1234-5678" but not "9012345678".
            if (xmsCallerID.equalsIgnoreCase(tokenCallerID)) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    private static boolean checkIncludeStringInTitle (MainDataStruct data, String title) {
        // Returns true when the title contains any token of the mExcludeString list. A
        // switched-off flag or an empty list passes every title.
        if (data.mExcludeFlag == false) {
            // (このチェックを)実施しなくてもOKということなので、
            //   処理は進むよう、true＝チェックで引っかからないことにする。
            return true;
        }

        if (data.mExcludeString == null || data.mExcludeString.isEmpty() == true)
            return true;

        // Once a token list is set, a missing title can never contain a token, so it fails.
        if (title == null || title.isEmpty() == true)
            return false;

        String[] eachTokenString = data.mExcludeString.split(C.separator);

        boolean matched = false;

        // スペースを削除し、大文字で比較する
        String messageUpperCase = title.replace(" ", "").toUpperCase();

        for (int i = 0; i < eachTokenString.length; i++) {
            // Spaces are removed and both sides are upper-cased, so title "New Message" with token
            // "message" compares "NEWMESSAGE" against "MESSAGE" and matches. An empty token
            // matches any title.
            String tokenUpperCase = eachTokenString[i].replace(" ", "").toUpperCase();

            Log.d(TAG, "checkIncludeStringInTitle:messageUpperCase=" + messageUpperCase);
            Log.d(TAG, "checkIncludeStringInTitle:tokenUpperCase=" + tokenUpperCase);

            if (messageUpperCase.contains(tokenUpperCase)) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    private static boolean checkIncludeStringInText (MainDataStruct data, String text) {
        // This is the same containment test as checkIncludeStringInTitle, applied to the message
        // body with the mIncludeFlag and mIncludeString settings.
        if (data.mIncludeFlag == false) {
            // (このチェックを)実施しなくてもOKということなので、
            //   処理は進むよう、true＝チェックで引っかからないことにする。
            return true;
        }

        if (data.mIncludeString == null || data.mIncludeString.isEmpty() == true)
            return true;

        // When keywords are configured, an empty body fails the check.
        if (text == null || text.isEmpty() == true)
            return false;

        String[] eachTokenString = data.mIncludeString.split(C.separator);

        boolean matched = false;

        // スペースを削除し、大文字で比較する
        String messageUpperCase = text.replace(" ", "").toUpperCase();

        for (int i = 0; i < eachTokenString.length; i++) {
            String tokenUpperCase = eachTokenString[i].replace(" ", "").toUpperCase();

            Log.d(TAG, "checkIncludeStringInText:messageUpperCase=" + messageUpperCase);
            Log.d(TAG, "checkIncludeStringInText:tokenUpperCase=" + tokenUpperCase);

            if (messageUpperCase.contains(tokenUpperCase)) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    /**
     * Returns the digits of the leftmost run of number characters, but only when the text before
     * that run equals include_fromString ignoring case and spaces. Otherwise it returns "". Both
     * arguments must be non-null.
     */
    public static String findNumber(String text, String include_fromString) {
        String phoneNumberOnly="";

        // まず空白を削除
        text = text.replaceAll(" ", "");
        // Spaces are removed from both strings before matching, so a prefix typed with spaces
        // still lines up with the text.
        include_fromString = include_fromString.replaceAll(" ", "");

        // A run may mix digits with parentheses, hash, star and hyphen. find() picks the leftmost
        // run.
        Pattern numberPattern = Pattern.compile("[0-9()#*-]+");
        Matcher matcher = numberPattern.matcher(text);

        if(matcher.find()) {
            String phoneNumber = matcher.group(0);
            // Any earlier occurrence of this run would itself be an earlier match, so indexOf
            // returns the match start.
            int startIndex = text.indexOf(phoneNumber);
            String firstString = text.substring(0, startIndex);

            Log.e(TAG, "findNumber(): firstNumber=" + phoneNumber  + ", firstString=" + firstString);

            // Separators are stripped and only digits remain. A run made only of symbols, such as
            // a lone "-", leaves "".
            phoneNumberOnly = phoneNumber.replaceAll("[()#*-]+", "");

            Log.e(TAG, "findNumber(): pureNumber=" + phoneNumberOnly);

            // 番号の前の文字列が一致する場合のみ番号を返す
            if (firstString.equalsIgnoreCase(include_fromString)) {
            } else {
                // For text "Call from 090-1234-5678" and prefix "Call from", both sides become
                // "Callfrom" and the method returns "09012345678". Any other leading text ends
                // here with "".
                phoneNumberOnly="";
            }
        }
        return phoneNumberOnly;
    }

    /**
     * Unlike the keyword filters, a switched-off or empty include setting fails here, so a
     * collect-call entry needs a configured prefix to match.
     */
    private static boolean checkIncludeStringWithNumberInText (MainDataStruct data, String text) {
        if (data.mIncludeFlag == false) {
            return false;
        }

        if (data.mIncludeString == null || data.mIncludeString.isEmpty() == true)
            return false;

        if (text == null || text.isEmpty() == true)
            return false;

        // mCallingNumberに保存する
        mCallingNumber = findNumber(text, data.mIncludeString);
        return !mCallingNumber.isEmpty();
    }

    /**
     * Picks the first switched-on entry that reacts to a posted message from packageName. A single
     * entry is matched against title and text according to its type.
     */
    public static int checkMessageRunDataPosition (Context context, String packageName, String title, String text, String key, boolean unreadXmsMessageFlag) {
        if (Pref.getBoolean(context, C.prefMainSwitch, false) == false)
            return -1;

        if (Util.isPhoneIdle(context) == false)
            return -1;

        int maxCount = MainData.mList.size();
        int position = -1;

        for (int i = 0; i < maxCount; i++) {
            MainDataStruct data = MainData.mList.get(i);

            if (data.mSwitch == false)
                continue;

            switch (data.mServiceType) {
                case C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT:
                    // Requires both the entry's option and the caller's flag saying this
                    // notification is an unread message.
                    if (data.mUnreadXmsMessageFlag && unreadXmsMessageFlag) {
                        // The title is checked against the exclusion list as the sender, and the
                        // body against the keyword list.
                        if (!checkXmsExcludingCallIDs(data, title) &&
                                checkIncludeStringInText(data, text)) {
                            if (checkTimeAndWeek(data.mTime, data.mWeek)) {
                                position = i;
                            }
                        }
                    }
                    break;

                case C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT:
                    // An entry with no package name can never match.
                    if (data.mPackageName == null || data.mPackageName.isEmpty() == true) {
                    } else {
                        if (data.mPackageName.equalsIgnoreCase(packageName)) {
                            if (checkIncludeStringInTitle(data, title)) {
                                if (checkIncludeStringInText(data, text)) {
                                    if (checkTimeAndWeek(data.mTime, data.mWeek)) {
                                        position = i;
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Find-my-phone skips the time window and package test. With its keyword option
                // off, checkIncludeStringInText passes, so any message selects it.
                case C.SERVICE_TYPE_FIND_MY_PHONE:
                    if (checkIncludeStringInText(data, text)) {
                        position = i;
                    }
                    break;

                // These types never react to messages.
                case C.SERVICE_TYPE_FLASH_ON_CALL:
                case C.SERVICE_TYPE_SERVICE_PAUSE:
                    // nop
                    break;

                // A collect-call entry has no time-window check, and a match leaves the extracted
                // number in mCallingNumber.
                case C.SERVICE_TYPE_FREE_COLLECT_CALL:
                    if (checkIncludeStringWithNumberInText(data, text)) {
                        position = i;
                    }
                    break;

                default:
                    Log.e(TAG, "checkMessageRunDataPosition(): unknown data.mServiceType=" + data.mServiceType);
            }
            // Stops at the first selected entry, so earlier entries take priority over later ones.
            if (position != -1)
                break;
        }

        Log.d(TAG, "checkMessageRunDataPosition(): position=" + position);
        return position;
    }

    // ==============================================================================

    public static void controlRunningMissedCallService (Context context, String mode) {
        // Forwards mode to RobotService only while MissedCallService.mRunState is above zero.
        if (MissedCallService.mRunState > 0) {
            RobotService.missedCallService(context, mode, null);
        }
    }

    public static boolean control2RunningMissedCallService (Context context, int newPosition, String mode) {
        if (MissedCallService.mRunState > 0) {
            // An entry earlier in the list outranks the one now running. For example, if position
            // 3 is running and newPosition is 1, mode is forwarded and true is returned. A
            // newPosition of 5 leaves the service alone and returns false.
            if (MissedCallService.mSelPosition > newPosition) {
                // 過去に音鳴りを始めたのが、今回鳴らそうとするものより後ろ(＝配列の後ろ＝大きい方)の場合
                RobotService.missedCallService(context, mode, null);
                return true;
            }
        }
        return false;
    }

    // ==============================================================================

    public static void restartMissedCallACtivity(Context context) {
        // With no stored activity, a fresh MissedCallActivity is started with C.actionStart.
        if (MissedCallActivity.mExternalActivity == null) {
            // you can start activity directly.
            Log.e(TAG, "restartMissedCallACtivity(): mExternalActivity is null");

            Util.startActivity(context, MissedCallActivity.class, C.actionStart, null, null);
        } else {
            // set and call restart action!!
            Log.e(TAG, "restartMissedCallACtivity(): mExternalActivity is NOT null");
            // The restart flag is set to true before finish(). stopMissedCallACtivity differs only
            // in setting it to false.
            MissedCallActivity.mExternalRestartFlag = true;
            MissedCallActivity.mExternalActivity.finish();
        }
    }

    public static void stopMissedCallACtivity() {
        if (MissedCallActivity.mExternalActivity == null) {
            return;
        } else {
            // set AND call "stop" action!!
            MissedCallActivity.mExternalRestartFlag = false;
            MissedCallActivity.mExternalActivity.finish();
        }
    }

    public static void restartCollectCallActivity(Context context, String number) {
        if (CollectCallActivity.mExternalActivity == null) {
            // The collect-call number is passed along when starting the activity directly.
            Util.startActivity(context, CollectCallActivity.class, C.actionStart, number, null);
        } else {
            // set and call restart action!!
            CollectCallActivity.mExternalRestartFlag = true;
            CollectCallActivity.mExternalActivity.finish();
        }
    }

    public static void stopCollectCallACtivity() {
        if (CollectCallActivity.mExternalActivity == null) {
            return;
        } else {
            // set AND call "stop" action!!
            CollectCallActivity.mExternalRestartFlag = false;
            CollectCallActivity.mExternalActivity.finish();
        }
    }

    // ==============================================================================

    public static void resetAlarm (Context context, String actionName) {
        // Cancelling first means repeated calls leave a single pending alarm for this action
        // instead of stacking them.
        Lanvivel2Alarm alarm = new Lanvivel2Alarm(context, RobotBroadcastReceiver.class, actionName);
        alarm.cancel();
        // 60 * 60 * 1000 = 3,600,000 ms, which is one hour from now.
        alarm.set(60 * 60 * 1000L);
    }

    // ==============================================================================

    public static void setUserPicture (Context context, ImageView imageView, MainDataStruct data) {
        int picture;

        // The default image depends on the entry type, and it is also the fallback when the user
        // picture cannot be used.
        if (data.mServiceType == C.SERVICE_TYPE_FIND_MY_PHONE)
            picture = R.drawable.im_find_my_phone;
        else
            picture = R.drawable.im_main;

        if (data.mUserPictureFileName == null || data.mUserPictureFileName.isEmpty() == true) {
            imageView.setImageResource(picture);
        } else {
            // Inside this class, File.getExtDir is a call on the static Lanvivel2File field,
            // because in an expression a variable obscures a type with the same simple name. The
            // declared types and new File still mean java.io.File.
            File dir = File.getExtDir(context, Environment.DIRECTORY_PICTURES);
            File file = new File (dir, data.mUserPictureFileName);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // decodeFile returns null for a missing or undecodable file, so the default image is
            // shown instead.
            if (bitmap == null)
                imageView.setImageResource(picture);
            else
                imageView.setImageBitmap(bitmap);
        }
    }

    // ==============================================================================

    public static String[] getMissedCallInfo (Context context, int position, MainDataStruct data, int missedCallCount, int xmsMessageCount, int xmsMessageAllCount, int appMessageCount, int appMessageAllCount) {
        // Returns {heading, body}. Both stay "" for a service type with no case below.
        String[] mci = {"", ""};

        switch (data.mServiceType) {
            case C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT:
                // In the missed-call case, zero missed calls and zero messages set neither string,
                // so the result stays empty apart from the number prefix.
                if (missedCallCount > 0 && xmsMessageCount == 0) {
                    mci[0] = context.getString(R.string.notification_call_reminder);
                    mci[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_call_reminder_format), missedCallCount);
                } else if (missedCallCount > 0 && xmsMessageCount > 0) {
                    mci[0] = context.getString(R.string.notification_call_xms_message_reminder);
                    mci[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_call_reminder_format), missedCallCount) +
                            ", " +
                            String.format(Locale.ENGLISH, context.getString(R.string.notification_xms_message_reminder_format), xmsMessageCount);
                } else if (missedCallCount == 0 && xmsMessageCount > 0) {
                    mci[0] = context.getString(R.string.notification_xms_message_reminder);
                    mci[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_xms_message_reminder_format), xmsMessageCount);
                }
                break;

            case C.SERVICE_TYPE_FIND_MY_PHONE:
                mci[0] = context.getString(R.string.notification_find_my_phone_reminder);
                // This format has no arguments, so the resource text is used as is, apart from
                // format escapes.
                mci[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_find_my_phone_reminder_format));
                break;

            case C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT:
                mci[0] = context.getString(R.string.notification_app_message_reminder);
                mci[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_app_message_reminder_format), appMessageCount);
                break;

            case C.SERVICE_TYPE_FREE_COLLECT_CALL:
                mci[0] = context.getString(R.string.notification_free_collect_call_reminder);
                mci[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_free_collect_call_reminder_format));
                break;
        }
        // A custom entry title replaces only the heading. The count line is kept.
        if (data.mTitle == null || data.mTitle.isEmpty() == true) {
            // タイトル指定が無いと判断し、デフォルトタイトルを使う
        } else {
            mci[0] = data.mTitle;
        }

        // The heading gets a 1-based prefix with ASCII digits. Position 0 with heading "Reminder"
        // becomes "1. Reminder".
        mci[0] = String.format(Locale.ENGLISH, "%d. %s", position + 1, mci[0]);

        return mci;
    }

    // ==============================================================================
    // system ringtone.
    public static String getDefaultRingtone (Context context) {
        Uri uri;

        try {
            // Without permission to read the setting, the method falls back to "" just as if no
            // ringtone were set.
            uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        } catch (SecurityException ex) {
            uri = null;
        }
        if (uri == null)
            return "";

        String uriString = uri.toString();

        String uriStrings[] = uriString.split("\\?");

        // Only the part before the first "?" is kept. A URI without a query is returned whole.
        return uriStrings[0]; // delete string beginning to "?".
    }

    // =============================================================================
    // servicePause position and switch
    public static int[] findServicePause () {
        // Returns {index, switch}, where switch is 1 for on and 0 for off, for the first pause
        // entry. Without one, the result is {-1, 0}.
        int[] pause = {-1, 0}; // initial: not exist and switch off.

        int maxCount = MainData.mList.size();

        for (int i = 0; i < maxCount; i++) {
            if (MainData.mList.get(i).mServiceType == C.SERVICE_TYPE_SERVICE_PAUSE) {
                pause[0] = i; // index
                pause[1] = MainData.mList.get(i).mSwitch ? 1 : 0; // switch
                break;
            }
        }
        return pause;
    }

    // ==============================================================================

    public static void clearWindowFlags (AppCompatActivity activityCompat) {
        // Clears the lock-screen, keyguard and screen-on window flags. Clearing a flag that was
        // never set does nothing.
        activityCompat.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        activityCompat.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        activityCompat.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activityCompat.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    // ==============================================================================
    // ACTION_SENDTOでSMS作成画面を開く。

    public static void sendSmsMessage (Context context, String phoneNumber, String body) {
        // ACTION_SENDTO with an sms: URI opens the SMS composer for phoneNumber. The sms_body
        // extra pre-fills the message text.
        Uri uri = Uri.parse("sms" + ":" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", body);
        context.startActivity(intent);
    }
}
