/*
 * Queries contacts data through ContentResolver: thumbnail and full photo URIs for a contact id, a
 * contact id for a phone number, and a display name for a sender number matched against every
 * stored phone number. getNameBest() normalises stored numbers with getPurePhoneNumber() before
 * comparing them. Each query closes its cursor, and a miss is reported as null, -1 or an empty
 * string.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;

public class Lanvivel2PhoneLookup {

	final String TAG = "Deowave2PhoneLookup"; 
		
	public Uri getPhotoUri(Context context, long contactId)
	{
		if (contactId < 0)
		{
			return null;
		}
		
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null)
        {
            return null;
        }

        // The Uri is returned only if the thumbnail query yields at least one row. A negative id,
        // a null cursor or an empty result gives null.
        if (cursor.moveToFirst())
        {
            cursor.close();
            return photoUri;
        }
        else
        {
            cursor.close();
            return null;
        }
	}
	
    public Uri getDisplayPhotoUri(Context context, long contactId)
    {
        if (contactId < 0)
        {
            return null;
        }

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri displayPhotoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        try
        {
            // Opening the descriptor tests that a full-size photo file exists. An IOException,
            // such as a missing file, gives null.
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
            fd.close();
        }
        catch (IOException e)
        {
            return null;
        }

        return displayPhotoUri;
    }
	
	public String getPurePhoneNumber(String phoneNumberWoNick, boolean isExceptPlus, boolean isExceptZero)
	{
		String convertedPhoneNumberWoNick = phoneNumberWoNick;

		//keep only digits, * and # (and + unless isExceptPlus)
		if (isExceptPlus)
		{
			// Example with both flags true: "(012) 345-6789" becomes "0123456789" after this
			// filter, then "123456789" after the leading-zero cut.
			convertedPhoneNumberWoNick = convertedPhoneNumberWoNick.replaceAll("[^0-9*#]+", "");
		}
		else
		{
			convertedPhoneNumberWoNick = convertedPhoneNumberWoNick.replaceAll("[^0-9*#+]+", "");
		}
		
		if (isExceptZero)
		{
			//cut leading zero
			convertedPhoneNumberWoNick = convertedPhoneNumberWoNick.replaceAll("^[0]+", "");
		}
		
		return convertedPhoneNumberWoNick;
	}

	//@param sender: phone number of the sender
	//@return display name of the matching contact, empty if none found
	public String getNameBest(Context context, String sender)
	{
		String ret = ""; //empty
		
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[]
				{
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

		// No selection or sort order is given, so every phone row is scanned in provider order and
		// the first match wins.
		Cursor cursor = cr.query(uri, projection, null, null, null);
		if (cursor != null)
		{
			cursor.moveToFirst();
			for (int j=0, cnt=cursor.getCount(); j<cnt; j++)
			{
				long contactId = cursor.getLong(0);
				String phoneNumber = cursor.getString(1);
			    if (phoneNumber != null) //skip rows without number
				{
					// Only the stored number is normalised. sender is compared as given, so it
					// must already be in the same digits-only form to match.
					String purePhoneNumber = getPurePhoneNumber(phoneNumber, /* isExceptPlus */ true, /* isExceptZero */ true);
					phoneNumber = purePhoneNumber;
					
					String displayName = cursor.getString(2);
					
					// Example: stored "012-3456-789" becomes "123456789" (9 characters) and
					// matches sender "99123456789" by suffix. A stored "12345" is shorter than 7,
					// so it must equal sender exactly.
					if (phoneNumber.length() >= 7) //long number: match the end of sender
					{
						if (sender.endsWith(phoneNumber) == true)
						{
                            Log.d(TAG, "phoneNumber=" + phoneNumber + "-sender=" + sender);
							ret = displayName;
							break;
						}
					}
					else
				    {
						if (sender.equals(phoneNumber)) //exact same
						{
						    ret = displayName;
							break;
						}
				    }
			    }
                cursor.moveToNext();
			}

			cursor.close();
			cursor = null;
		}
		
		return ret;
	}
	
    public long getContactId(Context context, String phoneNumber)
    {
        long ret = -1;
		
		String[] projection = new String[]
				{
				ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID
				};

        // Uri.encode escapes characters such as # and + so the number stays a single path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(uri, projection, null, null, null);
		if (cursor != null)
		{
            // The first row's _ID is returned. No match or a null cursor leaves -1.
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                ret = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
            }
			
			cursor.close();
            cursor = null;
		}

        return ret;
    }
}
