/*
 * Walks MainActivity through a first start as a user who accepts everything, then draws its window
 * into a PNG file and prints how many services the main list holds. Each step feeds the activity
 * the result the system would give, in order: the opening dialog, the permission request, then the
 * overlay screen.
 */
package com.lanvivel.missedcallalertplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The README's start command, not part of the test run: MainActivity's first start, with the user
 * allowing the phone permissions and the overlay, then its window written to target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // OK on the first dialog leads to the permission request answered below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Every requested permission comes back granted, under the main permission request code.
        activity.onRequestPermissionsResult(C.REQUEST_CODE_MAIN_PERMISSION, permissions, granted);

        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The overlay screen returns OK with overlays now allowed; pause and resume make
        // MainActivity run its resume step with that setting.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        View view = activity.getWindow().getDecorView();
        // Sized from the laid-out window: 360x640 dp at xhdpi is 720x1280 pixels, and NATIVE
        // graphics mode makes draw fill real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/main.png: " + MainData.mList.size() + " services");
    }
}
