/*
 * Asks for one of four fixed permission groups and reports the outcome to a subclass through
 * onResultMainPermission. check passes the chosen group to Lanvivel2Permission. If nothing is
 * missing it calls back right away with ALREADY_GRANTED; otherwise it shows an explanation dialog
 * whose OK button starts the system request. The owning activity must pass its permission results
 * to onRequestPermissionsResult, which filters them by the request code given at construction and
 * calls back with REQUEST_RESULT. mRequestID and mRequestPermissions keep the current request
 * between check and that result.
 */
package com.lanvivel.missedcallalertplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2Permission;

public abstract class MainPermission {

    /**
     * Each id is a row index into mPermissionArray and also picks the explanation text in getHtml.
     */
    public static final int REQUEST_ID_DEFAULT_0 = 0;
    public static final int REQUEST_ID_DEFAULT_1 = 1;
    public static final int REQUEST_ID_FLASH = 2;
    public static final int REQUEST_ID_FILE = 3;

    /**
     * Mode values passed as the first callback argument, so the subclass can tell an immediate
     * answer from a dialog result.
     */
    public static final int REQUEST_RESULT = 2;
    public static final int ALREADY_GRANTED = 1;
    public static final int REQUEST_ID_NONE = -1;

    /**
     * Row order must match the REQUEST_ID_* values: 0 phone state and call, 1 phone state and
     * storage, 2 camera, 3 storage.
     */
    private String[][] mPermissionArray = {
            {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},
            {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
            {Manifest.permission.CAMERA},
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
    };

    private Activity mActivity = null;
    private int mRequestCode = 0;

    private Lanvivel2Permission mPermission = null;
    /**
     * Kept so the asynchronous result can be reported with the id that started it; a second check
     * before that result arrives overwrites it.
     */
    private int mRequestID = REQUEST_ID_NONE;
    private String[] mRequestPermissions = null;


    /**
     * mode is ALREADY_GRANTED or REQUEST_RESULT, and id is the REQUEST_ID_* passed to check.
     */
    public abstract void onResultMainPermission(int mode, int id, boolean granted);


    public MainPermission(Activity activity, int requestCode) {
        mActivity = activity;
        mRequestCode = requestCode;

        mPermission = new Lanvivel2Permission(mActivity, mRequestCode);
    }


    /**
     * id must be 0 to 3; any other value, REQUEST_ID_NONE included, throws when indexing
     * mPermissionArray.
     */
    public boolean check(int id) {
        mRequestID = id;
        mRequestPermissions = mPermissionArray[mRequestID];

        // A null result is treated as all permissions granted; otherwise the returned array is
        // kept for the OK button to request.
        mRequestPermissions = mPermission.check(mRequestPermissions);
        if (mRequestPermissions == null) {
            onResultMainPermission(ALREADY_GRANTED, mRequestID, true);
            return true;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setMessage(Html.fromHtml(getHtml(mRequestID)));
        alertDialogBuilder.setTitle(mActivity.getString(R.string.title_permission_required));
        alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The request starts only from OK; if the dialog is dismissed another way, nothing
                // is requested and no callback follows.
                mPermission.request(mRequestPermissions);
            }
        });
        alertDialogBuilder.show();
        // false means the answer is still pending and will arrive through
        // onRequestPermissionsResult.
        return false;
    }


    /**
     * Returns an empty string for an id outside the four cases, though check would already have
     * failed on such an id.
     */
    private String getHtml(int id) {
        String s = "";

        switch (id) {
            case REQUEST_ID_DEFAULT_0:
                s = mActivity.getString(R.string.permission_default_0);
                break;

            case REQUEST_ID_DEFAULT_1:
                s = mActivity.getString(R.string.permission_default_1);
                break;

            case REQUEST_ID_FLASH:
                s = mActivity.getString(R.string.permission_flash);
                break;

            case REQUEST_ID_FILE:
                s = mActivity.getString(R.string.permission_file);
                break;

            default:
                break;
        }
        return s;
    }


    /**
     * Returns false, without any callback, for a request code that belongs to some other request;
     * otherwise the callback fires and its granted value is returned.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mRequestCode != requestCode) {
            return false;
        }

        boolean granted = mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onResultMainPermission(REQUEST_RESULT, mRequestID, granted);
        return granted;
    }

}
