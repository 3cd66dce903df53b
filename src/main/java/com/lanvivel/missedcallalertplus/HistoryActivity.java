/*
 * Lists the entries held in L.History.mList, newest first, and lets the user delete single
 * entries. The list is loaded from storage in onCreate, changed in memory by the delete buttons,
 * and written back by L.History.save in onPause, so deletions are persisted only once the screen
 * pauses. Each delete refreshes both the item count label and the list.
 */
package com.lanvivel.missedcallalertplus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity {
    private String TAG = "HistoryActivity";

    private String FILE_DB_NAME = "HistoryFileDB";

    private String keyPrefHistory = "keyPrefHistory";

    private Context mContext = this;
    private ListView mListView = null;
    private MyAdapter mMyAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setTitle(R.string.action_history);

        // 1) restore variables
        L.History.load(mContext);


        // 2) create adapter and setup
        mMyAdapter = new MyAdapter(mContext);
        // The adapter reads L.History.mList directly on every call, so it shows whatever load put
        // there and every later removal.
        mListView = findViewById(R.id.historyListView);
        mListView.setAdapter(mMyAdapter);

    }

    /**
     * Shows the current size of L.History.mList after the title_item_count label, for example
     * "<label> = 3".
     */
    private void updateCount() {
        // length

        int count = L.History.mList.size();
        String text = String.format(Locale.ENGLISH, "%s = %d", getString(R.string.title_item_count), count);

        TextView textViewLength = findViewById(R.id.historyTextViewCount);
        textViewLength.setText(text);

    }



    private class MyAdapter extends BaseAdapter {
        Context mContext = null;
        LayoutInflater mLayoutInflater = null;


        public MyAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);

        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return L.History.mList == null ? 0 : L.History.mList.size();
        }

        @Override
        public String getItem(int position) {
            return L.History.mList.get(position);
        }


        private String getDateString(long time) {
            // Formats epoch milliseconds as year-month-day hour:minute:second in 24-hour time,
            // using the default locale and time zone.
            SimpleDateFormat sfDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sfDate.format(time);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; every text and the delete listener are set again below, so
            // no value from an earlier row remains.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_history_cell, null);
            }

            // newest entries are shown first
            final int index = L.History.mList.size() - position - 1;
            // The position is reversed into a list index. Example: with five entries, position 0
            // reads index 4 and position 4 reads index 0.
            String item = getItem(index);

            // Column 0 is parsed as a long and shown as a date, while columns 1 and 2 are shown as
            // text.
            String[] columns = L.History.getColumns(mContext, item);


            String time = columns[0];
            String serviceName = columns[1];
            String resultText = columns[2];
            String number = columns[3];


            TextView textViewTime = convertView.findViewById(R.id.historyCellTextViewTime);
                textViewTime.setText(getDateString(Long.valueOf(time)));


            TextView textViewServiceName = convertView.findViewById(R.id.historyCellTextViewServiceName);
                textViewServiceName.setText(serviceName);

            TextView textViewResult = convertView.findViewById(R.id.historyCellTextViewResult);
                textViewResult.setText(resultText);



            ImageButton delButton = convertView.findViewById(R.id.historyCellImageButtonDel);
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reversed list index captured for this row is removed, not the adapter
                    // position; the change stays in memory until onPause saves it.
                    L.History.mList.remove(index);

                    updateCount();
                    mMyAdapter.notifyDataSetChanged();
                }
            });



            return convertView;
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // The count and rows are refreshed on each return, since onCreate runs only once per
        // instance.
        updateCount();

        mMyAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // save variables
        L.History.save(mContext);
    }
}
