/*
 * Drives the app's alert flow under Robolectric. Each test fills MainData.mList with entries,
 * sends an event and advances the main looper by whole seconds, walking MissedCallService through
 * its delay, ringing rounds and pauses. The helpers work in a fixed order: send hands the event to
 * forward, which turns the RobotService start into a MissedCallService start; idle moves the
 * clock; openScreen takes the next launched screen and builds it. Static state on MainData,
 * MissedCallService, both alert activities and L is shared between tests, so setUp resets it
 * before each one. Tests check vibration, ring volume, screen titles and the saved history.
 */
package com.lanvivel.missedcallalertplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2History;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Alerts as the app raises them: events through RobotService to MissedCallService, whose rounds open
 * MissedCallActivity / CollectCallActivity; the screens answer back the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private Application mApp;
    /**
     * One controller is kept across sends so that successive events reach the same service
     * instance. It is null until the first forward and becomes null again after the service stops
     * itself.
     */
    private ServiceController<MissedCallService> mService;
    /**
     * Raised before each use, so the first startCommand gets id 1.
     */
    private int mStartId = 0;

    @Before
    public void setUp() {
        // Without it Robolectric gives activities the application's context, whose getDisplay()
        // throws (CollectCallActivity sizes its picture from the display).
        System.setProperty("robolectric.createActivityContexts", "true");
        mApp = RuntimeEnvironment.getApplication();
        // The services read these statics directly, so entries and run state from an earlier test
        // would otherwise leak into this one.
        MainData.mList = new ArrayList<>();
        MissedCallService.mRunState = 0;
        MissedCallService.mSelPosition = -1;
        MissedCallService.mSelData = null;
        MissedCallActivity.mExternalActivity = null;
        MissedCallActivity.mExternalRestartFlag = false;
        CollectCallActivity.mExternalActivity = null;
        CollectCallActivity.mExternalRestartFlag = false;
        // The caller number is empty unless a test sets one, as the collect-call tests do.
        L.mCallingNumber = "";
        L.Pref = new Lanvivel2Pref();
        L.History = new Lanvivel2History();
        // Ring volume starts at 0, so a test can see when an alert raises it and whether it is put
        // back afterwards.
        audio().setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        // The default ringtone, as Robolectric's media player needs it known to open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // Cleared so the property set in setUp does not carry past this test.
        System.clearProperty("robolectric.createActivityContexts");
    }

    /**
     * The entry's index in MainData.mList is the position that tests later pass as param1 to send.
     */
    private MainDataStruct addEntry(int type, String title) {
        MainDataStruct data = new MainDataStruct(mApp, type);
        data.mTitle = title;
        MainData.mList.add(data);
        return data;
    }

    /**
     * Makes the same call the app makes, which only starts RobotService; forward then replays the
     * chain so that the event reaches MissedCallService.
     */
    private void send(String action, String param1) {
        RobotService.missedCallService(mApp, action, param1);
        forward(action);
    }

    /** Runs the RobotService start the app made, then the MissedCallService start it forwards. */
    private void forward(String action) {
        // getNextStartedService pops the queue, so the RobotService start must be taken before the
        // start it makes in turn.
        Intent robot = shadowOf(mApp).getNextStartedService();
        assertEquals(RobotService.class.getName(), robot.getComponent().getClassName());
        // Running RobotService's whole lifecycle makes it issue the MissedCallService start that
        // is read next.
        Robolectric.buildService(RobotService.class, robot).create().startCommand(0, 1).destroy();
        Intent real = shadowOf(mApp).getNextStartedService();
        assertEquals(MissedCallService.class.getName(), real.getComponent().getClassName());
        assertEquals(action, real.getStringExtra(C.action));
        // A service that stopped itself is created anew by the next start.
        if (mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
            mService.destroy();
            mService = null;
        }
        // create runs only for a new service. Later starts just deliver the intent, so the service
        // keeps its own state between events.
        if (mService == null)
            mService = Robolectric.buildService(MissedCallService.class, real).create();
        mService.withIntent(real).startCommand(0, ++mStartId);
    }

    private <T extends Activity> ActivityController<T> openScreen(Class<T> cls) {
        // Pops the next launch, so each call uses up one started activity. setup then creates,
        // starts and resumes the screen.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(C.actionStart, intent.getStringExtra(C.action));
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** A finger's drag on the window from the slide button's centre, a few pixels a move, then released. */
    private void drag(Activity activity, int dp) {
        // Runs pending layout first so the button has a position and size.
        ShadowLooper.idleMainLooper();
        View button = activity.findViewById(R.id.missedCallButtonSlide);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        float distance = L.Util.dp2px(mApp, dp);
        // Moves are about 4 px apart. For a distance of 101 px, (int) 25.25 + 1 gives 26 moves,
        // and the last one lands exactly on x + distance. Math.abs keeps the count positive for
        // left drags, while distance keeps its sign for the x offsets.
        int steps = (int) Math.abs(distance / 4) + 1;
        View window = activity.getWindow().getDecorView();
        // Events go to the decor view rather than the button, so they pass through the window's
        // normal touch dispatch. They are 10 ms apart, and the release comes 10 ms after the last
        // move.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x + distance * i / steps, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(0, steps * 10 + 10, MotionEvent.ACTION_UP, x + distance, y, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void idle(int seconds) {
        // Advances the main looper's clock and runs everything that falls due, so the service's
        // delayed posts fire as if that many seconds had passed.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private boolean isVibrating() {
        return shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private int ringVolume() {
        return audio().getStreamVolume(AudioManager.STREAM_RING);
    }

    /**
     * The entry's default 30 s delay: nothing happens at 29 s, and the first round opens at 30 s.
     * Each round then rings for 60 s and is followed by 60 s of quiet, with ring volume back at 0
     * between rounds.
     */
    @Test
    public void missedCallAlertRingsThreeRoundsAfterDelay() {
        MainDataStruct data = addEntry(0, "Home");
        data.mVibrationFlag = true;
        assertEquals(30, data.mDelayMissedCall);

        send(C.actionMissedIncoming, "0");
        idle(29);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertFalse(isVibrating());
        assertEquals(0, ringVolume());

        idle(1);
        ActivityController<MissedCallActivity> screen = openScreen(MissedCallActivity.class);
        assertTrue(isVibrating());
        // The ringtone rings at the entry's minimum, 50 % of the ring stream's 7 steps.
        assertEquals(4, ringVolume());
        assertEquals("1. Home - 1/3", screen.get().getTitle().toString());
        assertEquals("1. Home", text(screen.get(), R.id.missedCallTextViewInfoFirst));
        assertEquals("Missed calls: 1", text(screen.get(), R.id.missedCallTextViewInfoSecond));

        idle(60);
        assertFalse(isVibrating());
        assertEquals(0, ringVolume());
        assertEquals(1, MissedCallService.mRunState);

        // Each pass covers the 60 s pause, the reopened screen for that round and its 60 s ring.
        for (int round = 2; round <= 3; round++) {
            idle(60);
            // The round closes the open screen, which reopens itself.
            assertTrue(screen.get().isFinishing());
            screen.pause().stop().destroy();
            screen = openScreen(MissedCallActivity.class);
            assertEquals("1. Home - " + round + "/3", screen.get().getTitle().toString());
            assertTrue(isVibrating());
            idle(60);
        }
        assertFalse(isVibrating());
        assertEquals(0, MissedCallService.mRunState);
        assertEquals(-1, MissedCallService.mSelPosition);
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        // Ten more minutes with no launch shows that nothing is left scheduled after the last
        // round.
        idle(600);
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // A fresh history loaded from storage, not L.History, so the record must have been saved
        // rather than only kept in memory.
        Lanvivel2History history = new Lanvivel2History();
        history.load(mApp);
        assertEquals(1, history.mList.size());
        String[] columns = history.getColumns(mApp, history.mList.get(0));
        assertEquals("Home", columns[1]);
        assertEquals("Missed call", columns[2]);
        assertEquals(String.valueOf(C.EVENT_TYPE_MISSED_CALL), columns[3]);
    }

    /**
     * Volume down stops only the current round's sound and vibration. The screen stays open, and
     * the next round still opens 120 s later.
     */
    @Test
    public void volumeDownSilencesOneRoundAndSlideRightOpensCallLog() {
        addEntry(0, "Home").mVibrationFlag = true;
        send(C.actionMissedIncoming, "0");
        idle(30);
        ActivityController<MissedCallActivity> screen = openScreen(MissedCallActivity.class);
        assertTrue(isVibrating());

        screen.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The key press makes the screen report C.actionAlertActivityStopped. The silence is
        // checked only after forward delivers that report to the service.
        forward(C.actionAlertActivityStopped);
        assertFalse(isVibrating());
        assertEquals(0, ringVolume());
        assertFalse(screen.get().isFinishing());
        assertTrue(MissedCallService.mRunState > 0);

        idle(120);
        assertTrue(isVibrating());
        screen.pause().stop().destroy();
        screen = openScreen(MissedCallActivity.class);
        assertEquals("1. Home - 2/3", screen.get().getTitle().toString());

        // A shorter drag, released, puts the button back.
        View button = screen.get().findViewById(R.id.missedCallButtonSlide);
        int left = button.getLeft();
        // A 90 dp drag does not trigger the slide, while the 101 dp drag below does.
        drag(screen.get(), 90);
        assertEquals(left, button.getLeft());
        assertFalse(screen.get().isFinishing());
        // No queued service start means the screen reported nothing to the service.
        assertNull(shadowOf(mApp).getNextStartedService());

        // A right slide launches an ACTION_VIEW of the call log content type and finishes the
        // screen.
        drag(screen.get(), 101);
        Intent callLog = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, callLog.getAction());
        assertEquals(CallLog.Calls.CONTENT_TYPE, callLog.getType());
        assertTrue(screen.get().isFinishing());

        // The finishing screen's report ends the run, the service stops itself, and no later
        // launch follows.
        forward(C.actionAlertActivityTerminated);
        assertEquals(0, MissedCallService.mRunState);
        assertFalse(isVibrating());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        idle(600);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void earlierPositionHasPriority() {
        addEntry(0, "First");
        addEntry(0, "Second");
        addEntry(0, "Third");

        send(C.actionMissedIncoming, "1");
        assertEquals(1, MissedCallService.mSelPosition);
        send(C.actionMissedIncoming, "2");
        assertEquals(1, MissedCallService.mSelPosition);
        assertEquals(1, L.History.mList.size());
        send(C.actionMissedIncoming, "0");
        assertEquals(0, MissedCallService.mSelPosition);

        idle(30);
        ActivityController<MissedCallActivity> screen = openScreen(MissedCallActivity.class);
        assertEquals("1. First - 1/3", screen.get().getTitle().toString());

        // The same position again is counted and starts over from round 1 after the delay.
        idle(60);
        // Sent during the pause after round 1's ring. Thirty seconds later the open screen is
        // closed and a new round 1 opens, with the call count raised to 2.
        send(C.actionMissedIncoming, "0");
        idle(30);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        screen = openScreen(MissedCallActivity.class);
        assertEquals("1. First - 1/3", screen.get().getTitle().toString());
        assertEquals("Missed calls: 2", text(screen.get(), R.id.missedCallTextViewInfoSecond));
    }

    @Test
    public void dismissedEntryBelowServicePauseStaysQuietUntilCleared() {
        addEntry(5, "Pause").mSwitch = true;
        addEntry(0, "Home");

        send(C.actionMissedIncoming, "1");
        idle(30);
        ActivityController<MissedCallActivity> screen = openScreen(MissedCallActivity.class);
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        // Back finishes the screen, and forwarding its termination report ends the run.
        forward(C.actionAlertActivityTerminated);
        assertEquals(0, MissedCallService.mRunState);
        screen.pause().stop().destroy();

        send(C.actionMissedIncoming, "1");
        idle(60);
        assertEquals(0, MissedCallService.mRunState);
        assertNull(shadowOf(mApp).getNextStartedActivity());

        MyPrefServicePause.clearAll(mApp, MainData.mList.size());
        // After the clear, the same event alerts again after the usual 30 s delay.
        send(C.actionMissedIncoming, "1");
        idle(30);
        screen = openScreen(MissedCallActivity.class);
        assertEquals("2. Home - 1/3", screen.get().getTitle().toString());

        // Sliding left only ends the alert.
        drag(screen.get(), -101);
        assertTrue(screen.get().isFinishing());
        // A left slide launches nothing, unlike the right slide that opens the call log.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        forward(C.actionAlertActivityTerminated);
        assertEquals(0, MissedCallService.mRunState);
    }

    @Test
    public void collectCallOpensScreenWithNumber() {
        addEntry(4, "Collect");
        L.mCallingNumber = "01012345678";
        send(C.actionFreeCollectCall, "0");
        idle(0);
        // peek leaves the launch queued, so openScreen can still take it.
        Intent intent = shadowOf(mApp).peekNextStartedActivity();
        assertEquals("01012345678", intent.getStringExtra(C.param1));
        ActivityController<CollectCallActivity> screen = openScreen(CollectCallActivity.class);
        assertEquals("01012345678", text(screen.get(), R.id.collectCallTextViewCallerNumber));
        assertEquals("1. Collect - 1/1", screen.get().getTitle().toString());
        assertTrue(isVibrating());
    }

    @Test
    public void infiniteRepeatKeepsAlertingAndShowsInfiniteLabel() {
        // With C.INFINITE_NUMBER repeats, the title shows the round number plus the label at index
        // 5 of R.array.alert_repeat, instead of n/total.
        addEntry(4, "Collect").mRepeat = C.INFINITE_NUMBER;
        MainDataStruct find = addEntry(2, "Find");
        find.mRepeat = C.INFINITE_NUMBER;
        find.mFlashFlag = false;
        String infinite = mApp.getResources().getStringArray(R.array.alert_repeat)[5];

        send(C.actionFindMyPhone, "1");
        idle(0);
        ActivityController<MissedCallActivity> screen = openScreen(MissedCallActivity.class);
        assertEquals("2. Find - 1 (" + infinite + ")", screen.get().getTitle().toString());
        // Rounds of 120 s with 60 s between: the tenth is ringing.
        idle(10 * 180 - 90);
        // 10 × 180 − 90 = 1710 s: nine full cycles take 1620 s, which leaves 90 s into the tenth
        // round's 120 s ring. mRunState reads 2 while that round rings.
        assertEquals(10, MissedCallService.mCount);
        assertEquals(2, MissedCallService.mRunState);

        L.mCallingNumber = "01012345678";
        // Position 0 comes before the running position 1, so this collect-call event opens its own
        // screen at once.
        send(C.actionFreeCollectCall, "0");
        idle(0);
        ActivityController<CollectCallActivity> collect = openScreen(CollectCallActivity.class);
        assertEquals("1. Collect - 1 (" + infinite + ")", collect.get().getTitle().toString());
    }
}
