/*
 * Shows three single-choice lists, for duration, interval and repeat, and edits the matching
 * fields of the shared ProfileActivity.mTempData in place. Each list is filled from a string-array
 * resource and pre-checked at the position that the L conversion call returns for the stored
 * value. Each tap writes back the value the opposite L call returns for the tapped position.
 * Nothing is saved here: the screen only mutates that static object, so it must be set before this
 * activity opens.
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

public class ProfileRepeatActivity extends AppCompatActivity {
    /**
     * Set when the instance is built; the Activity is itself the Context handed to each
     * ArrayAdapter.
     */
    private Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_repeat);

        setTitle(getString(R.string.title_repeat_control));

        // The three builders are independent, each touching only its own field of mTempData, so
        // their order does not matter.
        createListViewDuration();
        createListViewInterval();
        createListViewRepeat();
    }

    private void createListViewDuration() {
        final ListView listView = findViewById(R.id.repeatListViewDuration);
        final String[] arrayString = this.getResources().getStringArray(R.array.alert_duration);
        ListAdapter listAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, arrayString);

        listView.setAdapter(listAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // mTempData holds the value itself, not a row index, so it is turned into a position
        // first. The resource array's order must match what these conversions expect.
        int checkedPosition = L.durationToPosition(ProfileActivity.mTempData.mDuration);
        listView.setItemChecked(checkedPosition, true);
        // Scrolls the checked row into view as well as marking it.
        listView.setSelection(checkedPosition);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap writes at once with no confirm step, so leaving the screen keeps the
                // last tapped choice.
                int duration = L.positionToDuration(position);
                ProfileActivity.mTempData.mDuration = duration;
            }
        });
    }

    private void createListViewInterval() {
        final ListView listView = findViewById(R.id.repeatListViewInterval);
        final String[] arrayString = this.getResources().getStringArray(R.array.alert_interval);
        ListAdapter listAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, arrayString);

        listView.setAdapter(listAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Same pattern as the duration list, on the interval field and the alert_interval array.
        int checkedPosition = L.intervalToPosition(ProfileActivity.mTempData.mInterval);
        listView.setItemChecked(checkedPosition, true);
        listView.setSelection(checkedPosition);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int interval = L.positionToInterval(position);
                ProfileActivity.mTempData.mInterval = interval;
            }
        });
    }

    private void createListViewRepeat() {
        final ListView listView = findViewById(R.id.repeatListViewRepeat);
        final String[] arrayString = this.getResources().getStringArray(R.array.alert_repeat);
        ListAdapter listAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, arrayString);

        listView.setAdapter(listAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Same pattern again, for the repeat field and the alert_repeat array.
        int checkedPosition = L.repeatToPosition(ProfileActivity.mTempData.mRepeat);
        listView.setItemChecked(checkedPosition, true);
        listView.setSelection(checkedPosition);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int repeat = L.positionToRepeat(position);
                ProfileActivity.mTempData.mRepeat = repeat;
            }
        });
    }

}
