/*
 * Answers whether a given package is among the apps that handle messaging on this device.
 * isXmsPackage builds a launch intent and, through getDefaultPackageName, queries the package
 * manager for it twice: once for default-only matches and once for all matches. It then checks
 * whether the package name is a substring of each result. The PackageManager is fetched on first
 * use and kept.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class Lanvivel2DefaultApp {

    private final String TAG = "Deowave2DefaultApp";

    private Context mContext = null;
    private PackageManager mPackageManager = null;

    public Lanvivel2DefaultApp(Context context) {
        mContext = context;
    }

    /**
     * Joins the package names of every activity that resolves the intent, each prefixed by a
     * semicolon, so two matches give ";com.a;com.b" and no match gives an empty string.
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, while MATCH_ALL turns
     * off the platform's filtering.
     */
    private String getDefaultPackageName(Intent intent, boolean matchDefaultOnly) {

        if (mPackageManager == null) {
            mPackageManager = mContext.getPackageManager();
        }

        int flags;
        if (matchDefaultOnly) {
            flags = PackageManager.MATCH_DEFAULT_ONLY;
        } else {
            flags = PackageManager.MATCH_ALL;
        }

        List<ResolveInfo> resolveInfos = mPackageManager.queryIntentActivities(intent, flags);

        if (resolveInfos == null || resolveInfos.size() == 0) {

            Log.e(TAG, "getDefaultPackageName(): not found, matchDefaultOnlyFlag=" + matchDefaultOnly);
            return "";
        }

        String rv = "";

        for (int i = 0; i < resolveInfos.size(); i++) {

            ActivityInfo activityInfo = resolveInfos.get(i).activityInfo;
            ApplicationInfo applicationInfo = activityInfo.applicationInfo;
            String packageName = applicationInfo.packageName;

            Log.d(TAG, "getDefaultPackageName(): packageName=" + packageName + ", matchDefaultOnlyFlag=" + matchDefaultOnly);

            rv += ";" + packageName;
        }

        Log.e(TAG, "getDefaultPackageName(): result=" + rv + ", matchDefaultOnlyFlag=" + matchDefaultOnly);

        return rv;
    }

    public boolean isXmsPackage(String packageName){

        boolean isValidPackage = false;

        if (mPackageManager == null) {
            mPackageManager = mContext.getPackageManager();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // CATEGORY_APP_MESSAGING exists from Android M on. Below that, or when no activity
        // resolves it, the intent falls back to the default category with the mms-sms type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
            isValidPackage = (intent.resolveActivity(mPackageManager) != null);
        }

        Log.e(TAG, "isXmsPackage(): isValidPackage=" + isValidPackage);

        if (!isValidPackage) {
            intent.removeCategory(Intent.CATEGORY_APP_MESSAGING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("vnd.android-dir/mms-sms");
        }

        String xmsPackageNameMatchDefaultOnly = getDefaultPackageName(intent, true);
        Log.e(TAG, "isXmsPackage(): matchDefaultOnly=" + xmsPackageNameMatchDefaultOnly);
        
        String xmsPackageNameMatchDefaultAll = getDefaultPackageName(intent, false);
        Log.e(TAG, "isXmsPackage(): matchDefaultAll=" + xmsPackageNameMatchDefaultAll);
        
        // contains checks the joined list, so the package only has to appear somewhere in it; a
        // match in either query is enough for true.
        if (xmsPackageNameMatchDefaultOnly != null && ! xmsPackageNameMatchDefaultOnly.isEmpty() && xmsPackageNameMatchDefaultOnly.contains(packageName)) return true;
        if (xmsPackageNameMatchDefaultAll != null && ! xmsPackageNameMatchDefaultAll.isEmpty() && xmsPackageNameMatchDefaultAll.contains(packageName)) return true;
        return false;
    }

}
