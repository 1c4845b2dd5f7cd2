/*
 * Scans for Bluetooth beacons of a merchant and lists the table numbers they report so the user
 * can pick one. The constructor starts the scan before building the views; BleScanner reports
 * through onDevicesFound and onScanStopped, and each result replaces the whole table list, which
 * the adapter shares by reference. A row tap passes the number as a string to the TableListener,
 * stops scanning and dismisses, while cancel stops and dismisses without a callback. release stops
 * the scanner and drops it, whereas stopScan keeps the reference.
 */
package com.obnerex.patron.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.ble.BleScanner;
import com.obnerex.patron.ble.ScanListener;
import com.obnerex.patron.data.Merchant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TableDetectedDialog extends PatronDialog implements View.OnClickListener, ScanListener {
    private static String TAG = "UFOTableDetectedDialog";

    public interface TableListener {
        void onTableChosen(String no);

        void onTablesFound();
    }

    private final Handler handler = new Handler();
    private Context context;
    /**
     * Held weakly, so the dialog does not keep the listener alive and the caller must hold its own
     * reference; setListener must run before a row tap or a scan result arrives.
     */
    private WeakReference<TableListener> listenerRef;
    private TableAdapter tableAdapter;
    private TextView emptyView;
    private ArrayList<Integer> tableNumbers = new ArrayList<Integer>();
    private BleScanner scanner;

    public TableDetectedDialog(Context context, Merchant merchant) {
        super(context);
        this.context = context;
        startScan(merchant);
        initViews();
        setCanceledOnTouchOutside(false);
    }

    public void setListener(TableListener l) {
        this.listenerRef = new WeakReference<TableListener>(l);
    }

    private void startScan(Merchant merchant) {
        if (merchant == null)
            return;

        // No scan starts without a merchant or with an empty beacon provider; scanner then stays
        // null and stopScan and release do nothing.
        String name = merchant.getBeaconProvider();
        // The beacon major number is passed to the scanner as text.
        String major = String.valueOf(merchant.getBeaconMajor());
        if (!TextUtils.isEmpty(name)) {
            scanner = new BleScanner(this, name, major);
            scanner.startScan(3);
        }
    }

    private void stopScan() {
        if (scanner != null) {
            Log.d(TAG, "stopScan");
            scanner.stopScan();
        }
    }

    public void release() {
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
    }

    private void initViews() {
        View v = View.inflate(getContext(), R.layout.dialog_table_detected, null);
        setContentView(v);

        emptyView = (TextView)v.findViewById(R.id.text_empty);
        // The ListView shows this text through setEmptyView whenever the adapter has no tables.
        emptyView.setText("Detecting...");
        ((ImageButton)v.findViewById(R.id.btn_cancel)).setOnClickListener(this);
        ListView listView = (ListView)v.findViewById(R.id.list_table);
        // The adapter gets the same list object as tableNumbers, so an in-place clear and addAll
        // followed by a notify refresh it.
        tableAdapter = new TableAdapter(tableNumbers);
        listView.setEmptyView(emptyView);
        listView.setAdapter(tableAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // A tap past the end of a list that was refilled meanwhile is ignored.
                if (tableNumbers.size() <= pos)
                    return;

                // If the listener has been collected, the tap does nothing and the scan keeps
                // running.
                if (listenerRef.get() != null) {
                    listenerRef.get().onTableChosen(String.valueOf(tableNumbers.get(pos)));
                    stopScan();
                    dismiss();
                }
            }
        });

        applyLayout(9, 5, new int[]{Gravity.CENTER});
    }

    @Override
    public void onDevicesFound(ArrayList<Integer> idList) {
        // A null or empty result only logs, keeping any tables already shown.
        if (idList != null && idList.size() > 0) {
            // Handler() was bound to the constructing thread's looper. A refill and notify from
            // any other thread are posted there instead.
            if (Looper.myLooper() == handler.getLooper()) {
                tableNumbers.clear();
                tableNumbers.addAll(idList);
                tableAdapter.notifyDataSetChanged();
            } else {
                // Copied before posting, so later changes to the caller's list cannot alter what
                // the posted refill writes.
                final ArrayList<Integer> found = new ArrayList<Integer>(idList);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tableNumbers.clear();
                        tableNumbers.addAll(found);
                        tableAdapter.notifyDataSetChanged();
                    }
                });
            }
            // Runs on the calling thread right away, so on the posted path the listener may hear
            // of tables before the list is refilled.
            if (listenerRef.get() != null) {
                listenerRef.get().onTablesFound();
            }
        } else {
            Log.d(TAG, "no tables");
        }
    }

    @Override
    public void onScanStopped() {
        // The listed tables and the empty text stay as they are after the scan ends.
        Log.d(TAG, "scanFail");
        stopScan();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel closes without telling the listener.
            case R.id.btn_cancel:
                stopScan();
                dismiss();
                break;
            default:
                break;
        }
    }

    private class RefreshRunnable implements Runnable {

        @Override
        public void run() {
            tableAdapter.notifyDataSetChanged();
        }
    }

    private static class TableItemHolder {
        TextView label;
    }

    private class TableAdapter extends BaseAdapter {
        ArrayList<Integer> numbers;

        TableAdapter(ArrayList<Integer> numbers) {
            this.numbers = numbers;
        }

        @Override
        public int getCount() {
            return numbers == null ? 0 : numbers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TableItemHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.dialog_item_table_list, null);
                holder = new TableItemHolder();
                holder.label = (TextView)convertView.findViewById(R.id.text_table_no);
                convertView.setTag(holder);
            } else {
                holder = (TableItemHolder)convertView.getTag();
            }

            // Each row reads "Table " plus the reported number, such as "Table 12" for an id of
            // 12.
            String text = "Table " + String.valueOf(tableNumbers.get(position));
            holder.label.setText(text);
            return convertView;
        }
    }
}
