/*
 * Robolectric tests that feed phone-state broadcasts through TelephonyReceiver, the RobotService
 * relay and TelephonyService, and feed posted or removed notifications to
 * NotificationManagerService. Each test then reads the application's queue of started services to
 * see which alert intents were sent on to MissedCallService. Static state that outlives a test is
 * reset in setUp. Each test writes its entries with save() before the code under test runs. Each
 * getNextStartedService call consumes one queued intent, so the asserts must follow the order in
 * which the code starts services, and a final null check proves nothing further was sent.
 */
package com.lanvivel.missedcallalertplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Missed call, flash on call with the top view, and the message alerts, driven through the
 * receiver, the relay service and the notification listener.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsAndMessagesTest {
    /**
     * Package names of two fake apps. SMS is registered as the messaging app by makeMessagingApp,
     * so its notifications are matched by the rows with mUnreadXmsMessageFlag; CHAT is matched
     * through an entry's mPackageName.
     */
    private static final String SMS = "com.example.sms";
    private static final String CHAT = "com.example.chat";

    private Application app;
    private TelephonyManager telephonyManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // L.Pref caches the preferences of an earlier test's application, paused rows among them.
        L.Pref = new Lanvivel2Pref();
        // MainData.mList is static, so it is cleared here to keep an earlier test's entries out of
        // memory.
        MainData.mList = null;
        // The run state, the selected row and the calling number are also static; tests that need
        // a running alert set them directly.
        TelephonyService.mRunState = 0;
        MissedCallService.mRunState = 0;
        MissedCallService.mSelPosition = -1;
        L.mCallingNumber = "";
    }

    @Test
    public void missedCall_ringThenIdleUnanswered_startsMissedCallAlert() {
        // Row 0 has missed-call alerts off and row 1 has them on, so the alert must name row 1:
        // param1 "1".
        MainDataStruct callsOff = entry(0);
        callsOff.mMissedCallFlag = false;
        save(callsOff, entry(0));

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // The receiver does not start TelephonyService itself; it starts RobotService with the
        // target extra, and running that relay starts TelephonyService.
        new TelephonyReceiver().onReceive(app, ringing);

        Intent relay = shadowOf(app).getNextStartedService();
        assertEquals(RobotService.class.getName(), relay.getComponent().getClassName());
        assertEquals(C.targetTelephonyService, relay.getStringExtra(C.target));
        Robolectric.buildService(RobotService.class, relay).create().startCommand(0, 1);
        Intent telephony = shadowOf(app).getNextStartedService();
        assertEquals(TelephonyService.class.getName(), telephony.getComponent().getClassName());
        Robolectric.buildService(TelephonyService.class, telephony).create().startCommand(0, 1);
        // Running TelephonyService starts no further service while the phone is still ringing.
        assertNull(shadowOf(app).getNextStartedService());

        // Setting IDLE through the shadow notifies the listener TelephonyService registered; a
        // ring ending in idle with no off-hook state counts as missed.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);

        Intent alert = assertSent(C.actionMissedIncoming, "1");
        // Running the relay intent forwards action and param1 unchanged to MissedCallService.
        Robolectric.buildService(RobotService.class, alert).create().startCommand(0, 1);
        Intent missed = shadowOf(app).getNextStartedService();
        assertEquals(MissedCallService.class.getName(), missed.getComponent().getClassName());
        assertEquals(C.actionMissedIncoming, missed.getStringExtra(C.action));
        assertEquals("1", missed.getStringExtra(C.param1));
    }

    @Test
    public void answeredCall_andRepeatedRinging_sendNothing() {
        save(entry(0));
        // The service is created directly, so it is already running when the receiver sees the
        // next RINGING.
        Robolectric.buildService(TelephonyService.class).create();

        // A second RINGING broadcast while TelephonyService runs starts nothing.
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        new TelephonyReceiver().onReceive(app, ringing);
        assertNull(shadowOf(app).getNextStartedService());

        // Going off-hook before idle marks the call as answered, so returning to IDLE sends no
        // alert.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void flashOnCall_blinksUntilOutsideTouch_whichSuppressesMissedCall() throws Exception {
        // Row 0 is a flash-on-call entry and row 1 a basic entry that could otherwise raise a
        // missed-call alert.
        save(entry(1), entry(0));
        // Overlay permission, the flash feature and a back camera with a flash unit are needed
        // before the service blinks the torch and shows its top view.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics backCamera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics characteristics = Shadow.extract(backCamera);
        characteristics.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameraManager).addCamera("0", backCamera);

        Robolectric.buildService(TelephonyService.class).create();

        // A real CameraManager reports availability and torch state right after registration;
        // Robolectric's reports them only on a camera change and on setTorchMode.
        shadowOf(cameraManager).removeCamera("0");
        shadowOf(cameraManager).addCamera("0", backCamera);
        cameraManager.setTorchMode("0", false);
        // After 1150 ms on the main looper the torch is on, so the blink has started.
        ShadowLooper.idleMainLooper(1150, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));

        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        List<View> views = windows.getViews();
        // The service adds exactly one overlay view, and the outside touch is delivered to it.
        assertEquals(1, views.size());
        views.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        // After two more seconds the torch is off, so the touch stopped the blinking.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));

        // Going idle removes the overlay, and because the touch dismissed the call, row 1 sends no
        // missed-call alert.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(windows.getViews().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void messageNotifications_raiseTheirEntrysAlert() {
        // Rows: 0 type 2, 1 type 4, 2 the SMS entry that excludes the sender "Spam Co", and 3 the
        // chat entry that needs "urgent" in the text.
        MainDataStruct xms = entry(0);
        xms.mUnreadXmsMessageFlag = true;
        xms.mExcludeFlag = true;
        xms.mExcludeString = "Spam Co";
        MainDataStruct chat = entry(3);
        chat.mPackageName = CHAT;
        chat.mIncludeFlag = true;
        chat.mIncludeString = "urgent";
        save(entry(2), entry(4), xms, chat);
        makeMessagingApp(SMS);
        NotificationManagerService service = Robolectric.buildService(NotificationManagerService.class).create().get();

        String findMyPhone = app.getString(R.string.default_find_my_phone_string);
        // Three posts send nothing: the find-my-phone text from the app's own package, the
        // excluded sender matched against the title, and a chat text without the keyword.
        service.onNotificationPosted(sbn(app.getPackageName(), 1, "Alice", findMyPhone));
        service.onNotificationPosted(sbn(SMS, 2, "Spam Co", "buy now"));
        service.onNotificationPosted(sbn(CHAT, 3, "Bob", "lunch?"));
        assertNull(shadowOf(app).getNextStartedService());

        service.onNotificationPosted(sbn(SMS, 4, "Alice", "see you"));
        assertSent(C.actionUnreadXmsMessage, "2");
        // "URGENT" matches the "urgent" keyword despite the different case, so chat row 3 fires.
        service.onNotificationPosted(sbn(CHAT, 5, "Bob", "This is URGENT"));
        assertSent(C.actionUnreadAppMessage, "3");
        // The find-my-phone text arrives by SMS, yet row 0 answers rather than SMS row 2: earlier
        // rows are checked first.
        service.onNotificationPosted(sbn(SMS, 6, "Alice", findMyPhone + "?"));
        assertSent(C.actionFindMyPhone, "0");
        service.onNotificationPosted(sbn(SMS, 7, "Alice", app.getString(R.string.default_free_collect_call_string) + " 010-1234-5678"));
        assertSent(C.actionFreeCollectCall, "1");
        // Only the digits of the number after the collect-call text are kept: "010-1234-5678"
        // becomes "01012345678".
        assertEquals("01012345678", L.mCallingNumber);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void runningAlert_stopsWhenItsNotificationGoesOrAnEarlierEntryFires() {
        // Row 0 is type 2 and row 1 the chat entry, so a plain chat message names row 1.
        MainDataStruct chat = entry(3);
        chat.mPackageName = CHAT;
        save(entry(2), chat);
        NotificationManagerService service = Robolectric.buildService(NotificationManagerService.class).create().get();
        StatusBarNotification message = sbn(CHAT, 1, "Bob", "hi");
        service.onNotificationPosted(message);
        assertSent(C.actionUnreadAppMessage, "1");
        // While another entry's alert runs, reading the message leaves that alert alone.
        MissedCallService.mRunState = 1;
        MissedCallService.mSelPosition = 0;
        service.onNotificationRemoved(message);
        assertNull(shadowOf(app).getNextStartedService());

        // With row 1's own alert marked as running, removing an unrelated notification (id 2)
        // sends nothing, while removing the matching one sends a stop with no param1.
        MissedCallService.mSelPosition = 1;
        service.onNotificationPosted(message);
        assertSent(C.actionUnreadAppMessage, "1");
        service.onNotificationRemoved(sbn(CHAT, 2, "Bob", "other"));
        assertNull(shadowOf(app).getNextStartedService());
        service.onNotificationRemoved(message);
        assertSent(C.actionStop, null);

        // Find my phone sits earlier in the list, so it stops the running app alert first.
        service.onNotificationPosted(sbn(CHAT, 3, "Bob", app.getString(R.string.default_find_my_phone_string)));
        // The stop comes before the new alert, in that order.
        assertSent(C.actionStop, null);
        assertSent(C.actionFindMyPhone, "0");
    }

    @Test
    public void pausedRow_leavesTheRunningAlertAlone() {
        // Rows: 0 a switched-on service pause, 1 the SMS entry, 2 the chat entry.
        NotificationManagerService service = smsAndChatBelowPause();
        // The dismissed SMS row is paused while the chat row's alert runs: a new SMS changes nothing.
        MyPrefServicePause.set(app, 1, true);
        MissedCallService.mRunState = 2;
        MissedCallService.mSelPosition = 2;
        service.onNotificationPosted(sbn(SMS, 1, "Alice", "hi"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ignoredMessage_leavesTheRunningAlertItsNotification() {
        NotificationManagerService service = smsAndChatBelowPause();
        // The SMS row's alert runs; a chat message below it is ignored, and reading the SMS still ends it.
        StatusBarNotification sms = sbn(SMS, 2, "Alice", "hi");
        service.onNotificationPosted(sms);
        assertSent(C.actionUnreadXmsMessage, "1");
        // The SMS row's alert is marked as running as row 1.
        MissedCallService.mRunState = 2;
        MissedCallService.mSelPosition = 1;
        service.onNotificationPosted(sbn(CHAT, 3, "Bob", "lunch?"));
        // The chat row still sends its own alert, yet a later removal of the SMS notification
        // still sends a stop.
        assertSent(C.actionUnreadAppMessage, "2");
        service.onNotificationRemoved(sms);
        assertSent(C.actionStop, null);
    }

    @Test
    public void notificationAccess_isReadFromEnabledListeners() {
        String key = "enabled_notification_listeners";
        // With no enabled_notification_listeners value, access reads as false, and another app's
        // listener alone is not enough.
        assertFalse(NotificationManagerService.checkPermission(app));
        Settings.Secure.putString(app.getContentResolver(), key, "other.app/other.app.Listener");
        assertFalse(NotificationManagerService.checkPermission(app));
        // The setting is a colon-separated list; access is granted once this app's flattened
        // listener component appears in it.
        Settings.Secure.putString(app.getContentResolver(), key, "other.app/other.app.Listener:"
                + new ComponentName(app, NotificationManagerService.class).flattenToString());
        assertTrue(NotificationManagerService.checkPermission(app));
    }

    @Test
    public void rules_timeWindowNumberPrefixAndSenderExclusion() {
        Calendar now = Calendar.getInstance();
        // Current time in minutes since midnight, for example 10:00 gives 600.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // "outside" leaves out the hour around now, "inside" only a half hour well after now. Except
        // within 30 minutes of midnight, both start after they end: windows across midnight.
        MainDataStruct outside = entry(0);
        // At 600 minutes, outside becomes {10,30,9,30} and inside {11,0,10,30}. Only inside covers
        // 10:00, so row 1 is chosen; after it is removed no row matches (-1).
        outside.mTime = window(minutes + 30, minutes - 30);
        MainDataStruct inside = entry(0);
        inside.mTime = window(minutes + 60, minutes + 30);
        save(outside, inside);
        MainData.load(app, "test");
        assertEquals(1, L.checkMissedCallRunDataPosition(app));
        MainData.mList.remove(1);
        assertEquals(-1, L.checkMissedCallRunDataPosition(app));

        // The keyword is matched regardless of case but only at the start of the text; the result
        // keeps only the digits.
        assertEquals("", L.findNumber("Please CALLME 010-1234", "CALLME"));
        assertEquals("0101234", L.findNumber("callme 010-1234", "CALLME"));

        MainDataStruct xms = entry(0);
        xms.mUnreadXmsMessageFlag = true;
        xms.mExcludeFlag = true;
        // Exclusions are separated by semicolons. A number rule is compared by its digits alone,
        // so "+1 (23) 4" excludes sender "1234" but not "12345", and "Boss" excludes "boss".
        xms.mExcludeString = "Boss;+1 (23) 4";
        MainData.mList = new ArrayList<>(Arrays.asList(xms));
        assertEquals(-1, L.checkMessageRunDataPosition(app, SMS, "1234", "hi", "k", true));
        assertEquals(-1, L.checkMessageRunDataPosition(app, SMS, "boss", "hi", "k", true));
        assertEquals(0, L.checkMessageRunDataPosition(app, SMS, "12345", "hi", "k", true));
    }

    /**
     * Builds an entry that runs all day, 00:00 to 23:59, on every weekday, so time rules never
     * block it unless a test replaces mTime.
     */
    private MainDataStruct entry(int type) {
        MainDataStruct data = new MainDataStruct(app, type);
        data.mTime = new int[]{0, 0, 23, 59};
        data.mWeek = C.WEEK_EVERYDAY;
        return data;
    }

    /**
     * Wraps minute counts into 0..1439 and splits them into hours and minutes. For example, -20
     * becomes 1420, which is {23,40}; 1460 becomes 20, which is {0,20}. Adding 1440 first keeps
     * the modulo from going negative for inputs down to -1440.
     */
    private static int[] window(int start, int end) {
        start = (start + 1440) % 1440;
        end = (end + 1440) % 1440;
        return new int[]{start / 60, start % 60, end / 60, end % 60};
    }

    /**
     * Stores the entries under "test", then clears the in-memory list and turns the main switch
     * on, so later reads start from what was saved.
     */
    private void save(MainDataStruct... entries) {
        MainData.mList = new ArrayList<>(Arrays.asList(entries));
        MainData.save(app, "test", true);
        MainData.mList = null;
        L.Pref.putBoolean(app, C.prefMainSwitch, true);
    }

    private NotificationManagerService smsAndChatBelowPause() {
        // The switched-on pause row comes first, so the SMS and chat rows below it fall under it.
        MainDataStruct pause = entry(5);
        pause.mSwitch = true;
        MainDataStruct xms = entry(0);
        xms.mUnreadXmsMessageFlag = true;
        MainDataStruct chat = entry(3);
        chat.mPackageName = CHAT;
        save(pause, xms, chat);
        makeMessagingApp(SMS);
        return Robolectric.buildService(NotificationManagerService.class).create().get();
    }

    /**
     * Registers an activity filtered on MAIN with the APP_MESSAGING and DEFAULT categories, which
     * makes this package resolve as a messaging app.
     */
    private void makeMessagingApp(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_APP_MESSAGING);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /**
     * Title and text go into the notification extras, where the listener reads the sender and the
     * message. The id distinguishes notifications from the same package.
     */
    private static StatusBarNotification sbn(String packageName, int id, String title, String text) {
        Notification notification = new Notification();
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        return new StatusBarNotification(packageName, packageName, id, null, 0, 0, 0, notification,
                Process.myUserHandle(), 0L);
    }

    /**
     * Pops the next started service and checks it is a RobotService intent aimed at
     * MissedCallService with the given action and param1; the intent is returned so a test can run
     * the relay.
     */
    private Intent assertSent(String action, String param1) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started, expected " + action, intent);
        assertEquals(RobotService.class.getName(), intent.getComponent().getClassName());
        assertEquals(C.targetMissedCallService, intent.getStringExtra(C.target));
        assertEquals(action, intent.getStringExtra(C.action));
        assertEquals(param1, intent.getStringExtra(C.param1));
        return intent;
    }
}
