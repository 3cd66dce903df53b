/*
 * Tests the app's side tools under Robolectric. Each test starts from statics and helper objects
 * reset in setUp and drives the real activity or receiver. Shadow services stand in for the
 * sensors, the contacts provider, the alarm manager, the power manager and the clipboard. The test
 * then checks what was started, stored in preferences, history or trace, or shown in toasts and
 * dialogs. startMain seeds MainData.mList with one entry and clears recorded starts, so a test
 * sees only the activity its own action opens.
 */
package com.lanvivel.missedcallalertplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2History;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Pref;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2SensorOrientation;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Trace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The collect call start screen, the hourly alarm with the boot receiver and SmartManagerActivity,
 * history and trace behind the debug buttons, and the orientation sensor helper.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * One hour in milliseconds, 3,600,000, used for the alarm time and for run-time ages.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The L helpers keep the SharedPreferences of the first context they saw: fresh ones here.
        L.Pref = new Lanvivel2Pref();
        L.Trace = new Lanvivel2Trace();
        L.History = new Lanvivel2History();
        MainData.mList = null;
        // Service statics survive between tests, so they are put back to the values these tests
        // start from.
        MissedCallService.mRunState = 0;
        MissedCallService.mSelPosition = -1;
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        L.Pref.putInt(mApp, "prefAppVersionCode", 55);
    }

    private MainActivity startMain(MainDataStruct data) {
        MainData.mList = new ArrayList<>();
        MainData.mList.add(data);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops starts recorded while MainActivity was set up, so getNextStartedActivity returns
        // only what the test triggers.
        shadowOf(mApp).clearNextStartedActivities();
        return activity;
    }

    private Intent callButtonIntent(String code) {
        // A type 4 entry whose mIncludeString holds the code; the call button on its main list row
        // starts CollectCallStartActivity.
        MainDataStruct data = new MainDataStruct(mApp, 4);
        data.mIncludeString = code;
        MainActivity main = startMain(data);
        ListView listView = main.findViewById(R.id.mainListView);
        listView.getChildAt(0).findViewById(R.id.mainListViewCellButtonCall).performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CollectCallStartActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void typeInDialog(Activity activity, int editIconId, String text) {
        // Opens the input dialog through an edit icon, types the text and confirms with OK.
        activity.findViewById(editIconId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogInputTextEditTextUserInput)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void orientationStartedAgainWaitsItsDelayAndReportsSilentSensors() {
        SensorManager sensorManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added so that getDefaultSensor finds them, both for start and for
        // sendOrientation.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ArrayList<Boolean> results = new ArrayList<>();
        // Each onChanged call appends its success flag, so results records every report in order.
        Lanvivel2SensorOrientation orientation = new Lanvivel2SensorOrientation(SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onChanged(boolean succFlag, float azimuth, float pitch, float roll) {
                results.add(succFlag);
            }
        };

        // First start: of the two readings, only one is reported, as a single true.
        orientation.start(mApp, 500, true);
        sendOrientation(sensorManager);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        sendOrientation(sensorManager);
        assertEquals(Arrays.asList(true), results);

        // Started again: a reading before the delay is not passed on, and silent sensors are a failure.
        orientation.start(mApp, 500, true);
        sendOrientation(sensorManager);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(true), results);
        sendOrientation(sensorManager);
        assertEquals(Arrays.asList(true, true), results);
        // A third start with no readings at all reports false once the 500 ms have passed.
        orientation.start(mApp, 500, true);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(true, true, false), results);
    }

    private void sendOrientation(SensorManager sensorManager) {
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            // Gravity points straight along z for the accelerometer, and the magnetometer gets a
            // fixed field; both kinds are sent on each call.
            float[] values = (type == Sensor.TYPE_ACCELEROMETER) ? new float[]{0f, 0f, 9.8f} : new float[]{0f, 20f, -40f};
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(type), values).build());
        }
    }

    @Test
    public void collectCallStartSendsCodeAndNumberBySmsAndClipboard() {
        Intent intent = callButtonIntent("CALLME");
        CollectCallStartActivity activity = Robolectric.buildActivity(CollectCallStartActivity.class, intent).setup().get();
        assertEquals("CALLME", text(activity, R.id.collectCallStartTextViewCode));

        // Dashes are dropped from my number: 555-1234 becomes 5551234.
        typeInDialog(activity, R.id.collectCallStartImageViewMyNumberEdit, "555-1234");
        assertEquals("5551234", text(activity, R.id.collectCallStartTextViewMyNumber));

        activity.findViewById(R.id.collectCallStartImageViewCalledNumberPhonebook).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(C.REQUEST_CODE_PHONEBOOK, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The contacts provider answers any query with one row: number then name in the first two
        // requested columns.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{"+1 555-0100", "Ann Lee"});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The picked number keeps its plus sign and loses spaces and dashes: +1 555-0100 becomes
        // +15550100.
        assertEquals("+15550100", text(activity, R.id.collectCallStartTextViewCalledNumber));
        assertEquals("Ann Lee", text(activity, R.id.collectCallStartTextViewCalledName));

        // The SMS goes to the called number, and its body is the code, a space and my number.
        activity.findViewById(R.id.collectCallStartButtonCallBySMS).performClick();
        Intent sms = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+15550100", sms.getDataString());
        assertEquals("CALLME 5551234", sms.getStringExtra("sms_body"));

        // Copy puts the same text on the clipboard and shows a toast.
        activity.findViewById(R.id.collectCallStartButtonCopyToClipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CALLME 5551234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mApp.getString(R.string.toast_code_copy_to_clipboard), ShadowToast.getTextOfLatestToast());

        // Every field is stored in preferences, and a second screen built from the same intent
        // shows them again.
        assertEquals("5551234", L.Pref.getString(mApp, "prefCollectCallMyPhoneNumber", ""));
        assertEquals("+15550100", L.Pref.getString(mApp, "prefCollectCallCalledNumber", ""));
        assertEquals("Ann Lee", L.Pref.getString(mApp, "prefCollectCallCalledName", ""));
        assertEquals("CALLME", L.Pref.getString(mApp, "prefCollectCallCode", ""));
        CollectCallStartActivity again = Robolectric.buildActivity(CollectCallStartActivity.class, intent).setup().get();
        assertEquals("5551234", text(again, R.id.collectCallStartTextViewMyNumber));
        assertEquals("+15550100", text(again, R.id.collectCallStartTextViewCalledNumber));
        assertEquals("Ann Lee", text(again, R.id.collectCallStartTextViewCalledName));
    }

    @Test
    public void collectCallStartToastsTheFirstEmptyFieldAndSendsNothing() {
        // The code is empty because the entry's mIncludeString is empty.
        Intent intent = callButtonIntent("");
        CollectCallStartActivity activity = Robolectric.buildActivity(CollectCallStartActivity.class, intent).setup().get();
        // A stale stored name, which typing a called number by hand must clear.
        L.Pref.putString(mApp, "prefCollectCallCalledName", "Old Contact");

        // Fields are checked in the order my number, called number, code, and either button toasts
        // the first empty one.
        activity.findViewById(R.id.collectCallStartButtonCallBySMS).performClick();
        assertEquals(mApp.getString(R.string.toast_input_my_number), ShadowToast.getTextOfLatestToast());

        typeInDialog(activity, R.id.collectCallStartImageViewMyNumberEdit, "5551234");
        activity.findViewById(R.id.collectCallStartButtonCopyToClipboard).performClick();
        assertEquals(mApp.getString(R.string.toast_input_called_number), ShadowToast.getTextOfLatestToast());

        typeInDialog(activity, R.id.collectCallStartImageViewCalledNumberEdit, "(555) 0199");
        // (555) 0199 loses its brackets and its space.
        assertEquals("5550199", text(activity, R.id.collectCallStartTextViewCalledNumber));
        // The default x shows that the name was written as empty, not left unset.
        assertEquals("", L.Pref.getString(mApp, "prefCollectCallCalledName", "x"));
        activity.findViewById(R.id.collectCallStartButtonCallBySMS).performClick();
        assertEquals(mApp.getString(R.string.toast_input_code), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.collectCallStartButtonCopyToClipboard).performClick();
        assertEquals(mApp.getString(R.string.toast_input_code), ShadowToast.getTextOfLatestToast());

        // None of the refused presses started an activity or put anything on the clipboard.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());

        // A code that contains a space is sent as typed.
        typeInDialog(activity, R.id.collectCallStartImageViewCodeEdit, "ring me");
        activity.findViewById(R.id.collectCallStartButtonCallBySMS).performClick();
        Intent sms = shadowOf(mApp).getNextStartedActivity();
        assertEquals("sms:5550199", sms.getDataString());
        assertEquals("ring me 5551234", sms.getStringExtra("sms_body"));
    }

    @Test
    public void bootSetsHourlyAlarmWhoseBroadcastStartsSmartManager() {
        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarm = shadowOf(alarmManager);

        // Read before the boot broadcast, this bounds the alarm time from below.
        long before = System.currentTimeMillis();
        new RobotBroadcastReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(1, shadowAlarm.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarm.peekNextScheduledAlarm();
        // The alarm is set one hour after the boot broadcast, within the time that call took.
        assertTrue(alarm.triggerAtTime >= before + HOUR && alarm.triggerAtTime <= System.currentTimeMillis() + HOUR);
        // The alarm's PendingIntent is a broadcast back to the same receiver.
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(RobotBroadcastReceiver.class.getName(), alarmIntent.getComponent().getClassName());

        // Delivering that broadcast by hand starts SmartManagerActivity and stamps
        // prefSmartManagerRunTime, while the schedule still holds exactly one alarm.
        new RobotBroadcastReceiver().onReceive(mApp, alarmIntent);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SmartManagerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(L.Pref.getLong(mApp, "prefSmartManagerRunTime", 0L) >= before);
        assertEquals(1, shadowAlarm.getScheduledAlarms().size());

        // create alone is enough: SmartManagerActivity finishes during onCreate and writes a trace
        // line.
        ActivityController<SmartManagerActivity> controller = Robolectric.buildActivity(SmartManagerActivity.class, started).create();
        assertTrue(controller.get().isFinishing());
        assertTrue(L.Trace.get(mApp).contains("SmartManagerActivity onCreate()"));
    }

    @Test
    public void alarmBroadcastStartsSmartManagerOnlyWhenDue() {
        new RobotBroadcastReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
        PowerManager powerManager = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);

        // Four cases of last-run age and screen state: 25 h starts it with the screen on, 13 h
        // starts it only with the screen off, and 11 h with the screen off does not.
        long[] agesInHours = {25, 13, 13, 11};
        boolean[] screenOn = {true, true, false, false};
        boolean[] expectStart = {true, false, true, false};
        for (int i = 0; i < agesInHours.length; i++) {
            long runTime = System.currentTimeMillis() - agesInHours[i] * HOUR;
            L.Pref.putLong(mApp, "prefSmartManagerRunTime", runTime);
            shadowOf(powerManager).setIsInteractive(screenOn[i]);
            new RobotBroadcastReceiver().onReceive(mApp, alarmIntent);
            Intent started = shadowOf(mApp).getNextStartedActivity();
            String rule = agesInHours[i] + " h, screen on " + screenOn[i];
            assertEquals(rule, expectStart[i], started != null);
            // In each case, a start and a new run-time stamp happen together or not at all.
            assertEquals(rule, expectStart[i], L.Pref.getLong(mApp, "prefSmartManagerRunTime", 0L) != runTime);
        }
    }

    @Test
    public void debugButtonsAddHistoryAndHistoryScreenListsAndDeletes() {
        MainDataStruct data = new MainDataStruct(mApp, 0);
        data.mTitle = "First";
        MainActivity main = startMain(data);

        // Button four adds a history entry named after the entry's title at click time, hence
        // First then Second; button three opens HistoryActivity.
        main.findViewById(R.id.mainButtonFour).performClick();
        data.mTitle = "Second";
        main.findViewById(R.id.mainButtonFour).performClick();
        main.findViewById(R.id.mainButtonThree).performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, intent).setup();
        HistoryActivity history = controller.get();
        String count = mApp.getString(R.string.title_item_count) + " = ";
        assertEquals(count + "2", text(history, R.id.historyTextViewCount));
        ListView listView = history.findViewById(R.id.historyListView);
        // Newest first: Second sits in row 0, with the result text the debug entry carries.
        assertEquals("Second", ((TextView) listView.getChildAt(0).findViewById(R.id.historyCellTextViewServiceName)).getText().toString());
        assertEquals("Not working (busy state)", ((TextView) listView.getChildAt(0).findViewById(R.id.historyCellTextViewResult)).getText().toString());
        assertEquals("First", ((TextView) listView.getChildAt(1).findViewById(R.id.historyCellTextViewServiceName)).getText().toString());

        // Deleting row 0 updates the count and the adapter once the looper runs.
        listView.getChildAt(0).findViewById(R.id.historyCellImageButtonDel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(count + "1", text(history, R.id.historyTextViewCount));
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("First", ((TextView) listView.getChildAt(0).findViewById(R.id.historyCellTextViewServiceName)).getText().toString());

        // After pause, a fresh history object loaded from storage holds only First, showing the
        // delete was stored; column 1 holds the service name.
        controller.pause();
        L.History = new Lanvivel2History();
        L.History.load(mApp);
        assertEquals(1, L.History.mList.size());
        assertEquals("First", L.History.getColumns(mApp, L.History.mList.get(0))[1]);
    }

    @Test
    public void debugButtonsViewAndClearTheTrace() {
        MainActivity main = startMain(new MainDataStruct(mApp, 0));
        // A known line to find in the dialog and later see cleared.
        L.Trace.add(mApp, "ToolsTest", "marker entry");

        main.findViewById(R.id.mainButtonOne).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Button one shows the whole trace text in a dialog titled Trace.
        assertEquals("Trace", shadowOf(dialog).getTitle().toString());
        assertEquals(L.Trace.get(mApp), shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("ToolsTest marker entry"));
        dialog.dismiss();

        // Button two clears the trace and then records the clear itself, so the trace ends with
        // MainActivity Clear.
        main.findViewById(R.id.mainButtonTwo).performClick();
        String cleared = L.Trace.get(mApp);
        assertFalse(cleared.contains("marker entry"));
        assertTrue(cleared.endsWith("MainActivity Clear"));

        // Showing the trace again displays only the cleared text.
        main.findViewById(R.id.mainButtonOne).performClick();
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(cleared, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }
}
