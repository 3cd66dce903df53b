/*
 * Drives the service editor, ProfileActivity, end to end under Robolectric. Each test starts
 * MainActivity or builds the editor from an intent, taps rows of the editor's list by their label
 * text, and answers the dialogs or sub-screens those taps open. It then saves and checks both the
 * main list and what MainData reloads under the name "test". The helpers share the controllers
 * mMain and mProfile, so a test must open the editor through addFromMenu, editRow or labels before
 * it calls tap, value, open, back or save. Sub-screens are built from the intent the editor
 * started, with the editor paused while they run and resumed once they finish. Static state in
 * MainData, ProfileActivity, MainActivity and SelectAppActivity outlives a single test, which is
 * why setUp and addChatAppUnloaded reset it.
 */
package com.lanvivel.missedcallalertplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2History;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private Application mContext;
    /**
     * Controllers shared by the helpers: mMain is replaced each time a test starts MainActivity
     * again, and mProfile each time the editor opens.
     */
    private ActivityController<MainActivity> mMain;
    private ActivityController<ProfileActivity> mProfile;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Fresh helper objects and cleared statics, because these values live on across tests run
        // in the same process.
        L.Pref = new Lanvivel2Pref();
        L.History = new Lanvivel2History();
        MainData.mList = null;
        MainData.mProfileList = null;
        ProfileActivity.mTempData = null;
        MainActivity.mCreatePosition = -1;
        // Written before any activity is built, so it is already stored when MainActivity is first
        // created.
        L.Pref.putInt(mContext, "prefAppVersionCode", 55);
        // Granted up front, so every test begins with the phone and storage permissions and the
        // overlay permission already held.
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void missedCallServiceAddedFromMenuIsListedAndKept() {
        // Type 0 is the first item of the add dialog; a new entry's window title is its service
        // name with a position prefix.
        addFromMenu(0);
        assertEquals("1. Missed call / message alert", mProfile.get().getTitle().toString());
        tap("Title");
        typeAndOk("Office");
        tap("Days");
        // Item 0 of the days dialog, confirmed with OK, gives Monday to Saturday, as the assertion
        // below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ok();
        // The time row opens two time pickers in turn: the first setTime answers the start time
        // and the second the end time, giving 09:05~17:30.
        tap("Time");
        setTime(9, 5);
        setTime(17, 30);
        assertEquals("Office", value("Title"));
        assertEquals("Mon Tue Wed Thu Fri Sat", value("Days"));
        assertEquals("09:05~17:30", value("Time"));

        save();
        assertEquals(1, MainData.mList.size());
        // After save, the new entry sits at index 0 and mCreatePosition points at it until
        // MainActivity resumes, when it goes back to -1.
        assertEquals(0, MainActivity.mCreatePosition);
        mMain.resume();
        assertEquals("1. Office", text(mainRow(0), R.id.mainListViewCellTextViewTitle));
        assertEquals("09:05~17:30", text(mainRow(0), R.id.mainListViewCellTextViewTime));
        assertEquals(-1, MainActivity.mCreatePosition);

        // Destroying MainActivity and nulling MainData.mList makes the restarted activity get the
        // entry back from what was saved, not from memory.
        mMain.pause().stop().destroy();
        MainData.mList = null;
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1. Office", text(mainRow(0), R.id.mainListViewCellTextViewTitle));
        MainDataStruct saved = MainData.mList.get(0);
        assertEquals(0, saved.mServiceType);
        assertEquals("Office", saved.mTitle);
        // 0x7e is binary 1111110: six bits set, one for each of the six days chosen.
        assertEquals(0x7e, saved.mWeek);
        // The four values are start hour, start minute, end hour and end minute, in the order set
        // above.
        assertEquals("[9, 5, 17, 30]", Arrays.toString(saved.mTime));
    }

    @Test
    public void eachSubScreensChoiceReachesTheSavedEntry() {
        // Must come before the ringtone screen opens, so its list has tones to click.
        registerRingtones();
        addFromMenu(0);

        Activity screen = open("Ringtone", ProfileRingtoneActivity.class);
        // Row 1 maps to Chime, whose id 12 shows up in the saved URI checked below.
        clickRow(screen.findViewById(R.id.ringtoneListView), 1);
        back(screen);
        assertEquals("Chime", value("Ringtone"));

        screen = open("Vibration type", ProfileVibrationActivity.class);
        clickRow(screen.findViewById(R.id.vibrationListView), 0);
        back(screen);
        assertEquals("Short (two short buzzes every 10 sec)", value("Vibration type"));

        // Each seek bar step counts as ten percent: 3 reads 30 %, 2 gives +20 and 8 gives 80, and
        // the row shows minimum/+increase/maximum.
        screen = open("Sound levels", ProfileSound2Activity.class);
        ((SeekBar) screen.findViewById(R.id.profileSoundSeekBarMinumum)).setProgress(3);
        ((SeekBar) screen.findViewById(R.id.profileSoundSeekBarIncrease)).setProgress(2);
        ((SeekBar) screen.findViewById(R.id.profileSoundSeekBarMaximum)).setProgress(8);
        assertEquals("30 %", text(screen, R.id.profileSoundTextViewMinimum));
        back(screen);
        assertEquals("30/+20/80", value("Sound levels"));

        screen = open("Repeat", ProfileRepeatActivity.class);
        // Rows 3, 4 and 5 of the three lists give 2 min, 5 min and Infinite, saved as 120 and 300
        // seconds and as C.INFINITE_NUMBER.
        clickRow(screen.findViewById(R.id.repeatListViewDuration), 3);
        clickRow(screen.findViewById(R.id.repeatListViewInterval), 4);
        clickRow(screen.findViewById(R.id.repeatListViewRepeat), 5);
        back(screen);
        assertEquals("2 min / 5 min / Infinite", value("Repeat"));

        save();
        // reload reads back what was written, so these checks do not see the editor's working
        // copy.
        MainDataStruct saved = reload().get(0);
        assertEquals("content://media/internal/audio/media/12", saved.mRingtoneUriString);
        assertEquals(0, saved.mVibrationType);
        assertEquals(Arrays.asList(30, 20, 80), Arrays.asList(saved.mSoundMinimum, saved.mSoundIncrease, saved.mSoundMaximum));
        assertEquals(Arrays.asList(120, 300, C.INFINITE_NUMBER), Arrays.asList(saved.mDuration, saved.mInterval, saved.mRepeat));
    }

    @Test
    public void editedTitleIsSavedAndCancelOrBackChangesNothing() {
        // Two stored entries, of types 0 and 1, are written under test and then dropped from
        // memory, so MainActivity starts from the saved data.
        MainData.mList = new ArrayList<>(Arrays.asList(new MainDataStruct(mContext, 0), new MainDataStruct(mContext, 1)));
        MainData.mList.get(0).mTitle = "Home";
        MainData.mList.get(1).mTitle = "Night";
        MainData.save(mContext, "test", true);
        MainData.mList = null;
        mMain = Robolectric.buildActivity(MainActivity.class).setup();

        editRow(1);
        // Editing an existing entry shows the type's name alone, without the position prefix a new
        // entry gets.
        assertEquals("Flash on call", mProfile.get().getTitle().toString());
        assertEquals("Night", value("Title"));
        tap("Title");
        typeAndOk("Late");
        save();
        // Editing an existing entry leaves mCreatePosition at -1.
        assertEquals(-1, MainActivity.mCreatePosition);
        mMain.resume();
        assertEquals("2. Late", text(mainRow(1), R.id.mainListViewCellTextViewTitle));
        assertEquals(Arrays.asList("Home", "Late"), savedTitles());

        editRow(0);
        tap("Title");
        typeAndOk("Work");
        // Changes the Missed calls row as well; the cancel below must throw this change away
        // together with the title.
        tap("Missed calls");
        mProfile.get().findViewById(R.id.profileButtonCancel).performClick();
        assertTrue(mProfile.get().isFinishing());
        mMain.resume();
        editRow(1);
        tap("Title");
        typeAndOk("Weekend");
        // Back behaves like cancel: the title Weekend never reaches the list or the saved data.
        mProfile.get().onBackPressed();
        assertTrue(mProfile.get().isFinishing());
        mMain.resume();

        assertEquals("1. Home", text(mainRow(0), R.id.mainListViewCellTextViewTitle));
        assertEquals("2. Late", text(mainRow(1), R.id.mainListViewCellTextViewTitle));
        assertTrue(MainData.mList.get(0).mMissedCallFlag);
        assertEquals(Arrays.asList("Home", "Late"), savedTitles());
        assertTrue(MainData.mList.get(0).mMissedCallFlag);
    }

    @Test
    public void appMessageServiceKeepsTheAppChosenFromLauncherApps() throws Exception {
        // Must run before the loader thread starts, so that Chat is among the launcher apps it
        // reads.
        addChatAppUnloaded();
        // Marks the app's notification listener component as enabled in the secure settings before
        // the app message editor opens.
        Settings.Secure.putString(mContext.getContentResolver(), "enabled_notification_listeners",
                "com.lanvivel.missedcallalertplus/com.lanvivel.missedcallalertplus.NotificationManagerService");

        // Opening MainActivity starts the loader thread; joining it makes sure the app list is
        // complete before the picker opens.
        addFromMenu(3);
        ((Thread) ReflectionHelpers.getStaticField(SelectAppActivity.class, "mThread")).join();
        assertEquals("4. App message alert", mProfile.get().getTitle().toString());
        // No app has been chosen yet, so the row's value is empty.
        assertEquals("", value("App"));
        Activity select = open("App", SelectAppActivity.class);
        View chat = findRow(select.findViewById(R.id.selectAppListView), R.id.selectAppCellTextViewPackageName, "com.example.chat");
        assertEquals("Chat", text(chat, R.id.selectAppCellTextViewDisplayName));
        // Ticks Chat and presses OK, which finishes the picker; resuming the editor then makes it
        // show the chosen package.
        chat.findViewById(R.id.selectAppCellCheckBox).performClick();
        select.findViewById(R.id.selectAppButtonOk).performClick();
        assertTrue(select.isFinishing());
        mProfile.resume();
        assertEquals("com.example.chat", value("App"));

        save();
        // Saved as type 3, with the package name rather than the display name.
        assertEquals(3, reload().get(0).mServiceType);
        assertEquals("com.example.chat", MainData.mList.get(0).mPackageName);
    }

    @Test
    public void appPickerOpenedWhileLauncherAppsLoadListsThemOnceLoaded() throws Exception {
        addChatAppUnloaded();
        // The picker is built straight from a type 3 entry, with no MainActivity, so no loader
        // thread is running.
        ProfileActivity.mTempData = new MainDataStruct(mContext, 3);
        Activity select = Robolectric.buildActivity(SelectAppActivity.class).setup().get();
        ListView listView = select.findViewById(R.id.selectAppListView);
        // Nothing has been loaded yet, so the list starts empty.
        assertEquals(0, listView.getCount());

        // Starting the load now, joining its thread and idling the main looper delivers the rows
        // to the picker that is already open.
        SelectAppActivity.loadAllPackageInfo(mContext.getPackageManager());
        ((Thread) ReflectionHelpers.getStaticField(SelectAppActivity.class, "mThread")).join();
        ShadowLooper.idleMainLooper();
        // The list has taken the loaded rows without being measured again.
        assertEquals(listView.getAdapter().getCount(), listView.getCount());
        assertEquals("Chat", text(findRow(listView, R.id.selectAppCellTextViewPackageName, "com.example.chat"),
                R.id.selectAppCellTextViewDisplayName));
    }

    @Test
    public void pickedPictureIsCopiedAndOneTheProviderCannotPlaceChangesNothing() throws Exception {
        // An empty file is enough, since only its path and name are checked.
        File source = new File(mContext.getCacheDir(), "cat.png");
        assertTrue(source.createNewFile());
        // Collects every cursor the provider hands out, so the test can check that the second one
        // was closed.
        ArrayList<MatrixCursor> cursors = new ArrayList<>();
        registerMedia((uri, cursor) -> {
            // Only image id 7 gets a row, holding the file's path; any other id is answered with
            // an empty cursor.
            if (uri.getLastPathSegment().equals("7")) {
                cursor.addRow(new Object[]{source.getAbsolutePath()});
            }
            cursors.add(cursor);
        });
        addFromMenu(0);

        pickPicture("7");
        assertEquals("cat.png", value("Picture"));
        // The picture is copied into the app's external Pictures folder under its own name.
        assertTrue(new File(L.File.getExtDir(mContext, Environment.DIRECTORY_PICTURES), "cat.png").exists());
        // No row for the picked image: nothing is copied, the earlier picture stays, the cursor is closed.
        pickPicture("8");
        assertEquals("cat.png", value("Picture"));
        // Two queries were made, one for each pick.
        assertEquals(2, cursors.size());
        assertTrue(cursors.get(1).isClosed());
    }

    @Test
    public void rowsFollowTheTypeAndFilterDelayAndScreenRowsKeepTheirRules() {
        // Type 1 shows only the title and schedule rows; type 4 shows the alert rows but has no
        // Days or Time row.
        assertEquals(Arrays.asList("Title", "Days", "Time"), labels(1));
        assertEquals(Arrays.asList("Title", "Keyword", "Ring", "Ringtone", "Vibrate", "Vibration type", "Flash",
                "Turn screen on", "Sound levels", "Repeat"), labels(4));
        // Type 3 includes the app and title filters and the picture row.
        assertTrue(labels(3).containsAll(Arrays.asList("App", "Title contains", "Picture")));

        // Called only to open a type 0 editor; its working entry, ProfileActivity.mTempData, is
        // what the rows below change in place.
        labels(0);
        MainDataStruct data = ProfileActivity.mTempData;
        tap("Excluded senders");
        // Non-empty text turns mExcludeFlag on and empty text turns it off; Text contains does the
        // same with mIncludeFlag.
        typeAndOk("1234;5678");
        assertTrue(data.mExcludeFlag);
        assertEquals("1234;5678", value("Excluded senders"));
        tap("Excluded senders");
        typeAndOk("");
        assertFalse(data.mExcludeFlag);
        tap("Text contains");
        typeAndOk("urgent");
        assertTrue(data.mIncludeFlag);
        tap("Text contains");
        typeAndOk("");
        assertFalse(data.mIncludeFlag);

        tap("Delay after a missed call");
        // Item 2 of the missed call delay dialog is 60 seconds, shown as 1 min; item 3 of the
        // message delay dialog is 90 seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(60, data.mDelayMissedCall);
        assertEquals("1 min", value("Delay after a missed call"));
        tap("Delay after a message");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(90, data.mDelayUnreadXms);

        // The row reads On while mDoNotScreenOnFlag is false; one tap flips both the row and the
        // flag.
        assertEquals("On", value("Turn screen on"));
        tap("Turn screen on");
        assertEquals("Off", value("Turn screen on"));
        assertTrue(data.mDoNotScreenOnFlag);
    }

    // A launcher app "Chat", with the app list, loaded once per process on a thread MainActivity starts, not loaded yet.
    private void addChatAppUnloaded() throws InterruptedException {
        // A launcher entry with a label, class and package, registered for the MAIN plus LAUNCHER
        // intent.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.name = "com.example.chat.Main";
        app.activityInfo.nonLocalizedLabel = "Chat";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.packageName = app.activityInfo.applicationInfo.packageName = "com.example.chat";
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        // An earlier load may still be running or may have posted work; joining it and idling the
        // main looper keeps anything from it from landing after the reset.
        Thread loader = ReflectionHelpers.getStaticField(SelectAppActivity.class, "mThread");
        if (loader != null) {
            loader.join();
        }
        ShadowLooper.idleMainLooper();
        // Clearing the thread, the list and the ready flag makes the next load start over and see
        // Chat.
        ReflectionHelpers.setStaticField(SelectAppActivity.class, "mThread", null);
        ReflectionHelpers.setStaticField(SelectAppActivity.class, "mAppList", null);
        ReflectionHelpers.setStaticField(SelectAppActivity.class, "mAppListReadyFlag", false);
    }

    /**
     * Answers the editor's ACTION_PICK request with a MediaStore image URI ending in the given id,
     * pausing and resuming the editor around the result as the system would.
     */
    private void pickPicture(String id) {
        tap("Picture");
        ShadowActivity.IntentForResult pick = shadowOf(mProfile.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        mProfile.pause();
        shadowOf(mProfile.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
        mProfile.resume();
    }

    /**
     * Starts a new MainActivity, picks Add from its menu, chooses the service type by its index in
     * the type dialog, then opens the editor that MainActivity launched.
     */
    private void addFromMenu(int type) {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(mMain.get()).clickMenuItem(R.id.action_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        openEditor();
    }

    /**
     * Clicking the row's layout makes MainActivity start the editor for that entry.
     */
    private void editRow(int position) {
        mainRow(position).findViewById(R.id.mainListViewCellLinearLayout).performClick();
        openEditor();
    }

    private void openEditor() {
        // MainActivity is paused, as it would be when covered, and the editor is built from the
        // exact intent it started.
        mMain.pause();
        mProfile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(mMain.get()).getNextStartedActivity()).setup();
    }

    // A new entry of the type, opened with the intent MainActivity sends; returns its row labels.
    private ArrayList<String> labels(int type) {
        // Carries the same request MainActivity sends: the create action, the type as a string in
        // param1, and param2.
        Intent intent = new Intent(mContext, ProfileActivity.class)
                .putExtra(C.action, C.actionCreateItem).putExtra(C.param1, String.valueOf(type)).putExtra(C.param2, "New");
        mProfile = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        ListView listView = mProfile.get().findViewById(R.id.profileListView);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            // getView with no recycled view builds every row, including rows that are not laid out
            // on screen.
            labels.add(text(listView.getAdapter().getView(i, null, listView), R.id.profileCellTextViewLabel));
        }
        return labels;
    }

    /**
     * Taps a row, checks that the started intent targets the expected sub-screen, pauses the
     * editor and builds the sub-screen from that intent.
     */
    private Activity open(String label, Class<? extends Activity> screen) {
        tap(label);
        Intent intent = shadowOf(mProfile.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        mProfile.pause();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The sub-screen must finish on back; resuming the editor lets it show what the sub-screen
     * changed.
     */
    private void back(Activity screen) {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        mProfile.resume();
    }

    /**
     * Pressing Save must finish the editor.
     */
    private void save() {
        mProfile.get().findViewById(R.id.profileButtonSave).performClick();
        assertTrue(mProfile.get().isFinishing());
    }

    /**
     * Clicks the row whose label matches, idles the looper so any dialog or started intent is
     * ready, then repopulates the list so later reads see the updated values.
     */
    private void tap(String label) {
        ListView listView = mProfile.get().findViewById(R.id.profileListView);
        View view = findRow(listView, R.id.profileCellTextViewLabel, label);
        int position = listView.getPositionForView(view);
        listView.performItemClick(view, position, position);
        ShadowLooper.idleMainLooper();
        shadowOf(listView).populateItems();
    }

    /**
     * Reads the value text shown beside a label.
     */
    private String value(String label) {
        ListView listView = mProfile.get().findViewById(R.id.profileListView);
        return text(findRow(listView, R.id.profileCellTextViewLabel, label), R.id.profileCellTextViewValue);
    }

    /**
     * Searches only the child views the list holds after repopulating; throws an AssertionError if
     * no child has that text in the given view.
     */
    private static View findRow(ListView listView, int id, String text) {
        shadowOf(listView).populateItems();
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (text(listView.getChildAt(i), id).equals(text)) {
                return listView.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Positions are adapter positions; subtracting the first visible position turns them into a
     * child index.
     */
    private static void clickRow(ListView listView, int position) {
        shadowOf(listView).populateItems();
        listView.performItemClick(listView.getChildAt(position - listView.getFirstVisiblePosition()), position, position);
    }

    /**
     * Idles first, so pending updates from a resumed MainActivity reach the list before it is
     * read.
     */
    private View mainRow(int position) {
        ShadowLooper.idleMainLooper();
        ListView listView = mMain.get().findViewById(R.id.mainListView);
        shadowOf(listView).populateItems();
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /**
     * Fills the input dialog's text field and presses OK.
     */
    private static void typeAndOk(String text) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogInputTextEditTextUserInput)).setText(text);
        ok();
    }

    /**
     * Presses the positive button of the latest dialog, then runs the work it posted.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The latest dialog must be a time picker; this sets its time and confirms it.
     */
    private static void setTime(int hour, int minute) {
        ((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateTime(hour, minute);
        ok();
    }

    /**
     * Drops the in-memory list, so load fills it again from what was saved under test.
     */
    private ArrayList<MainDataStruct> reload() {
        MainData.mList = null;
        MainData.load(mContext, "test");
        return MainData.mList;
    }

    private ArrayList<String> savedTitles() {
        ArrayList<String> titles = new ArrayList<>();
        for (MainDataStruct data : reload()) {
            titles.add(data.mTitle);
        }
        return titles;
    }

    /**
     * Looks up a TextView by id inside either an Activity or a View.
     */
    private static String text(Object parent, int id) {
        View view = (parent instanceof Activity) ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    // Two playable internal ringtones; every column but the id answers with the name.
    private void registerRingtones() {
        // Each tone gets media info so that ShadowMediaPlayer can play it: a 1000 ms duration and
        // no preparation delay.
        for (String id : new String[]{"11", "12"}) {
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        registerMedia((uri, cursor) -> {
            String[] projection = cursor.getColumnNames();
            // What is left of the URI after the internal audio base: empty for a whole-table
            // query, or /id for a single tone.
            String path = uri.toString().replace(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(), "");
            for (String[] tone : new String[][]{{"11", "Bell"}, {"12", "Chime"}}) {
                if (path.isEmpty() || path.equals("/" + tone[0])) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        // The _id column gets the tone's id; every other requested column gets its
                        // name.
                        row[i] = projection[i].equals("_id") ? tone[0] : tone[1];
                    }
                    cursor.addRow(row);
                }
            }
        });
    }

    // A media provider whose every query answers with the rows that the given code adds.
    private static void registerMedia(BiConsumer<Uri, MatrixCursor> rows) {
        // Serves queries for the MediaStore authority; insert, update and delete do nothing.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The cursor takes the caller's projection, so each added row must supply one
                // value per requested column.
                MatrixCursor cursor = new MatrixCursor(projection);
                rows.accept(uri, cursor);
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }
}
