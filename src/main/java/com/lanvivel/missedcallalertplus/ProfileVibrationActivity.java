/*
 * Lets the user choose a vibration pattern from the vibration_type string array and plays it on
 * each tap. The list index itself is stored as mVibrationType in the shared
 * ProfileActivity.mTempData and passed to Lanvivel2Vibrator.play. The vibrator is created in
 * onCreate, stopped in onPause and destroyed in onDestroy, following the screen's lifecycle.
 */
package com.lanvivel.missedcallalertplus;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2Vibrator;

public class ProfileVibrationActivity extends AppCompatActivity {
    private String TAG = "ProfileVibrationActivity";
    private Context mContext = this;

    private String[] mVibrationNameList = null;
    private Lanvivel2Vibrator mVibrator = new Lanvivel2Vibrator();

    private MainDataStruct mTempData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_vibration);

        setTitle(R.string.title_vibration);

        mTempData = ProfileActivity.mTempData;

        // Set up before the list exists, so no tap can reach play first.
        mVibrator.create(mContext);

        mVibrationNameList = getResources().getStringArray(R.array.vibration_type);

        ListView listView = findViewById(R.id.vibrationListView);
        ListAdapter listAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, mVibrationNameList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(listAdapter);
        // The stored type number is used directly as the row index, so the array order defines
        // what each number means.
        int checkedPosition = mTempData.mVibrationType;
        listView.setItemChecked(checkedPosition, true);
        listView.setSelection(checkedPosition);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mTempData.mVibrationType = position;

                // A pattern still running is stopped so the tapped one replaces it.
                if (mVibrator.isPlaying()) {
                    mVibrator.stop();
                }
                mVibrator.play(mTempData.mVibrationType);
            }
        });
    }

    @Override
    protected void onPause() {
        mVibrator.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mVibrator.destroy();
        super.onDestroy();
    }

}
