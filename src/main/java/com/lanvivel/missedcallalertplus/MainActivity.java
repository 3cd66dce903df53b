/*
 * Runs the app's main screen: a list of service entries kept in MainData.mList, a main on/off
 * switch, an add menu, a per-row menu and a debug panel. onCreate loads the stored history and
 * list, stores the current version code, wires the views and starts a permission chain. That chain
 * runs from mMainPermission's callback to MissedCallTopView.checkPermission, then through
 * onActivityResult, which can create three default entries once. MyAdapter keeps no copy and reads
 * MainData.mList on every getView, so each edit here changes that shared list first and then
 * redraws the rows. onPause saves the list and history, and onResume rebuilds the rows and scrolls
 * once to mCreatePosition when it holds a row.
 */
package com.lanvivel.missedcallalertplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class MainActivity extends AppCompatActivity
{
    /**
     * Passed as the caller tag to MainData.load, save and setModifiedFlag, to L.resetAlarm and
     * L.Trace.init, and used for Log output.
     */
    private String TAG = "MainActivity";
    /**
     * Both fields hold this activity. The anonymous listeners and dialogs below use them where
     * "this" would mean the listener object.
     */
    private Context mContext = this;
    private AppCompatActivity mActivity = this;

    private MyAdapter mMyAdapter = null;
    private ListView mListView = null;
    private boolean mFirstStartFlag = false;
    private MyAdView mMyAdView = null;
    
    /**
     * Static, so the value belongs to the class rather than to one activity instance. -1 means no
     * row to scroll to, and onResume resets it to -1 after using it.
     */
    public static int mCreatePosition = -1; // 신규 등록된 포지션
    
    /**
     * Built with this activity and C.REQUEST_CODE_MAIN_PERMISSION. onRequestPermissionsResult
     * forwards results for that same code here, and the callback continues the chain through
     * startLastPermission.
     */
    private MainPermission mMainPermission = new MainPermission(this, C.REQUEST_CODE_MAIN_PERMISSION)
    {
        @Override
        public void onResultMainPermission(int mode, int id, boolean granted)
        {
            // Only the two default permission sets go on. Already granted always moves on to
            // startLastPermission. A request result shows a toast when granted is false, and
            // otherwise moves on the same way.
            if (id == MainPermission.REQUEST_ID_DEFAULT_0 || id == MainPermission.REQUEST_ID_DEFAULT_1)
            {
                if (mode == MainPermission.ALREADY_GRANTED)             // 초기 권한 요청
                {
                    startLastPermission();
                }
                else if (mode == MainPermission.REQUEST_RESULT)        // 도움말창에서 권한 요청
                {
                    if (granted == false)   // 권한이 모두 허락되었음
                    {
                        L.Toast.show(mContext, getString(R.string.toast_permission_all_allowed), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else
                    {
                        startLastPermission();
                    }
                }
            }
        }
    };
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Results with any other request code only reach super.
        if (requestCode == C.REQUEST_CODE_MAIN_PERMISSION)
        {
            mMainPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * The next step after the default permission sets. onActivityResult handles
     * C.REQUEST_CODE_OVERLAY_PERMISSION through MissedCallTopView as well.
     */
    private void startLastPermission()
    {
        MissedCallTopView.checkPermission(mActivity);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == C.REQUEST_CODE_OVERLAY_PERMISSION)
        {
            // The prefCreateDefaultProfile flag is written before the list is checked, so the
            // defaults are considered on only one granted result. If the list already has entries
            // at that point, the defaults are never added later.
            if (MissedCallTopView.onActivityResult(mActivity, requestCode, resultCode, data) == true) // 오버레이 권한 요청후 승인됨
            {
                if (L.Pref.getBoolean(mContext, C.prefCreateDefaultProfile, false) == false)
                {
                    L.Pref.putBoolean(mContext, C.prefCreateDefaultProfile, true);
                    
                    if (MainData.mList.size() == 0)     // 앱 최초 실행일때만 기본 서비스 프로파일 생성함
                    {
                        createDefaultProfile();
                    }
                }
            }
        }
    }
    
    /**
     * Appends three entries, so an empty list becomes flash, pause, then missed-call alert. Only
     * the last entry gets a title. The list is saved at once instead of waiting for onPause.
     */
    private void createDefaultProfile()
    {
        // 기본적으로 등록되는 3가지 서비스임
        MainData.mList.add(new MainDataStruct(mContext, C.SERVICE_TYPE_FLASH_ON_CALL));
        
        MainData.mList.add(new MainDataStruct(mContext, C.SERVICE_TYPE_SERVICE_PAUSE));
        
        MainData.mList.add(new MainDataStruct(mContext, C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT));
        // size - 1 is the entry just added. If the list started empty, this is index 2, the
        // missed-call alert.
        int index = MainData.mList.size() - 1;
        MainDataStruct mainDataStruct = MainData.mList.get(index);
        mainDataStruct.mTitle = getString(R.string.title_basic_alert);
        
        MainData.save(mContext, TAG, true);        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // History is loaded before the debug buttons can add to it, and it is saved again in
        // onPause.
        L.History.load(mContext);
        
        mMyAdView = new MyAdView(mActivity)
        {
            @Override
            public void onMyAdOpended()     // 광고창이 사용자에 의해 열림
            {
            }
        };
        mMyAdView.create(R.id.mainLinearLayoutAdView);                      // adView 생성
        
        SelectAppActivity.loadAllPackageInfo(getPackageManager());          // 전체 패키지 정보 로딩
        
        L.controlRunningMissedCallService(mContext, C.actionStop); // 현재 동작중인 서비스를 중지시킴
        
        int prevAppVersionCode = L.Pref.getInt(mContext, C.prefAppVersionCode, 0);
        // A version code of 0, the default passed above, marks the first start, and that start
        // turns the main switch on. The app's version code is written whenever the stored value
        // differs, so this branch runs once.
        if (prevAppVersionCode == 0)
        {
            mFirstStartFlag = true;            
            Log.e(TAG, "onCreate(): mFirstStartFlag is true");            
            L.Pref.putBoolean(mContext, C.prefMainSwitch, true);   // 첫 실행이면 메인 스위치를 온 상태로 만들어줌
        }
        
        if (prevAppVersionCode != BuildConfig.VERSION_CODE)
        {
            L.Pref.putInt(mContext, C.prefAppVersionCode, BuildConfig.VERSION_CODE);
        }
        
        // Must run before MyPrefServicePause.clearAll and L.resetAlarm below, because both are
        // called after the list is loaded and clearAll takes the list size as its argument.
        MainData.load(mContext, TAG);                   // 아래 L.resetAlarm(...) 함수때문에 여기서 로딩함
        
        // Called again with the new size in onResume and after each row-menu action, whenever the
        // list length or order may have changed.
        MyPrefServicePause.clearAll(mContext, MainData.mList.size());
        
        // Created before the main switch listener and the ListView, because both use it.
        mMyAdapter = new MyAdapter(mContext);
                
        Switch mainSwitch = findViewById(R.id.mainSwitch);
        // The main switch changes only how rows look. Its listener stores the new value and
        // redraws, and getView then enables or disables each row switch from that value.
        mainSwitch.setChecked(L.Pref.getBoolean(mContext, C.prefMainSwitch, false)); // 기본 OFF
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                L.Pref.putBoolean(mContext, C.prefMainSwitch, b);
                mMyAdapter.notifyDataSetChanged();
            }
        });
        
        mListView = findViewById(R.id.mainListView);
        mListView.setAdapter(mMyAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Shows the tapped entry's title as a long toast. The row layout also gets its own
                // click listener in getView.
                Toast.makeText(getApplicationContext(), mMyAdapter.getItem(position).mTitle, Toast.LENGTH_LONG).show();
            }
        });

        L.controlRunningMissedCallService(mContext, C.actionStop); // 현재 동작중인 서비스를 중지시킴
        
        setDebugMode();             // 디버그 버튼 설정
        
        L.resetAlarm(mContext, TAG);

        // 권한 요청        
        int id = MainPermission.REQUEST_ID_DEFAULT_0;
        
        // Reading the default ringtone URI works as a probe. A SecurityException picks the second
        // default permission set, and a successful read keeps the first. The id is then passed to
        // mMainPermission.check.
        try
        {
            RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
        }
        catch(SecurityException e)
        {
            id = MainPermission.REQUEST_ID_DEFAULT_1;     // Manifest.permission.WRITE_SETTINGS
        }
        
        // Starts the chain. The result comes back either as ALREADY_GRANTED or as REQUEST_RESULT
        // in mMainPermission's callback.
        mMainPermission.check(id);
    }

    private void setDebugMode()
    {
        LinearLayout linearLayout = findViewById(R.id.mainLinearLayoutDebug);
        // The panel is hidden unless L.isDebugMode returns true. The four buttons below are wired
        // in either case.
        if (L.isDebugMode(mContext) == false)
        {
            linearLayout.setVisibility(View.GONE);
        }
        
        Button buttonOne = findViewById(R.id.mainButtonOne);
        buttonOne.setText("View");
        buttonOne.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle("Trace");
                // Shows the text returned by L.Trace.get in a dialog whose only button closes it.
                alert.setMessage(L.Trace.get(mContext));
                alert.setPositiveButton(getString(R.string.button_ok), null);
                alert.show();
            }
        });
        
        Button buttonTwo = findViewById(R.id.mainButtonTwo);
        buttonTwo.setText("Clr");
        buttonTwo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Passes this activity's TAG and the text "Clear" to L.Trace.init.
                L.Trace.init(mContext, TAG, "Clear");
            }
        });
        
        Button buttonThree = findViewById(R.id.mainButtonThree);
        buttonThree.setText("LV");
        buttonThree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                L.Util.startActivity(mContext, HistoryActivity.class, null, null, null);
            }
        });
        
        Button buttonFour = findViewById(R.id.mainButtonFour);
        buttonFour.setText("L+");
        buttonFour.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Adds a sample missed-call history entry under the title of the first list entry,
                // so it reads MainData.mList.get(0).
                L.History.add(mContext, MainData.mList.get(0).mTitle,
                        "Not working (busy state)",
                        C.EVENT_TYPE_MISSED_CALL);
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Each handled id returns true. Any other id falls through to super.
        switch (id)
        {
            case R.id.action_add:
                showAddPopupMenu(mContext);
                return true;

            case R.id.action_share_the_app:
                doShareAppUsingSMS(mContext);
                return true;
                
            case R.id.action_rate_the_app:
                L.Util.rateAppOnPlayStore(mContext, getPackageName(), true);
                return true;
                
            case R.id.action_about:
                L.Util.startActivity(mContext, AboutActivity.class, null, null, null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void doShareAppUsingSMS(final Context context)
    {
        // A confirmation dialog. OK calls L.Util.shareAppUsingSMS with the package name and two
        // empty strings, and a false result shows a short toast. The neutral Cancel button only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.action_share_the_app_using_sms));
        builder.setMessage(R.string.message_share_app_using_sms);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (L.Util.shareAppUsingSMS(context, getPackageName(), "", "") == false)
                {
                    L.Toast.show(context, getString(R.string.toast_service_not_available), Toast.LENGTH_SHORT, Gravity.CENTER);
                }         
            }
        });
        builder.setNeutralButton(R.string.button_cancel, null);
        builder.show();          
    }
    
    private void updateServiceCount()
    {
        // "서비스 목록   0"
        String string = String.format(Locale.ENGLISH, "%s   %d", getString(R.string.title_service_count), MainData.mList.size());
        
        TextView textView = findViewById(R.id.mainTextViewServiceCount);
        textView.setText(string);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // MainData.mList is read directly from the class, so the count and the rows are rebuilt on
        // every resume rather than only on first start.
        updateServiceCount();

        mMyAdView.resume();
        mMyAdapter.notifyDataSetChanged();
        
        // A stored position scrolls the list to that row once. Resetting it to -1 stops later
        // resumes from scrolling again. clearAll runs first with the current list size.
        if (mCreatePosition != -1)
        {
            MyPrefServicePause.clearAll(mContext, MainData.mList.size());
            mListView.setSelection(mCreatePosition);              
            mCreatePosition = -1;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Saving here means list edits, switch changes and history additions made on this screen
        // are written whenever the screen leaves the foreground.
        L.History.save(mContext);
        MainData.save(mContext, TAG, true);

        mMyAdView.pause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        mMyAdView.destroy();
    }

    private void showServicePause(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_service_pause);
        builder.setMessage(R.string.app_desc_service_pause);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Finds the first entry whose type is not flash, find-my-phone or
                // free-collect-call, and inserts the pause entry before it. For [FLASH,
                // FIND_MY_PHONE, MISSED_CALL], insertIndex is 2, so the pause entry goes to index
                // 2 and the missed-call entry moves to 3. If every entry is one of the three
                // skipped types, or the list is empty, insertIndex stays -1 and the pause entry is
                // appended.
                int insertIndex = -1;
                
                for (int index = 0; index < MainData.mList.size(); index++)
                {
                    int serviceType = MainData.mList.get(index).mServiceType;
                    if (serviceType == C.SERVICE_TYPE_FLASH_ON_CALL || serviceType == C.SERVICE_TYPE_FIND_MY_PHONE || serviceType == C.SERVICE_TYPE_FREE_COLLECT_CALL)       // 번개 , 무음, 콜 보기 서비스 다음에 삽입 함
                    {
                        continue;
                    }
                    
                    insertIndex = index;
                    break;
                }
                
                if (insertIndex == -1)
                {
                    MainData.mList.add(new MainDataStruct(mContext, C.SERVICE_TYPE_SERVICE_PAUSE));    // 맨 뒤에 삽입
                }
                else
                {
                    MainData.mList.add(insertIndex, new MainDataStruct(mContext, C.SERVICE_TYPE_SERVICE_PAUSE));
                }
                
                updateServiceCount();
                
                mMyAdapter.notifyDataSetChanged();
                // Scrolls to the new row: the last index when the entry was appended, otherwise
                // insertIndex.
                mListView.setSelection((insertIndex == -1) ? MainData.mList.size() - 1 : insertIndex);
            }
        });
        builder.setNeutralButton(R.string.button_cancel, null);
        builder.show();
    }
    
    private void showAddPopupMenu(Context context)
    {
        String[] items = getResources().getStringArray(R.array.add_popup_menu);
        
        for (int index = 0; index < items.length; index++)
        {
            // Numbers the items from 1. An item "A" at index 0 becomes "1. A".
            items[index] = String.format(Locale.ENGLISH, "%d. %s", index + 1, items[index]);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_service_type);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                boolean showFlag = true;
                
                // The zero-based choice is compared with the service type constants and passed on
                // as the type. The order of R.array.add_popup_menu therefore has to match the
                // C.SERVICE_TYPE values, as getView also assumes when it builds hints from the
                // same array.
                if (which == C.SERVICE_TYPE_FIND_MY_PHONE || which == C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT || which == C.SERVICE_TYPE_FREE_COLLECT_CALL)
                {
                    // For these three types, a false NotificationManagerService.checkPermission
                    // result starts its permission screen and cancels opening the profile. The
                    // user has to choose the item again afterwards.
                    if (NotificationManagerService.checkPermission(mContext) == false)
                    {
                        NotificationManagerService.startPermission(mActivity);
                        showFlag = false;
                    }
                }
                else if (which == C.SERVICE_TYPE_SERVICE_PAUSE)    // 이음새(서비스 PAUSE)
                {
                    // The pause type does not open ProfileActivity. It shows its own confirmation
                    // dialog, which inserts the entry directly.
                    showServicePause(mContext);
                    showFlag = false;
                }
                
                if (showFlag == true)
                {
                    // The type is passed as a string, and the label passed includes the "N. "
                    // prefix added above.
                    L.Util.startActivity(mContext, ProfileActivity.class, C.actionCreateItem, String.valueOf(which), items[which]);
                }
            }
        });
        builder.show();           
    }

    /**
     * Opened from each row's settings icon in getView. The choices are matched by index: 0
     * deletes, 1 moves up, 2 moves down.
     */
    private void showItemLongClickPopupMenu(Context context, final int position)
    {
        final String[] itemMenu = getResources().getStringArray(R.array.item_popup_menu);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(itemMenu, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:     // 서비스 삭제
                        deleteItem(position);
                        break;
                        
                    case 1:
                        moveItem(position, true);       // 메뉴 위로 올리기
                        break;
                        
                    case 2:     // 메뉴 아래로 내리기
                        moveItem(position, false);
                        break;
                }
                
                // Runs after any choice, because deleting or moving an entry changes which index
                // each entry sits at.
                MyPrefServicePause.clearAll(mContext, MainData.mList.size());
                
                updateServiceCount();
                mMyAdapter.notifyDataSetChanged();
            }
        });
        builder.show();              
    }
    
    /**
     * Swaps the entry with its neighbour by removing it and reinserting it one step over. The
     * first row cannot move up and the last cannot move down. With 3 entries, moving position 2
     * down returns at once because 2 >= 3 - 1.
     */
    private void moveItem(int position, boolean upDown)     // upDown : true 이면 위로, false 이면 아래로
    {
        if (upDown == true)     // 위로 올리기
        {            
            if (position < 1)
            {
                return; // 원래 위치
            }
            
            MainDataStruct mainDataStruct = MainData.mList.get(position);
            MainData.mList.remove(position);
            MainData.mList.add(position - 1, mainDataStruct);
        }
        else    // 아래로 내리기
        {
            if (position >= MainData.mList.size() - 1)
            {
                return; // 원래 위치
            }
            
            MainDataStruct mainDataStruct = MainData.mList.get(position);
            MainData.mList.remove(position);
            MainData.mList.add(position + 1, mainDataStruct);
        }
    }
    
    /**
     * Removal goes through MainData.delete rather than mList.remove.
     */
    private void deleteItem(int position)
    {
        MainData.delete(position);
    }

    /**
     * Holds no list of its own. Count and items come straight from MainData.mList, so any change
     * to that list shows only after notifyDataSetChanged.
     */
    private class MyAdapter extends BaseAdapter
    {
        Context mContext = null;
        
        LayoutInflater mLayoutInflater = null;
        
        public MyAdapter(Context context)
        {
            mContext = context;
            
            mLayoutInflater = LayoutInflater.from(context);            
        }
        
        @Override
        public int getCount()
        {
            // A null list counts as empty, which gives zero rows.
            return (MainData.mList == null) ? 0 : MainData.mList.size();
        }

        @Override
        public MainDataStruct getItem(int position)
        {
            return MainData.mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row position doubles as the item id.
            return position;
        }
        
        /**
         * Splits R.string.week_string on single spaces and matches bit i of weekFlag, starting at
         * 0x01, to word i. Matched words are wrapped in fuchsia font tags. Words are joined by two
         * &nbsp; entities. With weekFlag 5 (binary 101), the first and third words are coloured
         * and the rest are plain.
         */
        private String getWeekString(int weekFlag)
        {
            String[] array = getString(R.string.week_string).split(" ");

            String text = "";
            int mask = 0x01;
            
            for (int index = 0; index < array.length; index++)
            {
                if (index > 0)
                {
                    text += "&nbsp;&nbsp;";
                }
                
                if ((weekFlag & mask) == mask)
                {
                    text += "<font color=fuchsia>" + array[index] + "</font>";
                }
                else
                {
                    text += array[index];
                }
                
                mask <<= 1;
            }
            
            return text;
        }
        
        private String getIncludeStringWhenFindMyPhone(String value)
        {
            // Puts the value in single quotes inside a fuchsia font tag. getView uses it for both
            // find-my-phone and pause rows.
            return String.format(Locale.ENGLISH, "<font color=fuchsia>'%s'</font>", value);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row keeps the listeners, text and visibility of the row it showed before.
            // Each type branch below resets the parts it uses.
            View view = convertView;
            if (view == null)
            {
                view = mLayoutInflater.inflate(R.layout.activity_main_cell, null);
            }
            
            // Computed once per row and handed to controlServiceImageButton for the missed-call,
            // unread-app-message, free-collect-call and pause types.
            int[] index = L.findServicePause();              // PAUSE 가 설정된 index 정보를 획득
            
            final MainDataStruct data = MainData.mList.get(position);
            
            LinearLayout linearLayout = view.findViewById(R.id.mainListViewCellLinearLayout);
            linearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Pause rows only show the pause description dialog. Every other row opens
                    // ProfileActivity with C.actionSelectItem and the position as a string.
                    if (data.mServiceType == C.SERVICE_TYPE_SERVICE_PAUSE)  // 이음새 서비스
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle(R.string.title_service_pause);
                        alert.setMessage(R.string.app_desc_service_pause);
                        alert.setPositiveButton(R.string.button_ok, null);
                        alert.show();                        
                    }
                    else
                    {
                        L.Util.startActivity(mContext, ProfileActivity.class, C.actionSelectItem, String.valueOf(position), null);                        
                    }
                }
            });
            
            Switch enableSwitch = view.findViewById(R.id.mainListViewCellSwitch);
            // A recycled view still holds the listener of the row it showed before.
            enableSwitch.setOnCheckedChangeListener(null);
            enableSwitch.setChecked(data.mSwitch);
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean value)
                {
                    // Writes to the entry at this row's position and calls
                    // MainData.setModifiedFlag. Writing the change out is left to the next
                    // MainData.save, for example in onPause.
                    MainData.mList.get(position).mSwitch = value;
                    MainData.setModifiedFlag(true, TAG);
                }
            });
            enableSwitch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Redraws all rows after a tap on the switch, so the row's other views are
                    // rebuilt from the changed entry.
                    mMyAdapter.notifyDataSetChanged();
                }
            });
            
            // Row switches can be changed only while the main switch value is true. The main
            // switch listener redraws the list, so this is checked again for each row.
            enableSwitch.setEnabled(L.Pref.getBoolean(mContext, C.prefMainSwitch, false));
            
            TextView titleTextView = view.findViewById(R.id.mainListViewCellTextViewTitle);
            String title = data.mTitle;
            // An empty title shows a numbered hint taken from the type's label in add_popup_menu.
            // A title "Work" at position 0 shows as "1. Work".
            if (title.isEmpty() == true)
            {
                titleTextView.setText("");
                String hint = L.Util.resourceArrayToString(mContext, R.array.add_popup_menu, data.mServiceType);
                
                titleTextView.setHint(String.format(Locale.ENGLISH, "%d. %s", position + 1, hint));                
            }
            else
            {
                String newTitle = String.format(Locale.ENGLISH, "%d. %s", position + 1, title);
                titleTextView.setText(newTitle);
            }

            TextView timeTextView = view.findViewById(R.id.mainListViewCellTextViewTime);
            int[] time = data.mTime;
            
            // Shows mTime as two zero-padded pairs joined by "~". For {9, 0, 18, 30} the text is
            // "09:00~18:30".
            timeTextView.setText(String.format("%02d:%02d~%02d:%02d", 
                                                time[0], time[1], time[2], time[3]));            
            
            TextView firstTextView = view.findViewById(R.id.mainListViewCellTextViewFirst);

            // Find-my-phone and pause rows show mIncludeString. The default branch shows the
            // highlighted week string built from mWeek.
            switch (data.mServiceType)
            {
                case C.SERVICE_TYPE_FIND_MY_PHONE:     // 무음 서비스
                    firstTextView.setText(Html.fromHtml(getIncludeStringWhenFindMyPhone(data.mIncludeString)));
                    break;

                case C.SERVICE_TYPE_FREE_COLLECT_CALL:
                    break;

                case C.SERVICE_TYPE_SERVICE_PAUSE:  // 이음새 서비스
                    firstTextView.setText(Html.fromHtml(getIncludeStringWhenFindMyPhone(data.mIncludeString)));
                    break;

                default:
                    firstTextView.setText(Html.fromHtml(getWeekString(data.mWeek)));
                    break;
            }
            
            
            int type = data.mServiceType;
            TextView secondTextView = view.findViewById(R.id.mainListViewCellTextViewSecond);
            String string = "";
            
            // Second line: "E: " plus the exclude string for missed-call rows, or "T: " for
            // unread-app-message rows. It is filled only when mExcludeFlag is true and the string
            // is non-empty. The inner break leaves the switch with the text still empty.
            switch (type)
            {
                case C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT:
                {
                    if (data.mExcludeFlag == true)
                    {
                        String exclude = data.mExcludeString;
                        if (exclude == null || exclude.isEmpty() == true)
                        {
                            break;
                        }
                        else
                        {
                            string = "E: " + exclude;
                        }
                    }
                    break;
                }
                case C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT:
                {
                    if (data.mExcludeFlag == true)
                    {
                        String exclude = data.mExcludeString;
                        if (exclude == null || exclude.isEmpty() == true)
                        {
                            break;
                        }
                        else
                        {
                            string = "T: " + exclude;
                        }
                    }
                    break;
                }
            }
            
            // The empty case still sets "<I></I>", which renders as blank and clears the text left
            // by a recycled row.
            string = "<I>" + string + "</I>";   // italic
            secondTextView.setText(Html.fromHtml(string));
            
            TextView thirdTextView = view.findViewById(R.id.mainListViewCellTextViewThird);
            string = "";
            
            // Third line uses the include string with the same flag and empty checks. Missed-call
            // and free-collect-call rows use the prefix "I: ", and unread-app-message rows use "C:
            // ".
            switch (type)
            {
                case C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT:
                {
                    if (data.mIncludeFlag == true)
                    {
                        String include = data.mIncludeString;
                        if (include == null || include.isEmpty() == true)
                        {
                            break;
                        }
                        else
                        {
                            string = "I: " + include;
                        }
                    }
                    break;
                }
                
                case C.SERVICE_TYPE_FREE_COLLECT_CALL:
                {
                    if (data.mIncludeFlag == true)
                    {
                        String include = data.mIncludeString;
                        if (include == null || include.isEmpty() == true)
                        {
                            break;
                        }
                        else
                        {                            
                            string = "I: " + data.mIncludeString;
                        }
                    }
                    break;
                }
                
                case C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT:
                {
                    if (data.mIncludeFlag == true)
                    {
                        String include = data.mIncludeString;
                        if (include == null || include.isEmpty() == true)
                        {
                            break;
                        }
                        else
                        {
                            string = "C: " + data.mIncludeString;
                        }
                    }
                    break;
                }
            }
            
            string = "<I>" + string + "</I>";   // italic
            thirdTextView.setText(Html.fromHtml(string));
            
            // Free-collect-call rows swap the first layout for the second, whose button opens
            // CollectCallStartActivity with C.actionStart and the row's mIncludeString. Other rows
            // swap back, so a recycled view shows the right layout.
            if (data.mServiceType == C.SERVICE_TYPE_FREE_COLLECT_CALL)  // 콜 보기 서비스임, 콜보기 버튼 표시하는 처리
            {
                view.findViewById(R.id.mainListViewCellLinearLayoutOne).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.mainListViewCellLinearLayoutTwo).setVisibility(View.VISIBLE);
                
                Button button = view.findViewById(R.id.mainListViewCellButtonCall);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        L.Util.startActivity(mContext, CollectCallStartActivity.class, C.actionStart, data.mIncludeString, null);
                    }
                });
            }
            else
            {
                view.findViewById(R.id.mainListViewCellLinearLayoutOne).setVisibility(View.VISIBLE);
                view.findViewById(R.id.mainListViewCellLinearLayoutTwo).setVisibility(View.INVISIBLE);
            }
            
            // Sets the time visibility and the three icons per type. The icon slots that a type
            // does not use are set to GONE, so they do not keep a recycled row's image.
            switch (data.mServiceType)
            {
                // 미수신 서비스
                case C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT:
                {
                    view.findViewById(R.id.mainListViewCellTextViewTime).setVisibility(View.VISIBLE);
                    
                    ImageView imageView = view.findViewById(R.id.mainListViewCellImageViewOne);
                    imageView.setVisibility(View.VISIBLE);
                    
                    // Coloured icons mark the flags that are set. Gray icons mark the flags that
                    // are clear.
                    if (data.mMissedCallFlag == true)
                    {
                        imageView.setImageResource(R.drawable.ic_button_call);                        
                    }
                    else
                    {
                        imageView.setImageResource(R.drawable.ic_button_call_gray);
                    }
                    
                    imageView = view.findViewById(R.id.mainListViewCellImageViewTwo);
                    imageView.setVisibility(View.VISIBLE);
                    
                    if (data.mUnreadXmsMessageFlag == true)
                    {
                        imageView.setImageResource(R.drawable.ic_button_xms);
                    }
                    else
                    {
                        imageView.setImageResource(R.drawable.ic_button_xms_gray);
                    }

                    imageView = view.findViewById(R.id.mainListViewCellImageViewThree);
                    controlServiceImageButton(imageView, index, position);
                    
                    break;                    
                }

                // 번개 서비스
                case C.SERVICE_TYPE_FLASH_ON_CALL:
                {
                    view.findViewById(R.id.mainListViewCellTextViewTime).setVisibility(View.VISIBLE);
                    ImageView imageView = view.findViewById(R.id.mainListViewCellImageViewOne);
                    imageView.setImageResource(R.drawable.ic_button_flash_yellow);
                    imageView.setVisibility(View.VISIBLE);
                    
                    imageView = view.findViewById(R.id.mainListViewCellImageViewTwo);
                    imageView.setVisibility(View.GONE);

                    imageView = view.findViewById(R.id.mainListViewCellImageViewThree);
                    imageView.setVisibility(View.GONE);
                    
                    break;
                }
                
                // 무음 서비스
                case C.SERVICE_TYPE_FIND_MY_PHONE:
                {
                    view.findViewById(R.id.mainListViewCellTextViewTime).setVisibility(View.INVISIBLE);
                    ImageView imageView = view.findViewById(R.id.mainListViewCellImageViewOne);
                    imageView.setImageResource(R.drawable.ic_button_vibration_green);
                    imageView.setVisibility(View.VISIBLE);
                    
                    imageView = view.findViewById(R.id.mainListViewCellImageViewTwo);
                    imageView.setVisibility(View.GONE);
                    
                    imageView = view.findViewById(R.id.mainListViewCellImageViewThree);
                    imageView.setVisibility(View.GONE);
                    
                    break;                    
                }
                
                // 메시지 서비스
                case C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT:
                {
                    view.findViewById(R.id.mainListViewCellTextViewTime).setVisibility(View.VISIBLE);
                    ImageView imageView = view.findViewById(R.id.mainListViewCellImageViewOne);
                    
                    try
                    {
                        // The icon is looked up by mPackageName each time the row is drawn.
                        Drawable icon = getPackageManager().getApplicationIcon(data.mPackageName);
                        imageView.setImageDrawable(icon);
                    }
                    catch(PackageManager.NameNotFoundException e)
                    {
                        // A package that is not installed shows no icon, not a recycled row's.
                        imageView.setImageDrawable(null);
                    }
                    imageView.setVisibility(View.VISIBLE);
                    
                    imageView = view.findViewById(R.id.mainListViewCellImageViewTwo);
                    imageView.setVisibility(View.GONE);

                    imageView = view.findViewById(R.id.mainListViewCellImageViewThree);
                    controlServiceImageButton(imageView, index, position);
                    
                    break;
                }

                // 콜 보기 서비스
                case C.SERVICE_TYPE_FREE_COLLECT_CALL:
                {
                    view.findViewById(R.id.mainListViewCellTextViewTime).setVisibility(View.INVISIBLE);

                    ImageView imageView = view.findViewById(R.id.mainListViewCellImageViewOne);
                    imageView.setImageResource(R.drawable.ic_button_collect_call);
                    imageView.setVisibility(View.VISIBLE);

                    imageView = view.findViewById(R.id.mainListViewCellImageViewTwo);
                    imageView.setVisibility(View.GONE);

                    imageView = view.findViewById(R.id.mainListViewCellImageViewThree);
                    controlServiceImageButton(imageView, index, position);
                    
                    break;
                }
                
                case C.SERVICE_TYPE_SERVICE_PAUSE:  // 서비스 일시정지 서비스
                {
                    view.findViewById(R.id.mainListViewCellTextViewTime).setVisibility(View.INVISIBLE);
                    
                    ImageView imageView = view.findViewById(R.id.mainListViewCellImageViewOne);
                    controlServiceImageButton(imageView, index, position);                    

                    imageView = view.findViewById(R.id.mainListViewCellImageViewTwo);
                    imageView.setVisibility(View.GONE);

                    imageView = view.findViewById(R.id.mainListViewCellImageViewThree);
                    imageView.setVisibility(View.GONE);
                    
                    break;
                }
            }
            
            // The settings icon opens the delete and move menu for this row's position.
            ImageView imageView = view.findViewById(R.id.mainImageViewSettings);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showItemLongClickPopupMenu(mContext, position);
                }
            });
            
            return view;
        }
        
        private void controlServiceImageButton(ImageView imageView, int[] index, int position)
        {
            // index[0] is the pause position. The pause icon is hidden when index[0] is negative
            // or this row comes before it. From that position on, index[1] > 0 picks the coloured
            // icon and anything else picks the gray one. With index {2, 1}, rows 0 and 1 hide the
            // icon and rows 2 and later show it in colour.
            if (index[0] < 0 || position < index[0])    // PAUSE 가 설정된 position 이 아닌경우 PAUSE 버튼을 감춤
            {
                imageView.setVisibility(View.GONE);
            }
            else    // PAUSE 설정된 position  경우 
            {
                if (index[1] > 0)
                {
                    imageView.setImageResource(R.drawable.ic_button_pause);
                }
                else
                {
                    imageView.setImageResource(R.drawable.ic_button_pause_gray);
                }                
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
