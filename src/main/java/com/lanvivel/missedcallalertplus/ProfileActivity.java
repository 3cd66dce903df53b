/*
 * Shows an editable list of settings for one alert entry and saves it. onCreate either builds a
 * new entry or takes one from MainData's profile list. createRowList picks the rows for the
 * entry's service type, and MyAdapter draws each row's label and current value through getValue.
 * Row clicks either toggle flags directly or open dialogs and sub-screens that change the shared
 * mTempData; each change and onResume refresh the list. Save either appends the entry and records
 * its index for MainActivity, or puts the profile list back in place of the main list, then saves
 * MainData.
 */
package com.lanvivel.missedcallalertplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Edits one service entry. mTempData is a new entry or the profile-list copy of an existing one;
 * the sub-screens write into it directly, and only Save puts it into MainData.
 */
public class ProfileActivity extends AppCompatActivity {
    private String TAG = "ProfileActivity";
    private Context mContext = this;

    /**
     * Static so the sub-screens can reach the entry being edited; it is replaced on each onCreate.
     */
    public static MainDataStruct mTempData = null;

    /**
     * The row ids also index ROW_LABELS, so both must stay in the same order.
     */
    private static final int ROW_TITLE = 0;
    private static final int ROW_MISSED_CALL = 1;
    private static final int ROW_UNREAD_XMS = 2;
    private static final int ROW_APP = 3;
    private static final int ROW_WEEK = 4;
    private static final int ROW_TIME = 5;
    private static final int ROW_EXCLUDE_SENDER = 6;
    private static final int ROW_TITLE_CONTAINS = 7;
    private static final int ROW_TEXT_CONTAINS = 8;
    private static final int ROW_KEYWORD = 9;
    private static final int ROW_DELAY_MISSED_CALL = 10;
    private static final int ROW_DELAY_XMS = 11;
    private static final int ROW_RINGTONE_FLAG = 12;
    private static final int ROW_RINGTONE = 13;
    private static final int ROW_VIBRATION_FLAG = 14;
    private static final int ROW_VIBRATION_TYPE = 15;
    private static final int ROW_FLASH = 16;
    private static final int ROW_SCREEN_ON = 17;
    private static final int ROW_SOUND = 18;
    private static final int ROW_REPEAT = 19;
    private static final int ROW_PICTURE = 20;

    // Label of each row, indexed by the row ids above.
    private static final int[] ROW_LABELS = {
            R.string.profile_row_title, R.string.profile_row_missed_call, R.string.profile_row_unread_xms,
            R.string.profile_row_app, R.string.profile_row_week, R.string.profile_row_time,
            R.string.profile_row_exclude_sender, R.string.profile_row_title_contains,
            R.string.profile_row_text_contains, R.string.profile_row_keyword,
            R.string.profile_row_delay_missed_call, R.string.profile_row_delay_xms,
            R.string.profile_row_ringtone_flag, R.string.profile_row_ringtone,
            R.string.profile_row_vibration_flag, R.string.profile_row_vibration_type,
            R.string.profile_row_flash, R.string.profile_row_screen_on, R.string.profile_row_sound,
            R.string.profile_row_repeat, R.string.profile_row_picture};

    /**
     * True when Save should append rather than replace.
     */
    private boolean mCreateFlag = false;
    /**
     * Row ids in display order; a list position maps to a row id through this list.
     */
    private ArrayList<Integer> mRowList = new ArrayList<Integer>();
    private MyAdapter mMyAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Intent intent = getIntent();
        String action = intent.getStringExtra(C.action);
        // param1 is required. It is passed to the MainDataStruct constructor for a new entry and
        // is a profile list index otherwise; missing text makes parseInt throw.
        int param1 = Integer.parseInt(intent.getStringExtra(C.param1));

        if (C.actionCreateItem.equals(action)) {
            mCreateFlag = true;
            mTempData = new MainDataStruct(mContext, param1);
            // A new entry takes its title from param2.
            setTitle(intent.getStringExtra(C.param2));
        } else {
            mCreateFlag = false;
            // Cancel only finishes, so edits made here reach the main list only through
            // replaceListByProfileList on Save.
            MainData.createProfileList(mContext);
            mTempData = MainData.mProfileList.get(param1);
            // The add_popup_menu array is indexed by service type for the title.
            setTitle(L.Util.resourceArrayToString(mContext, R.array.add_popup_menu, mTempData.mServiceType));
        }
        Log.d(TAG, "onCreate(): action=" + action + ", param1=" + param1);

        createRowList(mTempData.mServiceType);

        mMyAdapter = new MyAdapter(mContext);
        ListView listView = findViewById(R.id.profileListView);
        listView.setAdapter(mMyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked list position is turned into its row id first.
                onRowClick(mRowList.get(position));
            }
        });

        Button button = findViewById(R.id.profileButtonSave);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCreateFlag) {
                    MainData.add(mTempData);
                    // After add, the new entry is last in the list.
                    MainActivity.mCreatePosition = MainData.mList.size() - 1;
                } else {
                    MainData.replaceListByProfileList(TAG);
                }
                // Saved only after the list change, so the stored data includes the edit.
                MainData.save(mContext, TAG, false);
                finish();
            }
        });

        button = findViewById(R.id.profileButtonCancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The sub-screens change mTempData while this screen is hidden.
        mMyAdapter.notifyDataSetChanged();
    }

    /**
     * Rows are added in a fixed order. For example, an app message entry gets title, app, week,
     * time, title contains, text contains, delay, the eight alert rows and picture: 16 rows.
     */
    private void createRowList(int type) {
        mRowList.add(ROW_TITLE);

        if (type == C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT) {
            mRowList.add(ROW_APP);
        }
        if (type == C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT) {
            mRowList.add(ROW_MISSED_CALL);
            mRowList.add(ROW_UNREAD_XMS);
        }
        // Flash-on-call entries get only the title, week and time rows.
        if (type == C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT || type == C.SERVICE_TYPE_FLASH_ON_CALL || type == C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT) {
            mRowList.add(ROW_WEEK);
            mRowList.add(ROW_TIME);
        }
        if (type == C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT) {
            mRowList.add(ROW_EXCLUDE_SENDER);
        } else if (type == C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT) {
            mRowList.add(ROW_TITLE_CONTAINS);
        }
        if (type == C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT || type == C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT) {
            mRowList.add(ROW_TEXT_CONTAINS);
        } else if (type == C.SERVICE_TYPE_FIND_MY_PHONE || type == C.SERVICE_TYPE_FREE_COLLECT_CALL) {
            mRowList.add(ROW_KEYWORD);
        }
        if (type == C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT) {
            mRowList.add(ROW_DELAY_MISSED_CALL);
        }
        if (type == C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT || type == C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT) {
            mRowList.add(ROW_DELAY_XMS);
        }
        if (type == C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT || type == C.SERVICE_TYPE_FIND_MY_PHONE || type == C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT || type == C.SERVICE_TYPE_FREE_COLLECT_CALL) {
            mRowList.add(ROW_RINGTONE_FLAG);
            mRowList.add(ROW_RINGTONE);
            mRowList.add(ROW_VIBRATION_FLAG);
            mRowList.add(ROW_VIBRATION_TYPE);
            mRowList.add(ROW_FLASH);
            mRowList.add(ROW_SCREEN_ON);
            mRowList.add(ROW_SOUND);
            mRowList.add(ROW_REPEAT);
        }
        if (type == C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT || type == C.SERVICE_TYPE_FIND_MY_PHONE || type == C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT) {
            mRowList.add(ROW_PICTURE);
        }
    }

    /**
     * Toggles apply at once and the notifyDataSetChanged at the end shows them; dialogs refresh
     * again when they confirm.
     */
    private void onRowClick(int row) {
        switch (row) {
            case ROW_TITLE:
                showInputTextDialog(row, mTempData.mTitle);
                break;
            case ROW_MISSED_CALL:
                mTempData.mMissedCallFlag = !mTempData.mMissedCallFlag;
                break;
            case ROW_UNREAD_XMS:
                mTempData.mUnreadXmsMessageFlag = !mTempData.mUnreadXmsMessageFlag;
                break;
            case ROW_APP:
                // The sub-screens edit mTempData directly, and onResume redraws when they close.
                L.Util.startActivity(mContext, SelectAppActivity.class, null, null, null);
                break;
            case ROW_WEEK:
                showWeekDialog();
                break;
            case ROW_TIME:
                showTimeDialog(true);
                break;
            case ROW_EXCLUDE_SENDER:
            // Exclude sender and title contains share mExcludeString; text contains and keyword
            // share mIncludeString.
            case ROW_TITLE_CONTAINS:
                showInputTextDialog(row, mTempData.mExcludeString);
                break;
            case ROW_TEXT_CONTAINS:
            case ROW_KEYWORD:
                showInputTextDialog(row, mTempData.mIncludeString);
                break;
            case ROW_DELAY_MISSED_CALL:
            case ROW_DELAY_XMS:
                showDelayDialog(row);
                break;
            case ROW_RINGTONE_FLAG:
                mTempData.mRingtoneFlag = !mTempData.mRingtoneFlag;
                break;
            case ROW_RINGTONE:
                L.Util.startActivity(mContext, ProfileRingtoneActivity.class, null, null, null);
                break;
            case ROW_VIBRATION_FLAG:
                mTempData.mVibrationFlag = !mTempData.mVibrationFlag;
                break;
            case ROW_VIBRATION_TYPE:
                L.Util.startActivity(mContext, ProfileVibrationActivity.class, null, null, null);
                break;
            case ROW_FLASH:
                mTempData.mFlashFlag = !mTempData.mFlashFlag;
                break;
            case ROW_SCREEN_ON:
                // The stored flag is the reverse of what the row shows.
                mTempData.mDoNotScreenOnFlag = !mTempData.mDoNotScreenOnFlag;
                break;
            case ROW_SOUND:
                L.Util.startActivity(mContext, ProfileSound2Activity.class, null, null, null);
                break;
            case ROW_REPEAT:
                L.Util.startActivity(mContext, ProfileRepeatActivity.class, null, null, null);
                break;
            case ROW_PICTURE:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // The result comes back in onActivityResult with C.REQUEST_CODE_PICK_IMAGE.
                startActivityForResult(intent, C.REQUEST_CODE_PICK_IMAGE);
                break;
        }
        mMyAdapter.notifyDataSetChanged();
    }

    private void showInputTextDialog(final int row, String text) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_input_text, null);
        final EditText userInput = layout.findViewById(R.id.dialogInputTextEditTextUserInput);
        userInput.setText(text);
        // The filter rows take several terms, so the hint shows the separator.
        if (row != ROW_TITLE) {
            userInput.setHint(R.string.profile_hint_separator);
        }

        new AlertDialog.Builder(mContext)
                .setTitle(ROW_LABELS[row])
                .setIcon(R.drawable.ic_button_edit)
                .setView(layout)
                .setNeutralButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String string = userInput.getText().toString();
                        if (row == ROW_TITLE) {
                            mTempData.mTitle = string;
                        } else if (row == ROW_EXCLUDE_SENDER || row == ROW_TITLE_CONTAINS) {
                            mTempData.mExcludeString = string;
                            // An empty string switches the filter off; for example, clearing the
                            // field sets mExcludeFlag to false.
                            mTempData.mExcludeFlag = !string.isEmpty();
                        } else {
                            mTempData.mIncludeString = string;
                            mTempData.mIncludeFlag = !string.isEmpty();
                        }
                        mMyAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    private void showWeekDialog() {
        // Day names come from one space-separated string, and day i maps to bit i of mWeek.
        String[] weekNames = getString(R.string.week_string).split(" ");
        final boolean[] checkedItems = new boolean[weekNames.length];
        for (int i = 0; i < weekNames.length; i++) {
            checkedItems[i] = (mTempData.mWeek & (1 << i)) != 0;
        }

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.profile_row_week)
                .setMultiChoiceItems(weekNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                })
                .setNeutralButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int week = 0;
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i]) {
                                // For example, checking the first and third days gives 1 | 4 = 5.
                                week |= 1 << i;
                            }
                        }
                        mTempData.mWeek = week;
                        mMyAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    // The start picker opens the end picker when set: mTime holds start hour, minute, end hour, minute.
    private void showTimeDialog(final boolean start) {
        // Index 0 edits the start hour and minute, index 2 the end hour and minute.
        final int index = start ? 0 : 2;
        TimePickerDialog dialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mTempData.mTime[index] = hourOfDay;
                mTempData.mTime[index + 1] = minute;
                mMyAdapter.notifyDataSetChanged();
                if (start) {
                    // Cancelling the start picker skips the end picker, so the end time stays as
                    // it was.
                    showTimeDialog(false);
                }
            }
        }, mTempData.mTime[index], mTempData.mTime[index + 1], true);
        dialog.setTitle(start ? R.string.profile_time_start : R.string.profile_time_end);
        dialog.show();
    }

    private void showDelayDialog(final int row) {
        // The same dialog serves both delay rows; the row decides which field it reads and writes.
        int delay = (row == ROW_DELAY_MISSED_CALL) ? mTempData.mDelayMissedCall : mTempData.mDelayUnreadXms;

        new AlertDialog.Builder(mContext)
                .setTitle(ROW_LABELS[row])
                .setSingleChoiceItems(R.array.profile_delay, L.delayToPosition(delay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (row == ROW_DELAY_MISSED_CALL) {
                            mTempData.mDelayMissedCall = L.positionToDelay(which);
                        } else {
                            mTempData.mDelayUnreadXms = L.positionToDelay(which);
                        }
                        mMyAdapter.notifyDataSetChanged();
                        // A choice closes the dialog at once, so there is no OK button.
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.button_cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == C.REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String path;
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else {
                // Content URIs are turned into a file path through L.Util.
                path = L.Util.getRealPathFromUri(mContext, uri);
            }
            // Only the file name is stored; L.setUserPicture looks it up in the pictures folder.
            String name = new File(path).getName();
            File dir = L.File.getExtDir(mContext, Environment.DIRECTORY_PICTURES);
            // The picture is copied into the app's pictures folder; if copying fails, the old name
            // is kept.
            if (L.File.copyFile(path, new File(dir, name).getAbsolutePath())) {
                mTempData.mUserPictureFileName = name;
            }
            Log.d(TAG, "onActivityResult(): path=" + path + ", mUserPictureFileName=" + mTempData.mUserPictureFileName);
        }
    }

    private String getOnOff(boolean flag) {
        return getString(flag ? R.string.profile_value_on : R.string.profile_value_off);
    }

    private String getValue(int row) {
        MainDataStruct data = mTempData;

        switch (row) {
            case ROW_TITLE:
                return data.mTitle;
            case ROW_MISSED_CALL:
                return getOnOff(data.mMissedCallFlag);
            case ROW_UNREAD_XMS:
                return getOnOff(data.mUnreadXmsMessageFlag);
            case ROW_APP:
                return data.mPackageName;
            case ROW_WEEK: {
                String[] weekNames = getString(R.string.week_string).split(" ");
                String text = "";
                for (int i = 0; i < weekNames.length; i++) {
                    if ((data.mWeek & (1 << i)) != 0) {
                        // For example, with mWeek 5 the first and third names are joined by one
                        // space.
                        text += (text.isEmpty() ? "" : " ") + weekNames[i];
                    }
                }
                return text;
            }
            case ROW_TIME:
                // For example, times 9, 0, 18, 30 show as 09:00~18:30.
                return String.format(Locale.ENGLISH, "%02d:%02d~%02d:%02d", data.mTime[0], data.mTime[1], data.mTime[2], data.mTime[3]);
            case ROW_EXCLUDE_SENDER:
            case ROW_TITLE_CONTAINS:
                return data.mExcludeString;
            case ROW_TEXT_CONTAINS:
            case ROW_KEYWORD:
                return data.mIncludeString;
            case ROW_DELAY_MISSED_CALL:
                return L.Util.resourceArrayToString(mContext, R.array.profile_delay, L.delayToPosition(data.mDelayMissedCall));
            case ROW_DELAY_XMS:
                return L.Util.resourceArrayToString(mContext, R.array.profile_delay, L.delayToPosition(data.mDelayUnreadXms));
            case ROW_RINGTONE_FLAG:
                return getOnOff(data.mRingtoneFlag);
            case ROW_RINGTONE:
                return L.Util.getRingtoneName(mContext, data.mRingtoneUriString);
            case ROW_VIBRATION_FLAG:
                return getOnOff(data.mVibrationFlag);
            case ROW_VIBRATION_TYPE:
                return L.Util.resourceArrayToString(mContext, R.array.vibration_type, data.mVibrationType);
            case ROW_FLASH:
                return getOnOff(data.mFlashFlag);
            case ROW_SCREEN_ON:
                // Inverted so the row reads on when the screen will be turned on.
                return getOnOff(!data.mDoNotScreenOnFlag);
            case ROW_SOUND:
                // For example, minimum 3, increase 2 and maximum 10 show as 3/+2/10.
                return String.format(Locale.ENGLISH, "%d/+%d/%d", data.mSoundMinimum, data.mSoundIncrease, data.mSoundMaximum);
            case ROW_REPEAT:
                // Each value is shown through its array's choice index: duration, interval, then
                // repeat.
                return L.Util.resourceArrayToString(mContext, R.array.alert_duration, L.durationToPosition(data.mDuration))
                        + " / " + L.Util.resourceArrayToString(mContext, R.array.alert_interval, L.intervalToPosition(data.mInterval))
                        + " / " + L.Util.resourceArrayToString(mContext, R.array.alert_repeat, L.repeatToPosition(data.mRepeat));
            case ROW_PICTURE:
                // An empty name means the default picture is used.
                if (data.mUserPictureFileName.isEmpty()) {
                    return getString(R.string.profile_value_default_picture);
                }
                return data.mUserPictureFileName;
        }
        // Unknown row ids show as empty text.
        return "";
    }

    private class MyAdapter extends BaseAdapter {
        LayoutInflater mLayoutInflater = null;

        public MyAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mRowList.size();
        }

        @Override
        public Integer getItem(int position) {
            return mRowList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled cells are reused; both texts are set every time, so no old value remains.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.activity_profile_cell, null);
            }

            int row = mRowList.get(position);
            ((TextView) view.findViewById(R.id.profileCellTextViewLabel)).setText(ROW_LABELS[row]);
            ((TextView) view.findViewById(R.id.profileCellTextViewValue)).setText(getValue(row));

            return view;
        }
    }
}
