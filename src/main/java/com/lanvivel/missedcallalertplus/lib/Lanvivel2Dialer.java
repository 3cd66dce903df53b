/*
 * Decides which dialer and call package names to report, based on which activities handle
 * ACTION_CALL_BUTTON and on flags kept through mPref. initialize runs once per stored
 * prefDialerInitializeFlag and records, under the key the caller supplies, whether
 * SKT_T_DIALER_PACKAGE_NAME is among the dialers. The getters return an empty string until that
 * has happened. firstFlag reports, one time only, that this instance's initialize found that
 * package.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class Lanvivel2Dialer {

    final String TAG = "LanvivelDialer";
    
    final String SKT_T_DIALER_PACKAGE_NAME = "com.skt.prod.dialer";
    final String SKT_T_PHONE_PACKAGE_NAME = "com.skt.prod.phone";
    final String prefDialerInitializeFlag = "prefDialerInitializeFlag";
    
    Lanvivel2Pref mPref = new Lanvivel2Pref();
    
    private boolean mFirstFlag = false;
    
    /**
     * Once the first run stores prefDialerInitializeFlag as true, later calls return at once, so
     * the caller's key is written only once unless that flag is cleared.
     */
    public void initialize(Context context, String prefSKTTDialerUseKey) {
    	
        if (mPref.getBoolean(context, prefDialerInitializeFlag, false)) return ;
        mPref.putBoolean(context, prefDialerInitializeFlag, true);
        
        boolean sktTDialerFalg = SKTTDialerFalg(context);
        mPref.putBoolean(context, prefSKTTDialerUseKey, sktTDialerFalg);
        if (sktTDialerFalg) mFirstFlag = true;
    }
    
    /**
     * If the dialer list contains SKT_T_DIALER_PACKAGE_NAME, this returns that name when the
     * caller's flag is set, and otherwise the first package in the list, so "x;y" gives "x". If
     * the package is absent, a set flag is cleared and an empty string is returned.
     */
    public String getDefaultDialerPackageName(Context context, String prefSKTTDialerUseKey) {

        if (mPref.getBoolean(context, prefDialerInitializeFlag, false) == false) return "";

        boolean sktTDialerUseFlag = mPref.getBoolean(context, prefSKTTDialerUseKey, false);
        String dialerPackageNames = getDialerPackageNames(context);
        
        if (dialerPackageNames.contains(SKT_T_DIALER_PACKAGE_NAME)) {
            
            if (sktTDialerUseFlag) return SKT_T_DIALER_PACKAGE_NAME;
        	return dialerPackageNames.split(";")[0];
            
        } else {
        	
            if (sktTDialerUseFlag == true) {
            	mPref.putBoolean(context, prefSKTTDialerUseKey, false);
            }
            return "";
            
        }
    }

    public boolean SKTTDialerFalg(Context context) {
        
        String dialerPackageNames = getDialerPackageNames(context);
        boolean rv = dialerPackageNames.contains(SKT_T_DIALER_PACKAGE_NAME);
        Log.e(TAG, "SKTTDialerFalg(): result=" + rv);
        return rv;
    }
    
    /**
     * Returns the flag and resets it, so only the first call after an initialize that found the
     * package returns true.
     */
    public boolean firstFlag() {
    	
    	boolean rv = mFirstFlag;
    	mFirstFlag = false;
    	return rv;
    }
    
    /**
     * Returns SKT_T_PHONE_PACKAGE_NAME only when initialized and the caller's flag is true; the
     * dialer list is not consulted.
     */
    public String getDefaultCallPackageName(Context context, String prefSKTTPhoneUseKey) {

        if (mPref.getBoolean(context, prefDialerInitializeFlag, false) == false) return "";
        
        boolean returnFlag = mPref.getBoolean(context, prefSKTTPhoneUseKey, false);
        if (returnFlag) return SKT_T_PHONE_PACKAGE_NAME;
        
        return "";
    }
    
    /**
     * Joins the resolved package names with semicolons and no leading separator, so two matches
     * give "a;b" and no match gives an empty string.
     */
    private String getDialerPackageNames(Context context) {
    	
        String packagenames = "";
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL_BUTTON);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        for (int i = 0 ; i < resolveInfos.size() ; i++)
        {
            ActivityInfo activityInfo = resolveInfos.get(i).activityInfo;
            ApplicationInfo applicationInfo = activityInfo.applicationInfo;
            String packageName = applicationInfo.packageName;

            Log.d(TAG, "getDialerPackageNames(): packageName=" + packageName);
            
            if (packagenames.equals("") == true) {
                packagenames = packageName;
            } else {
                packagenames += ";" + packageName;
            }
        }
        
        return packagenames;
    }
    
}
