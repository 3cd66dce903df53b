/*
 * Lets the user pick the alert sound from ringtones of type TYPE_RINGTONE and plays a preview of
 * each choice. Lanvivel2RingtoneList fills parallel name and URI lists. The names feed the
 * adapter, and the URI at the same index is stored as a string in the shared
 * ProfileActivity.mTempData. Previews go through Lanvivel2RingtoneManager, and onPause stops them
 * so a sound does not outlive the screen.
 */
package com.lanvivel.missedcallalertplus;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2RingtoneList;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2RingtoneManager;

public class ProfileRingtoneActivity extends AppCompatActivity {
    private String TAG = "RingtoneActivity";
    private Context mContext = this;
    private AppCompatActivity mActivity = this;

    private int mRingtoneType = RingtoneManager.TYPE_RINGTONE;

    private Lanvivel2RingtoneList mRingtoneList = new Lanvivel2RingtoneList();
    private Lanvivel2RingtoneManager mRingtoneManager = new Lanvivel2RingtoneManager();

    private MainDataStruct mTempData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_ringtone);

        setTitle(R.string.title_ringtone);

        // A reference to the shared object, not a copy, so edits below land directly in
        // ProfileActivity.mTempData.
        mTempData = ProfileActivity.mTempData;

        // Must run before the adapter is built, since both the adapter and the click handler index
        // into these lists.
        mRingtoneList.read(mContext, mRingtoneType);

        ListView listView = findViewById(R.id.ringtoneListView);
        ListAdapter listAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, mRingtoneList.mRingtoneNameList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(listAdapter);
        int checkedPosition = getCurrentRingtonePosition();
        listView.setItemChecked(checkedPosition, true);
        listView.setSelection(checkedPosition);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One position indexes both the name and URI lists, which rely on being in the
                // same order.
                String uriString = mRingtoneList.mRingtoneUriList.get(position).toString();
                mTempData.mRingtoneUriString = uriString;

                // Stops a preview still playing so the tapped sound replaces it rather than
                // overlapping it.
                if (mRingtoneManager.isPlaying(mContext)) {
                    mRingtoneManager.stop(mContext, true);
                }
                mRingtoneManager.play(mContext, 0, uriString);
            }
        });
    }

    @Override
    protected void onPause() {
        mRingtoneManager.stop(mContext, true);
        super.onPause();
    }

    /**
     * Scans for the index whose URI equals the stored string, ignoring case. If nothing matches,
     * for example with an empty list or a stored URI not in the list, it falls back to 0, the
     * first row.
     */
    private int getCurrentRingtonePosition() {
        int position = 0;

        for (int i = 0; i < mRingtoneList.mRingtoneUriList.size(); i++) {
            String uriString = mRingtoneList.mRingtoneUriList.get(i).toString();
            if (uriString.equalsIgnoreCase(mTempData.mRingtoneUriString)) {
                position = i;
                break;
            }
        }

        Log.d(TAG, "getCurrentRingtonePosition(): position=" + position + ", mTempData.mRingtoneUriString=" + mTempData.mRingtoneUriString);

        return position;
    }
}
