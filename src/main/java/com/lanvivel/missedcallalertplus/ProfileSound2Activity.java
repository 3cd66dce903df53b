/*
 * Edits three volume percentages (minimum, increase and maximum) of the shared
 * ProfileActivity.mTempData with one SeekBar each. Each bar starts at the progress that
 * L.soundToPosition gives for the stored value. Every progress change stores the value from
 * L.positionToSound and reprints it beside the bar as a percent. Values are written while the user
 * drags, so the object always holds the number last shown.
 */
package com.lanvivel.missedcallalertplus;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class ProfileSound2Activity extends AppCompatActivity {
    private String TAG = "ProfileSound2Activity";
    private MainDataStruct mTempData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_sound2);

        // Holds the shared object itself, so every listener below writes straight into
        // ProfileActivity.mTempData.
        mTempData = ProfileActivity.mTempData;

        setTitle(R.string.title_sound_control);

        createSeekBarMinimum();
        createSeekBarIncrease();
        createSeekBarMaximum();
    }

    private void createSeekBarMinimum() {
        final TextView textView = findViewById(R.id.profileSoundTextViewMinimum);
        // Locale.ENGLISH fixes the digit style, and %% prints a literal percent sign, so 40 is
        // shown as "40 %".
        textView.setText(String.format(Locale.ENGLISH, "%d %%", mTempData.mSoundMinimum));

        SeekBar seekBar = findViewById(R.id.profileSoundSeekBarMinumum);
        // The listener is attached only after this call, so setting the initial progress cannot
        // rewrite the stored value.
        seekBar.setProgress(L.soundToPosition(mTempData.mSoundMinimum));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores the converted value, not the raw progress, and the label reprints that
                // stored value so display and data agree.
                int vol = L.positionToSound(progress);
                mTempData.mSoundMinimum = vol;
                textView.setText(String.format(Locale.ENGLISH, "%d %%", mTempData.mSoundMinimum));
            }

            // Only progress changes matter here; the start and end of a touch need no handling.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void createSeekBarIncrease() {
        final TextView textView = findViewById(R.id.profileSoundTextViewIncrease);
        textView.setText(String.format(Locale.ENGLISH, "%d %%", mTempData.mSoundIncrease));

        SeekBar seekBar = findViewById(R.id.profileSoundSeekBarIncrease);
        // Same pattern for the increase field.
        seekBar.setProgress(L.soundToPosition(mTempData.mSoundIncrease));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int vol = L.positionToSound(progress);
                mTempData.mSoundIncrease = vol;
                textView.setText(String.format(Locale.ENGLISH, "%d %%", mTempData.mSoundIncrease));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void createSeekBarMaximum() {
        final TextView textView = findViewById(R.id.profileSoundTextViewMaximum);
        textView.setText(String.format(Locale.ENGLISH, "%d %%", mTempData.mSoundMaximum));

        SeekBar seekBar = findViewById(R.id.profileSoundSeekBarMaximum);
        // Same pattern for the maximum field.
        seekBar.setProgress(L.soundToPosition(mTempData.mSoundMaximum));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int vol = L.positionToSound(progress);
                mTempData.mSoundMaximum = vol;
                textView.setText(String.format(Locale.ENGLISH, "%d %%", mTempData.mSoundMaximum));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

}
