/*
 * Wraps Android runtime permissions for one Activity and one request code. check() lists the
 * denied permissions, request() asks for them, and onRequestPermissionsResult() reports whether
 * every one was granted. Below API 23 (M), permissions are granted at install, so all three calls
 * return at once.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Lanvivel2Permission {

	private int mRequestCode = 0;
	private Activity mActivity = null;
	private boolean mIsAvailable = false;

	//call at oncreate()
	public Lanvivel2Permission(Activity activity, int requestCode)
	{
		mActivity = activity;
		mRequestCode = requestCode;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
        	mIsAvailable = true; //yes, call function
		}
	}

	//@Return null: all RequestPermissions is valid, else: permission string array
	public String[] check(String[] permissions)
	{
		if (mIsAvailable == false)
		{
			return null;
		}
		
		List<String> permissionsResponseArrayList = new ArrayList<String>();
		for (int i=0; i<permissions.length; i++)
		{
			// Only PERMISSION_DENIED entries are collected. A null result means there is nothing
			// to request, which includes pre-M devices.
			if (mActivity.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_DENIED)
			{
				permissionsResponseArrayList.add(permissions[i]);
			}
		}
		
		if (permissionsResponseArrayList.size() > 0)
		{
			return permissionsResponseArrayList.toArray(new String[permissionsResponseArrayList.size()]);
		}
		else
		{
			return null;
		}	
	}

	//call with the array returned by check()
	//callback to onRequestPermissionsResult();
	public boolean request(String[] permissions)
	{
		if (mIsAvailable == false)
		{
			return true;
		}

		return requestPermission(permissions);
	}

	private boolean requestPermission(String[] permissions)
	{
		//callback to onRequestPermissionsResult();
		mActivity.requestPermissions(permissions, mRequestCode);
		
		// Returns true at once. The outcome arrives later through the Activity's
		// onRequestPermissionsResult with mRequestCode.
		return true;
	}

	//call at onRequestPermissionsResult()
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (mIsAvailable == false)
		{
			return false;
		}

		boolean ret = false;

		// A different request code gives false. A matching code with an empty grantResults array
		// gives true.
		if (requestCode == mRequestCode)
		{
		    ret = true;
			for (int i=0; i<grantResults.length; i++)
			{
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					//any denied permission fails the request
		 	        ret = false;
				}
			}
		}
		
		return ret;
	}
}
