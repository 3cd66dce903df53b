package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps the newest MAX_COUNT records in memory. A record is time millis, service name, message and
 * flag joined by '\n', and records are joined by '\r' into one stored string.
 */
public class Lanvivel2History
{
	private String TAG = "1#Lanvivel2History";
	private String FILE_DB_NAME = "HistoryFileDB";
	private String libPrefHistory = "libPrefHistory";
	private int MAX_COUNT = 10;
	private String DELEMETER_RECORD = String.valueOf('\r');
	private String DELEMETER_COLUMN = String.valueOf('\n');
	public ArrayList<String> mList = null;
	private Lanvivel2FileDB mFileDB = null;
	
	//call once before using the history
	public void load(Context context)
	{
		// A second load() is ignored, so the list is not reread from storage.
		if (mList != null)
		{
			//AAAA Already create	
			return;
		}
		
		//AAAA Step. new
		mList = new ArrayList<>();
		
		//AAAA Step. Create DB
		if (mFileDB == null)
		{
			mFileDB = new Lanvivel2FileDB(FILE_DB_NAME);
		}
		
		//AAAA Step. Check mList Empty
		String dbString = mFileDB.getString(context, libPrefHistory, "");
		// An empty stored string would otherwise split into one empty record.
		if (dbString.isEmpty() == true)
		{
			return;
		}

		//AAAA Step. string to array
		String [] token = dbString.split(DELEMETER_RECORD);
		if (token != null)
		{
			if (token.length > 0)
			{
				for (int i=0; i<token.length; i++)
				{
					//AAAA Step. Create Array(mList)
					mList.add(token[i]);
				}
			}
		}
	}
    
	//write mList to DB
	public void save(Context context)
	{
		if (mList == null)
		{
			return;
		}
		
		//AAAA Step. Create string form mList array
		String dbString = "";
        for (int i = 0; i < mList.size(); i++)
        {
            if (i == 0) //first no DELEMETER_RECORD
			{
				dbString = mList.get(i);
			}
			else
			{
     	        dbString = dbString + DELEMETER_RECORD + mList.get(i);
			}
        }
		
		//AAAA Step. Write DB
		mFileDB.putString(context, libPrefHistory, dbString);
	}
	
	//add one record, oldest records over MAX_COUNT are deleted
	public void add(Context context, String serviceName, String message, int flag)
	{
		if (mList == null)
		{
			return;
		}
		
		//AAAA Step. Create one record string
		// Line breaks inside a column would split it, so they become spaces.
        String current = String.valueOf(System.currentTimeMillis()) + DELEMETER_COLUMN +
		serviceName.replace('\r', ' ').replace('\n', ' ') + DELEMETER_COLUMN + 
		message.replace('\r', ' ').replace('\n', ' ') + DELEMETER_COLUMN + 
		flag;
		
		//AAAA Step. Create array and dbString
		mList.add(current);
		
		//AAAA Step. Delete  MAX_COUNT
		while (true)
		{
			// Drops records from the front (oldest) until at most MAX_COUNT remain. add() does not
			// persist; save() must be called.
			int exceededCnt = mList.size() - MAX_COUNT;
			if (exceededCnt > 0)
			{
				for (int i=0; i<exceededCnt; i++)
				{
					mList.remove(0);
				}
			}
			else
			{
				break;
			}
		}
	}

	//call after call load(), empties the list
	public void delAll(Context context)
	{
		 // Only memory is cleared. Storage keeps the old records until save().
		 mList.clear();
	}
	
	//call after load(), split one record into columns
	public String[] getColumns(Context context, String singleRecordString)
	{
		// Columns are [0] time millis, [1] service name, [2] message, [3] flag.
		return singleRecordString.split(DELEMETER_COLUMN);
	}
}
