/*
 * Wraps Android intents and system services behind per-call helpers: launching activities and
 * system pickers; opening the call log, messaging app, store page, dialer and home screen; reading
 * ringtone titles, string-array items and media file paths; reporting screen, lock and call state;
 * converting between px and dp; and sizing an ImageView to the display width. Each method takes
 * the Context or Activity it needs as an argument and builds its own Intent, so the methods can be
 * called in any order. rateAppOnPlayStore relies on getPackageNames to learn whether the store app
 * can handle its link.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;
import java.util.Locale;

public class Lanvivel2Util {
    private String TAG = "Deowave2Util";
    private String mToastText = "";
    private long mToastTime = 0;
    private int mToastDuration = 0;

    /**
     * Extras are added only for non-null arguments, so the target activity reads them under the
     * keys "action", "param1" and "param2" and must allow for any of them being absent. NEW_TASK
     * lets a non-Activity context such as a service start the activity, and SINGLE_TOP makes an
     * instance already on top receive the intent instead of a new copy being created.
     */
    public void startActivity(Context context, Class<?> cls, String action, String param1, String param2) {
        // cls => Activity Name
        Intent intent = new Intent(context, cls);
        if (action != null) {
            intent.putExtra("action", action);
        }
        if (param1 != null) {
            intent.putExtra("param1", param1);
        }
        if (param2 != null) {
            intent.putExtra("param2", param2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    // below method can place on Activity only.
    public void startActivityForResultPickRingtone(Activity activity, int requestCode, String title, int ringtoneType, boolean showDefault, String ringtoneValue) {
        /*
            title           title to be displayed on screen
            ringtoneType    RingtoneManager.TYPE_*
            showDefault     show the default item
            ringtoneValue   currently selected ringtone uri
         */
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The silent entry is always hidden, and the picker's choice comes back to the activity's
        // onActivityResult under requestCode.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,  title);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, showDefault);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneValue));
        activity.startActivityForResult(intent, requestCode);
    }

    public String getRingtoneName(Context context, String ringtoneUri) {
        // Returns "" for a null or empty uri and when no Ringtone can be built, so callers can
        // show the result without a null check.
        if (ringtoneUri == null || ringtoneUri.equalsIgnoreCase("")) {
            return "";
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
        if (ringtone == null) {
            return "";
        }
        return ringtone.getTitle(context);
    }

    public String resourceArrayToString(Context context, int arrayId, int index) {
        String[] stringArray = context.getResources().getStringArray(arrayId);
        // The index is checked against both ends before use, so out-of-range values give ""
        // instead of throwing; with a three-item array, index 3 or -1 both return "".
        if (index < 0) {
            return "";
        }
        if (index >= stringArray.length) {
            return "";
        }
        return stringArray[index];
    }

    public boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Interactive means the screen is on and ready for input, which can be true even while the
        // keyguard is showing.
        return powerManager.isInteractive();
    }

    public boolean isScreenLocked(Context context) {
        // true   잠겨있음
        // false  풀려있음
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    public boolean isDeviceSecure(Context context) {
        // API 23
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure();
    }

    public float px2dp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.0, 100 px becomes 50 dp, and dp2px turns 50 dp back into 100 px.
        return px / density;
    }

    public float dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    public void openCallLog(Context context, String packageName) {
        // packageName     빈문자열을 지정하면 시스템의 DefaultCallLog Package 를 보여준다.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType(CallLog.Calls.CONTENT_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // packageName must not be null, because equals is called on it.
        if (!packageName.equals("")) {
            intent.setPackage(packageName);
        }
        context.startActivity(intent);
    }

    public void openXmsBox(Context context) {
        // xmsBox              SMS/MMS 를 관리한다.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android M the messaging app is found through the APP_MESSAGING category; older
        // versions match the default category together with the mms-sms MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
        } else {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("vnd.android-dir/mms-sms");
        }
        context.startActivity(intent);
    }

    public boolean isPhoneIdle(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();
        // Ringing and off-hook both return false, so true means no call is in progress or
        // incoming.
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            return true; // idle
        }
        return false;
    }

    public String getDefaultPackageName(Context context, Intent intent) {
        String packageName = "";
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        // The first activity PackageManager lists is taken as the default; with no match the
        // result stays "".
        if (resolveInfoList.size() > 0) { // Found default package name
            packageName = resolveInfoList.get(0).activityInfo.applicationInfo.packageName;
            Log.d(TAG, "Util.getDefaultPackageName(): packageName=" + packageName);
        }
        return packageName;
    }

    public String getPackageNames(Context context, Intent intent) {
        String packageNames = "";
        PackageManager packageManager = context.getPackageManager();
        String packageName;
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        // Names are joined with ";" in resolution order, e.g. "a.b;c.d", and an empty string means
        // no activity can handle the intent.
        for (int i = 0; i < resolveInfoList.size(); i++) {
            packageName = resolveInfoList.get(i).activityInfo.applicationInfo.packageName;
            Log.d(TAG, "Util.getPackageNames(): packageName=" + packageName);
            if (packageNames.equals("")) {
                packageNames = packageName;
            } else {
                packageNames = packageNames + ";" + packageName;
            }
        }
        return packageNames;
    }

    public void rateAppOnPlayStore(Context context, String packageName, boolean usePlayStoreFlag) {
        // usePlayStoreFlag      com.android.vending
        String intentUri = String.format(Locale.ENGLISH, "http://market.android.com/details?id=%s", packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
        if (usePlayStoreFlag == true) {
            // contains works on the joined string, so it matches the store package anywhere in the
            // list. Without the flag, or when the store app is absent, the http link goes to
            // whatever app the system resolves for it.
            if (getPackageNames(context, intent).contains("com.android.vending")) {
                intent.setPackage("com.android.vending");
            }
        }
        context.startActivity(intent);
    }

    // Returns "" when the provider gives no row or no data column for the uri.
    public String getRealPathFromUri(Context context, Uri uri){
        String[] proj = {MediaStore.Images.Media.DATA};
        @SuppressWarnings("deprecation") Cursor cursor= context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            return "";
        }
        String path = "";
        // The column index is checked along with moveToFirst, so an empty cursor or a provider
        // without the DATA column yields "", and the cursor is closed on both paths.
        int index = cursor.getColumnIndex(proj[0]);
        if (cursor.moveToFirst() && index >= 0) {
            path = cursor.getString(index);
        }
        cursor.close();
        return path;
    }

    @SuppressWarnings("deprecation")
    public void adjustImageViewToDefaultDisplay(Activity activity, ImageView imageView, float imageWidth, float imageHeight, boolean adjustWidth) {
        int displayWidth;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // From Android R the activity's own display gives its real metrics; older versions read
        // the default display through the WindowManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Display display = activity.getDisplay();
            display.getRealMetrics(displayMetrics);
        } else {
            final WindowManager windowManager = activity.getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
        displayWidth = displayMetrics.widthPixels;
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // When adjustWidth is false the width already in the layout params is kept as is and only
        // the height is rescaled.
        if (adjustWidth == true) {
            layoutParams.width = displayWidth;
        }
        // The height keeps the image's aspect ratio: for a 1080x540 image and a width of 720 px,
        // the height becomes 720 * 0.5 = 360.
        layoutParams.height = (int)(layoutParams.width * (imageHeight / imageWidth));
        imageView.setLayoutParams(layoutParams);
    }

    public boolean shareAppUsingSMS(Context context, String packageName, String phoneNumber, String text) {
        if (text == null) {
            text = "";
        }
        // The store line is appended directly after the caller's text with no separator, so the
        // caller supplies any spacing.
        text += String.format(Locale.ENGLISH, "Google PlayStore\n\nmarket://details?id=%s", packageName);
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", text);
        try {
            context.startActivity(intent);
        } catch (Exception exception) { // ActivityNotFoundException
            return false;
        }
        return true;
    }

    public ActivityInfo getActivityInfo(PackageManager packageManager, String packageName) {
        ActivityInfo result = null;

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);

        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        // Returns the first launcher activity of the package, or null when the package has none or
        // is not installed.
        if ((resolveInfoList != null) && (resolveInfoList.size() > 0)) {
            result = resolveInfoList.get(0).activityInfo;
        }
        return result;
    }

    public void startHomeButton(Context context) {
        Intent in = new Intent();
        in.setAction(Intent.ACTION_MAIN);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.addCategory(Intent.CATEGORY_HOME);
        // The HOME category brings up the launcher, which has the same effect as pressing the home
        // button.
        context.startActivity(in);
    }

    public void startCall(Context context, String calledNumber) {
        // ACTION_CALL      실제 전화 연결 수행
        //    Input: getData() is URI of a phone number to call or a tel: URI (see Uri for info on defining a phone number Uri). 
        //    Output: nothing. 
        Log.d(TAG, "startCall(): calledNumber=" + calledNumber);
        Intent intent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL dials the number directly without confirmation, which needs the CALL_PHONE
        // permission at run time.
        intent.setData(Uri.parse("tel:" + calledNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void sendSmsMessage(Context context, String destinationAddress, String message) {
        Uri uri = Uri.parse("sms:" + destinationAddress);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // This only opens a compose screen with the number and body filled in; the user still
        // sends the message.
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }

    public void startActivityForResultContacts(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The chosen contact is returned to the activity's onActivityResult under requestCode.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        activity.startActivityForResult(intent, requestCode);
    }
}
