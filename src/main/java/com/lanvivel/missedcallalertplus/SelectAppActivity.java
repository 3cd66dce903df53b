/*
 * Lets the user pick one launchable app; its package name reaches
 * ProfileActivity.mTempData.mPackageName only when OK is pressed. loadAllPackageInfo queries
 * launcher activities once on a background thread, sorts them by label, and publishes the list to
 * static fields on the main thread. The open screen registers its adapter in the static
 * mShownAdapter so publishing can redraw it, and onDestroy unregisters it. While browsing, the
 * choice lives in mPackageName, and Cancel leaves the shared data unchanged.
 */
package com.lanvivel.missedcallalertplus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.List;

public class SelectAppActivity extends AppCompatActivity {
    private String TAG = "SelectAppActivity";
    private Context mContext = this;
    private AppCompatActivity mActivity = this;

    /**
     * Non-null once loading has started, which makes loadAllPackageInfo run at most once per
     * process.
     */
    private static Thread mThread = null;
    /**
     * Written only on the main thread, the same thread where getCount and getView read it.
     */
    private static List<ResolveInfo> mAppList = null;
    /**
     * Set together with mAppList; getCount reports 0 until it is true.
     */
    private static boolean mAppListReadyFlag = false;
    // The adapter of the open screen, redrawn when the list is published.
    private static MyAdapter mShownAdapter = null;
    private MyAdapter mMyAdapter = null;

    /**
     * Pending selection: it starts as the stored package name and is copied back only by the OK
     * button.
     */
    private String mPackageName = "";

    // load launcher activities in the background, sorted by display name
    public static void loadAllPackageInfo(final PackageManager packageManager) {
        // A second call does nothing, even while the first load is still running.
        if (mThread != null) {
            return;
        }

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Runs on the worker thread, keeping the package query and the label sort off the
                // main thread.
                final List<ResolveInfo> appList = packageManager.queryIntentActivities(mainIntent, 0);
                // DisplayNameComparator compares each entry's label loaded through the
                // PackageManager, so rows appear in label order.
                Collections.sort(appList, new ResolveInfo.DisplayNameComparator(packageManager));

                // The sorted list is published on the main thread, where the adapter reads it, and
                // the open screen is redrawn in the same step.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mAppList = appList;
                        mAppListReadyFlag = true;
                        if (mShownAdapter != null) {
                            mShownAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
        mThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_app);

        setTitle(R.string.help_choose_app);

        mPackageName = ProfileActivity.mTempData.mPackageName;

        mMyAdapter = new MyAdapter(mContext);
        // Registered before the list view gets the adapter, so a publish arriving now redraws this
        // screen.
        mShownAdapter = mMyAdapter;
        ListView listView = findViewById(R.id.selectAppListView);
        listView.setAdapter(mMyAdapter);

        Button button = findViewById(R.id.selectAppButtonOk);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only place the pending choice reaches the shared data.
                ProfileActivity.mTempData.mPackageName = mPackageName;
                finish();
            }
        });

        button = findViewById(R.id.selectAppButtonCancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and only shows a toast, so the screen is left through OK or Cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            L.Toast.show(mContext, getString(R.string.toast_key_back_down), Toast.LENGTH_SHORT, Gravity.CENTER);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points at this screen, so a newer screen's
        // registration stays. It also keeps the static field from holding this Activity through
        // its inner adapter.
        if (mShownAdapter == mMyAdapter) {
            mShownAdapter = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws on every resume, so the rows match the current list and selection.
        mMyAdapter.notifyDataSetChanged();
    }

    private class MyAdapter extends BaseAdapter {
        Context mContext = null;
        LayoutInflater mLayoutInflater = null;

        public MyAdapter(Context context) {
            mContext = context;

            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reports no rows until publishing, so the ListView requests no views while mAppList
            // is unset.
            if (mAppListReadyFlag == true && mAppList != null) {
                return mAppList.size();
            } else {
                return 0;
            }
        }

        @Override
        public ActivityInfo getItem(int position) {
            return mAppList.get(position).activityInfo;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused, so every widget is reset below because it may still show
            // another app's data.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.activity_select_app_cell, null);
            }

            ActivityInfo item = mAppList.get(position).activityInfo;

            Drawable icon = null;

            String name = item.loadLabel(getPackageManager()).toString();
            String packageName = item.packageName;

            // An unknown package leaves icon null, which clears the image rather than leaving a
            // recycled one.
            try {
                icon = getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            ((ImageView)view.findViewById(R.id.selectAppCellImageViewIcon)).setImageDrawable(icon);

            final CheckBox checkBox = view.findViewById(R.id.selectAppCellCheckBox);
            // Only rows whose package equals mPackageName, ignoring case, show checked; every
            // other row, recycled or new, is unchecked.
            if (mPackageName != null && mPackageName.equalsIgnoreCase(packageName)) {
                checkBox.setChecked(true);
            }
            else {
                checkBox.setChecked(false);
            }
            // Acts like a radio button. Checking a row makes it the choice and redraws, so the old
            // row unchecks. Unchecking the chosen row checks it again, so the current choice
            // cannot be cleared by tapping it.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        mPackageName = packageName;
                        mMyAdapter.notifyDataSetChanged();
                    }
                    else {
                        checkBox.setChecked(true);
                    }
                }
            });

            ((TextView)view.findViewById(R.id.selectAppCellTextViewDisplayName)).setText(name);
            ((TextView)view.findViewById(R.id.selectAppCellTextViewPackageName)).setText(packageName);

            return view;
        }
    }
}
