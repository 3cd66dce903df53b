/*
 * Reads the device's ringtones from RingtoneManager into two parallel lists, where index i of the
 * URI list and index i of the name list describe the same ringtone.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Lanvivel2RingtoneList {
	public List<Uri> mRingtoneUriList = null;
	public List<String> mRingtoneNameList = null;
	
	public Lanvivel2RingtoneList()
	{
		mRingtoneUriList = new ArrayList<>();
		mRingtoneNameList= new ArrayList<>();
	}
	
	//@param ringtoneType: unused, ringtones are always read
	//@Return: mRingtoneUriList, mRingtoneNameList, e.g. Uri: content://media/external/audio/media/84, name: Omen-Breeze Of Dusk
	public void read(Context context, int ringtoneType)
	{
		RingtoneManager rm = new RingtoneManager(context);
		rm.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor c = rm.getCursor();
		while (c.moveToNext())
		{
			// The entry URI is the cursor's base URI plus "/" plus the row id. read() appends
			// without clearing, so a second call duplicates every entry.
			String uri = c.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + c.getString(RingtoneManager.ID_COLUMN_INDEX);
			String name = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			mRingtoneUriList.add(Uri.parse(uri));
			mRingtoneNameList.add(name);
		}
	}
}
