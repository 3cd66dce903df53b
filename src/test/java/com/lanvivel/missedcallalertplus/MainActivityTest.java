/*
 * Robolectric tests of MainActivity: the first-start permission flow that creates default rows,
 * the service list with its numbering, switches and pause icons, the add menu, the per-row
 * settings menu, and the share, rate and about items. Rows are written to preferences under "test"
 * with seed(), then the activity is started with start(), which sets up permissions and stored
 * values so the activity begins from the seeded list. Because a ListView only creates child views
 * after layout, every row lookup goes through row(), which lays the list out first. The types,
 * switches and titles helpers read MainData.mList directly, so they need a list the activity has
 * loaded or one reloaded with MainData.load.
 */
package com.lanvivel.missedcallalertplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The permissions the first start requests, in the order the activity asks for them.
     */
    private static final String[] PHONE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    private Application mContext;

    @Before
    public void setUp() {
        // L.Pref, L.History, the data list, the alert run state and MainActivity.mCreatePosition
        // are static, so each is reset before every test.
        mContext = RuntimeEnvironment.getApplication();
        // L's helpers cache the preferences file of an earlier test's application.
        L.Pref = new Lanvivel2Pref();
        L.History = new Lanvivel2History();
        MainData.mList = null;
        MissedCallService.mRunState = 0;
        MissedCallService.mSelPosition = -1;
        MainActivity.mCreatePosition = -1;
    }

    @Test
    public void firstStartAsksPermissionsThenCreatesDefaultServicesOnce() {
        // No version code is stored yet, so setup goes through the first-start path: it turns the
        // main switch on and shows the permission dialog.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue(L.Pref.getBoolean(mContext, "prefMainSwitch", false));
        assertTrue(((Switch) activity.findViewById(R.id.mainSwitch)).isChecked());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission required", shadowOf(dialog).getTitle().toString());
        // Pressing the positive button requests both phone permissions with
        // REQUEST_CODE_MAIN_PERMISSION.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(PHONE_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(C.REQUEST_CODE_MAIN_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(mContext).grantPermissions(PHONE_PERMISSIONS);
        activity.onRequestPermissionsResult(C.REQUEST_CODE_MAIN_PERMISSION, PHONE_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Default rows appear only after the overlay result returns: flash on call, service pause,
        // then a basic alert titled from title_basic_alert.
        allowOverlay(activity);

        assertEquals(Arrays.asList(1, 5, 0), types());
        assertEquals(mContext.getString(R.string.title_basic_alert), MainData.mList.get(2).mTitle);
        // Pausing and resuming refreshes the count text, "Services" followed by three spaces and
        // the row count.
        controller.pause().resume();
        assertEquals("Services   3", text(activity, R.id.mainTextViewServiceCount));
        // Destroying the activity leaves the defaults saved, and reloading them gives the same
        // three types.
        controller.pause().stop().destroy();
        MainData.mList = null;
        MainData.load(mContext, "test");
        assertEquals(Arrays.asList(1, 5, 0), types());

        // Second start in a new process, after the user withdrew the overlay permission and gives it again.
        MainData.mList = null;
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((Switch) second.findViewById(R.id.mainSwitch)).isChecked());
        allowOverlay(second);
        assertEquals(Arrays.asList(1, 5, 0), types());
    }

    @Test
    public void mainListShowsRowsAndSwitchesAreKept() {
        // Only the first row gets a title, so rows 1 and 2 show hints instead.
        seed(new int[]{0, 1, 5}, "Home", "", "");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        assertEquals("Services   3", text(activity, R.id.mainTextViewServiceCount));
        assertEquals("1. Home", text(row(activity, 0), R.id.mainListViewCellTextViewTitle));
        // A new entry shows the time range 08:00~22:00.
        assertEquals("08:00~22:00", text(row(activity, 0), R.id.mainListViewCellTextViewTime));
        TextView untitled = row(activity, 1).findViewById(R.id.mainListViewCellTextViewTitle);
        assertEquals("", untitled.getText().toString());
        // An untitled row shows empty text and a hint made of its number and its type label.
        assertEquals("2. Flash on call", untitled.getHint().toString());

        Switch mainSwitch = activity.findViewById(R.id.mainSwitch);
        // The main switch starts off because seed does not set prefMainSwitch, and while it is off
        // the row switches are disabled.
        assertFalse(mainSwitch.isChecked());
        assertFalse(rowSwitch(activity, 0).isEnabled());
        mainSwitch.performClick();
        assertTrue(L.Pref.getBoolean(mContext, "prefMainSwitch", false));
        assertTrue(rowSwitch(activity, 0).isEnabled());
        mainSwitch.performClick();
        assertFalse(L.Pref.getBoolean(mContext, "prefMainSwitch", true));
        assertFalse(rowSwitch(activity, 2).isEnabled());
        // The third click turns the main switch back on before a row switch is tested.
        mainSwitch.performClick();

        // New entries start switched on, so one click on row 1 turns it off in the list and on
        // screen.
        rowSwitch(activity, 1).performClick();
        assertFalse(MainData.mList.get(1).mSwitch);
        assertFalse(rowSwitch(activity, 1).isChecked());
        // Pausing saves the list, and the reload shows only row 1 switched off.
        controller.pause();
        MainData.mList = null;
        MainData.load(mContext, "test");
        assertTrue(MainData.mList.get(0).mSwitch);
        assertFalse(MainData.mList.get(1).mSwitch);
        assertTrue(MainData.mList.get(2).mSwitch);
    }

    @Test
    public void rowSwitchesStayOffWhenTheListScrollsOrJumpsToAnAddedRow() {
        // Nine rows are more than fit on screen, so scrolling recycles row views; a row's switch
        // state must come from its data, not from a reused view.
        seed(new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1});
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ((Switch) activity.findViewById(R.id.mainSwitch)).performClick();
        ListView listView = activity.findViewById(R.id.mainListView);
        ShadowLooper.idleMainLooper();
        // Scrolled a few pixels at a time, as a finger scrolls it: down to rows 1 and 3 to switch
        // them off, on to the end and back.
        for (int position : new int[]{1, 3}) {
            // Scrolls 20 pixels at a time until the target row is laid out; the child index is the
            // position minus the first visible position.
            while (listView.getLastVisiblePosition() < position) {
                scroll(listView, 20);
            }
            listView.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.mainListViewCellSwitch).performClick();
            ShadowLooper.idleMainLooper();
        }
        while (listView.getLastVisiblePosition() < 8) {
            scroll(listView, 20);
        }
        while (listView.getFirstVisiblePosition() > 0) {
            scroll(listView, -20);
        }
        List<Boolean> expected = Arrays.asList(true, false, true, false, true, true, true, true, true);
        assertEquals(expected, switches().subList(0, 9));
        // A tenth row: the list jumps to it.
        addMenu(activity).clickOnItem(5);
        pressOk();
        assertEquals(9, listView.getLastVisiblePosition());

        // After the activity is destroyed and recreated, both the stored flags and the switches
        // shown on screen match the expected pattern.
        controller.pause().stop().destroy();
        MainData.mList = null;
        MainActivity recreated = start().get();
        assertEquals(expected, switches().subList(0, 9));
        for (int position = 0; position < 9; position++) {
            assertEquals(expected.get(position), rowSwitch(recreated, position).isChecked());
        }
    }

    @Test
    public void addMenuChoosesTypeAsksForNotificationAccessAndInsertsServicePause() {
        MainActivity activity = start().get();
        assertEquals("Services   0", text(activity, R.id.mainTextViewServiceCount));

        // The add menu has six items, each labelled with its number and the matching
        // add_popup_menu entry.
        CharSequence[] items = addMenu(activity).getItems();
        String[] labels = mContext.getResources().getStringArray(R.array.add_popup_menu);
        assertEquals(6, items.length);
        for (int i = 0; i < 6; i++) {
            assertEquals((i + 1) + ". " + labels[i], items[i].toString());
        }

        // Without notification access, items 2 to 4 open the listener settings screen instead of
        // the editor, and each click starts exactly one activity.
        for (int type = 2; type <= 4; type++) {
            addMenu(activity).clickOnItem(type);
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        // Item 0 needs no notification access and opens ProfileActivity with actionCreateItem, the
        // type as param1 and a numbered default title as param2.
        addMenu(activity).clickOnItem(0);
        assertProfile(shadowOf(activity).getNextStartedActivity(), "actionCreateItem", "0", "1. " + labels[0]);

        // Listing this app's NotificationManagerService in enabled_notification_listeners grants
        // access, so item 2 now opens the editor.
        Settings.Secure.putString(mContext.getContentResolver(), "enabled_notification_listeners",
                "com.lanvivel.missedcallalertplus/com.lanvivel.missedcallalertplus.NotificationManagerService");
        addMenu(activity).clickOnItem(2);
        assertProfile(shadowOf(activity).getNextStartedActivity(), "actionCreateItem", "2", "3. " + labels[2]);

        // Item 5 starts no activity; it asks for confirmation, and OK inserts the pause row
        // directly.
        addMenu(activity).clickOnItem(5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        pressOk();
        assertEquals(Arrays.asList(5), types());
        assertEquals("Services   1", text(activity, R.id.mainTextViewServiceCount));
        assertEquals("1. Service pause", ((TextView) row(activity, 0).findViewById(R.id.mainListViewCellTextViewTitle)).getHint().toString());
    }

    @Test
    public void settingsIconDeletesAndMovesRowsAndRowTapOpensEditor() {
        seed(new int[]{0, 1, 5, 3}, "A", "B", "", "C");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        // Moving the first row up or the last row down changes nothing.
        assertArrayEquals(new CharSequence[]{"Delete", "Move up", "Move down"}, itemMenu(activity, 0).getItems());
        itemMenu(activity, 0).clickOnItem(1);
        itemMenu(activity, 3).clickOnItem(2);
        assertEquals(Arrays.asList("A", "B", "", "C"), titles());
        // Moving row 0 down gives B,A,"",C; moving row 3 up then gives B,A,C,"". Deleting row 1
        // leaves B,C,"", and the labels renumber, so C becomes "2. C".
        itemMenu(activity, 0).clickOnItem(2);
        itemMenu(activity, 3).clickOnItem(1);
        assertEquals(Arrays.asList("B", "A", "C", ""), titles());
        itemMenu(activity, 1).clickOnItem(0);
        assertEquals(Arrays.asList("B", "C", ""), titles());
        assertEquals("2. C", text(row(activity, 1), R.id.mainListViewCellTextViewTitle));
        assertEquals("Services   3", text(activity, R.id.mainTextViewServiceCount));

        // Pausing saves the edits, and the reloaded types 1,3,5 follow the moved rows.
        controller.pause();
        MainData.mList = null;
        MainData.load(mContext, "test");
        assertEquals(Arrays.asList("B", "C", ""), titles());
        assertEquals(Arrays.asList(1, 3, 5), types());
        controller.resume();

        // Tapping row 1 opens the editor with actionSelectItem and the position as param1, with no
        // param2. Tapping the pause row opens a "Service pause" dialog instead of an activity.
        row(activity, 1).findViewById(R.id.mainListViewCellLinearLayout).performClick();
        assertProfile(shadowOf(activity).getNextStartedActivity(), "actionSelectItem", "1", null);
        row(activity, 2).findViewById(R.id.mainListViewCellLinearLayout).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Service pause", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pauseIconsMarkRowsFromThePauseRowColouredBySwitch() {
        // With no pause row there is no pause icon.
        seed(new int[]{1, 4, 0, 3});
        MainActivity activity = start().get();
        assertEquals(View.GONE, image(activity, 2, R.id.mainListViewCellImageViewThree).getVisibility());

        addMenu(activity).clickOnItem(5);
        pressOk();
        // The added pause row lands at index 2; row 1 above it gets no icon.
        assertEquals(Arrays.asList(1, 4, 5, 0, 3), types());
        assertEquals("Services   5", text(activity, R.id.mainTextViewServiceCount));

        assertEquals(View.GONE, image(activity, 1, R.id.mainListViewCellImageViewThree).getVisibility());
        // The pause row shows its icon in ImageViewOne, and every row below it shows one in
        // ImageViewThree.
        assertPauseIcon(image(activity, 2, R.id.mainListViewCellImageViewOne), R.drawable.ic_button_pause);
        assertPauseIcon(image(activity, 3, R.id.mainListViewCellImageViewThree), R.drawable.ic_button_pause);
        assertPauseIcon(image(activity, 4, R.id.mainListViewCellImageViewThree), R.drawable.ic_button_pause);

        ((Switch) activity.findViewById(R.id.mainSwitch)).performClick();
        // Turning the pause row's switch off (rows start switched on) turns all of these icons
        // grey.
        rowSwitch(activity, 2).performClick();
        assertPauseIcon(image(activity, 2, R.id.mainListViewCellImageViewOne), R.drawable.ic_button_pause_gray);
        assertPauseIcon(image(activity, 3, R.id.mainListViewCellImageViewThree), R.drawable.ic_button_pause_gray);
        assertPauseIcon(image(activity, 4, R.id.mainListViewCellImageViewThree), R.drawable.ic_button_pause_gray);
    }

    @Test
    public void shareRateAndAbout() {
        MainActivity activity = start().get();
        String link = "details?id=com.lanvivel.missedcallalertplus";

        // Sharing first shows a dialog. After OK, an SMS SENDTO intent is sent whose body contains
        // the market link to this package.
        shadowOf(activity).clickMenuItem(R.id.action_share_the_app);
        pressOk();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        assertTrue(sms.getStringExtra("sms_body").contains("market://" + link));

        shadowOf(activity).clickMenuItem(R.id.action_rate_the_app);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith(link));

        // About opens AboutActivity, whose content view's first child is a TextView containing
        // "5.5" and the app name.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("About", aboutActivity.getTitle().toString());
        TextView content = (TextView) ((android.view.ViewGroup) aboutActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content.getText().toString().contains("5.5"));
        assertTrue(content.getText().toString().contains(mContext.getString(R.string.app_name)));
    }

    /**
     * Builds entries of the given types and titles the first titles.length of them. It saves them
     * under "test" and clears the list, so the activity has to load it.
     */
    private void seed(int[] types, String... titles) {
        MainData.mList = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            MainDataStruct data = new MainDataStruct(mContext, types[i]);
            if (i < titles.length) {
                data.mTitle = titles[i];
            }
            MainData.mList.add(data);
        }
        MainData.save(mContext, "test", true);
        MainData.mList = null;
    }

    /**
     * Storing prefAppVersionCode, granting the phone permissions and allowing overlays keeps the
     * activity off the first-start path, so no default rows are added (the add-menu test starts at
     * "Services   0").
     */
    private ActivityController<MainActivity> start() {
        L.Pref.putInt(mContext, "prefAppVersionCode", 55);
        shadowOf(mContext).grantPermissions(PHONE_PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Idling after each scroll lets the list lay out and recycle rows before positions are read.
     */
    private static void scroll(ListView listView, int pixels) {
        listView.scrollListBy(pixels);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks that the overlay request names this package, then grants the permission and delivers
     * RESULT_OK to the activity.
     */
    private void allowOverlay(MainActivity activity) {
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.lanvivel.missedcallalertplus", overlay.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
    }

    /**
     * Opens the add menu from the options item and returns the dialog it shows.
     */
    private ShadowAlertDialog addMenu(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Opens the settings menu of one row through its settings icon.
     */
    private ShadowAlertDialog itemMenu(MainActivity activity, int position) {
        row(activity, position).findViewById(R.id.mainImageViewSettings).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Measures and lays the list out at 1000 by 5000 pixels so child views exist. Children cover
     * only visible rows, so the index is offset by the first visible position.
     */
    private View row(MainActivity activity, int position) {
        ShadowLooper.idleMainLooper();
        ListView listView = activity.findViewById(R.id.mainListView);
        listView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 1000, 5000);
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    private Switch rowSwitch(MainActivity activity, int position) {
        return row(activity, position).findViewById(R.id.mainListViewCellSwitch);
    }

    private ImageView image(MainActivity activity, int position, int id) {
        return row(activity, position).findViewById(id);
    }

    /**
     * Accepts either an activity or a row view as the parent to search.
     */
    private static String text(Object parent, int id) {
        View view = (parent instanceof Activity) ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * The icon must be visible and created from the given drawable resource.
     */
    private static void assertPauseIcon(ImageView imageView, int drawable) {
        assertEquals(View.VISIBLE, imageView.getVisibility());
        assertEquals(drawable, shadowOf(imageView.getDrawable()).getCreatedFromResId());
    }

    /**
     * Checks the target is ProfileActivity and compares the action, param1 and param2 extras; a
     * null expected value means the extra is absent.
     */
    private static void assertProfile(Intent intent, String action, String param1, String param2) {
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getStringExtra("action"));
        assertEquals(param1, intent.getStringExtra("param1"));
        assertEquals(param2, intent.getStringExtra("param2"));
    }

    /**
     * Reads the types of the in-memory list, which must be loaded first.
     */
    private static ArrayList<Integer> types() {
        ArrayList<Integer> types = new ArrayList<>();
        for (MainDataStruct data : MainData.mList) {
            types.add(data.mServiceType);
        }
        return types;
    }

    private static ArrayList<Boolean> switches() {
        ArrayList<Boolean> switches = new ArrayList<>();
        for (MainDataStruct data : MainData.mList) {
            switches.add(data.mSwitch);
        }
        return switches;
    }

    private static ArrayList<String> titles() {
        ArrayList<String> titles = new ArrayList<>();
        for (MainDataStruct data : MainData.mList) {
            titles.add(data.mTitle);
        }
        return titles;
    }
}
