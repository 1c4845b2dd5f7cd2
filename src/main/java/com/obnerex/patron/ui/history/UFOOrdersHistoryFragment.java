/*
 * Shows the user's paid orders from the local history store as a list: a header row, then one row
 * per order, with pull-to-refresh and paged load-more. On resume, loadOrders(true) reads the
 * stored paid orders. If there are any, LoadOrdersTask builds the rows on the executor and
 * ApplyOrdersTask swaps them in on the UI thread. If there are none, it asks DataHelpers for page
 * 0. Every network answer arrives in onRequestResult, which stops the spinners, updates endReached
 * and calls loadOrders(false) to rebuild the list from the store. entries is read by the adapter
 * and is replaced only on the UI thread.
 */
package com.obnerex.patron.ui.history;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.HistoryItem;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.common.UFORefreshLayout;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

/**
 * Display list of user transactions
 */
public class UFOOrdersHistoryFragment extends UFORequestUpdateFragment {
    /**
     * The codes double as ListView view type ids, which must lie in 0..getViewTypeCount()-1.
     * ECount's code 2 is that count, so EHeader (0) and EItem (1) are the row types.
     */
    private enum DisplayType {
        EHeader(0),
        EItem(1),
        ECount(2),
        ENone(255);

        private int code;

        DisplayType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private OrdersAdapter adapter = null;
    private UFORefreshLayout refreshLayout;
    /**
     * The rows the adapter shows. ApplyOrdersTask replaces the whole list on the UI thread; it is
     * never changed in place.
     */
    private ArrayList<ListEntry> entries = new ArrayList<>();
    /**
     * Cleared while a detail dialog is showing, so further taps open no second dialog; the
     * dialog's dismiss listener sets it back.
     */
    private boolean detailAllowed = true;
    /**
     * Set when a server page comes back empty or not a multiple of 20. It blocks load-more until a
     * pull-to-refresh clears it.
     */
    private boolean endReached = false;

    @Override
    protected String getScreenName() {
        return "UFOOrdersHistoryFragment";
    }

    public static UFOOrdersHistoryFragment newInstance() {
        return new UFOOrdersHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View result = inflater.inflate(R.layout.fragment_orders_history, container, false);

        setupCancelButton(result);
        setupListView(result);

        return result;
    }

    private void setupCancelButton(View v) {
        ImageButton cancel = (ImageButton) v.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is passed to the host; nothing happens when no host is set.
                if (host != null) {
                    host.canGoBack();
                }
            }
        });
    }

    private void setupListView(View root) {
        // refresh
        refreshLayout = (UFORefreshLayout) root.findViewById(R.id.layout_swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Account account = AppPreferences.getInstance().getAccount();
                // Refresh runs only for an effective account. The id is copied into a final local
                // so the delayed Runnable can use it.
                if (account != null && account.isEffective()) {
                    final String account_id = account.getId();

                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Refresh starts again from offset 0, so endReached is reset to let
                            // load-more page again.
                            endReached = false;
                            DataHelpers.getInstance().loadOrdersPage(account_id, 0);

                            refreshLayout.setRefreshing(true);
                        }
                    }, 1000);
                } else {
                    // No request is made here, so the spinner is stopped at once; otherwise
                    // nothing would ever end it.
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // load more
        refreshLayout.setOnLoadListener(new UFORefreshLayout.OnLoadListener() {
            @Override
            public void onLoadMore() {
                Account account = AppPreferences.getInstance().getAccount();
                if (account != null && account.isEffective()) {
                    String account_id = account.getId();

                    // The next page offset is the number of paid orders already stored. For
                    // example, 40 stored orders request from offset 40.
                    int count = HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EPaid);
                    Log.d("UFOOrdersHistoryFrag", "load count " + count);

                    // Fewer than 20 stored means the first page was not full, so there is nothing
                    // more to fetch.
                    if (count >= 20 && !endReached) {
                        DataHelpers.getInstance().loadOrdersPage(account_id, count);

                        refreshLayout.setLoading(true);

                        return;
                    }
                }

                // Every path that does not start a request turns the loading footer off.
                refreshLayout.setLoading(false);
            }
        });

        // list
        ListView list = (ListView) refreshLayout.findViewById(R.id.list_orders_history);
        refreshLayout.attachFooter(getContext(), list, R.layout.listview_footer);
        refreshLayout.setLoading(false);

        adapter = new OrdersAdapter();
        list.setAdapter(adapter);

        View empty = refreshLayout.findViewById(R.id.layout_empty_orders_history);
        list.setEmptyView(empty);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The bounds check and the detailAllowed guard come first. Header rows are also
                // disabled by isEnabled, and only EItem rows holding a HistoryItem open a dialog.
                if (i >= 0 && i < entries.size() && detailAllowed) {
                    ListEntry entry = entries.get(i);

                    switch (entry.type) {
                        case EItem: {
                            UFOData data = entry.transaction;
                            if (data != null && data instanceof HistoryItem) {
                                UFOHistoryBillDetailDialog detailDialog = new UFOHistoryBillDetailDialog(getContext(), R.style.dialog, (HistoryItem) data);
                                detailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        detailAllowed = true;
                                    }
                                });
                                detailDialog.show();

                                // Cleared after show, so taps are ignored until onDismiss sets it
                                // back to true.
                                detailAllowed = false;
                            }
                        }
                        break;
                    }
                }
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible adapter position. When it is 0, child 0 is that row.
                View v = absListView.getChildAt(i);

                // Pull-to-refresh is allowed only when the list is at its very top: position 0 is
                // visible with its top edge at 0, or no child is laid out yet. This stops a
                // downward drag in mid-list from starting a refresh.
                if (i == 0 && (v == null || v.getTop() == 0)) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();

        // Every resume rebuilds the list from the store, and reaches the network only if the store
        // is empty.
        loadOrders(true);
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();
    }

    /**
     * true is the resume path: it fetches page 0 when nothing is stored. false follows a network
     * answer: it always rebuilds, even from an empty or null list, which leaves only the empty
     * view.
     */
    private void loadOrders(boolean off_main_thread) {
        ArrayList<UFOData> list = HistoryHelper.getInstance().getListByStatus(UFOOrderStatus.EPaid);

        if (off_main_thread) {
            if (list != null && !list.isEmpty()) {
                App.getExecutor().execute(new LoadOrdersTask(list));
            } else {
                // load to database
                Account account = AppPreferences.getInstance().getAccount();
                if (account != null && account.isEffective()) {
                    // The spinner stays on until onRequestResult turns it off, whether the request
                    // succeeds or fails.
                    refreshLayout.setRefreshing(true);

                    DataHelpers.getInstance().loadOrdersPage(account.getId(), 0);
                }
            }
        } else {
            // load from database done, reload list
            App.getExecutor().execute(new LoadOrdersTask(list));
        }
    }

    @Override
    protected void onRequestResult(UFORequestType type, UFOHttpCode code, Object result_data) {
        switch (type) {
            default:
                break;

            case EGetTransactions:
            case EGetUserOrderList:
                // Both indicators stop whatever the result code, so a failed request does not
                // leave a spinner running.
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoading(false);

                if (code == UFOHttpCode.EOk) {
                    // force re-load history from database
                    if (result_data instanceof ArrayList) {
                        ArrayList list = (ArrayList) result_data;
                        // The page size is taken as 20. A result of 20 or 40 items keeps paging
                        // open; 0 or 13 items mark the end.
                        if (list.size() == 0 || list.size() % 20 != 0) {
                            endReached = true;
                        }
                    } else {
                        // A non-list result is treated as the last page.
                        endReached = true;
                    }

                    loadOrders(false);
                } else {
                    handleHttpError(code, result_data);
                }
                break;

            // Single-order results refresh the rows, but leave endReached and the loading footer
            // as they are.
            case EGetOrderItem:
            case EGetOrder:
                refreshLayout.setRefreshing(false);

                if (code == UFOHttpCode.EOk) {
                    loadOrders(false);
                } else {
                    handleHttpError(code, result_data);
                }

                break;
        }
    }

    /**
     * Runs on the UI thread. The new list is assigned before notifyDataSetChanged, so the adapter
     * only sees a complete list that changes on its own thread.
     */
    private class ApplyOrdersTask implements Runnable {
        private ArrayList<ListEntry> items;

        ApplyOrdersTask(ArrayList<ListEntry> items) {
            this.items = items;
        }

        @Override
        public void run() {
            entries = items;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the rows off the UI thread and hands them to ApplyOrdersTask through
     * App.runOnUiThread.
     */
    private class LoadOrdersTask implements Runnable {
        private ArrayList<UFOData> orders;

        LoadOrdersTask(ArrayList<UFOData> data) {
            orders = data;
        }

        @Override
        public void run() {
            ArrayList<ListEntry> new_transactions = new ArrayList<>();

            if (orders != null && !orders.isEmpty()) {
                // The header is added only when there are orders, so an empty result gives zero
                // rows and the list's empty view shows.
                new_transactions.add(new ListEntry(DisplayType.EHeader, null));
                // Iterates over a copy of the order list rather than the list passed in.
                ArrayList<UFOData> orders_copy = new ArrayList<>(orders);
                for (UFOData order : orders_copy) {
                    new_transactions.add(new ListEntry(DisplayType.EItem, order));
                }
            }

            App.runOnUiThread(new ApplyOrdersTask(new_transactions));
        }
    }

    private class OrdersAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled views reach getView matched by getItemViewType. So an EItem view always
            // carries an ItemViewHolder tag, and a header view needs no binding.
            if (position >= 0 && position < entries.size()) {
                ListEntry entry = entries.get(position);
                switch (entry.type) {
                    case EHeader:
                        if (view == null) {
                            view = View.inflate(getContext(), R.layout.list_item_history_margin, null);
                        }
                        break;

                    case EItem: {
                        ItemViewHolder holder;
                        if (view == null) {
                            view = View.inflate(getContext(), R.layout.list_item_order_history, null);

                            holder = new ItemViewHolder();
                            holder.dateText = (TextView) view.findViewById(R.id.text_date);
                            holder.nameText = (TextView) view.findViewById(R.id.text_name);
                            holder.priceText = (TextView) view.findViewById(R.id.text_price);

                            view.setTag(holder);
                        } else {
                            holder = (ItemViewHolder) view.getTag();
                        }

                        // Rows whose data is not a HistoryItem keep whatever text the recycled
                        // view last held.
                        if (entry.getTransaction() != null && entry.getTransaction() instanceof HistoryItem) {
                            HistoryItem data = (HistoryItem) entry.getTransaction();
                            holder.dateText.setText(data.getCreatedDateText());
                            holder.nameText.setText(data.getName());

                            // The price text is the item's symbol followed by its formatted net
                            // total.
                            final String price = data.symbol() + AppUtils.formatPrice(data.getNetTotal());
                            holder.priceText.setText(price);
                        }
                    }
                    break;
                }
            }

            return view;
        }

        @Override
        public Object getItem(int position) {
            return (position >= 0 && position < entries.size()) ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, header and item, matching the codes 0 and 1.
            return DisplayType.ECount.getCode();
        }

        @Override
        public int getItemViewType(int position) {
            return (position >= 0 && position < entries.size()) ? entries.get(position).getType().getCode() : super.getItemViewType(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only order rows are clickable; the header row and out-of-range positions are not.
            return (position >= 0 && position < entries.size()) ? entries.get(position).type == DisplayType.EItem : false;
        }
    }

    private static class ItemViewHolder {
        TextView dateText;
        TextView nameText;
        TextView priceText;
    }

    private class ListEntry {
        private DisplayType type;
        private UFOData transaction;

        ListEntry(DisplayType type, UFOData data) {
            this.type = type;
            this.transaction = data;
        }

        public DisplayType getType() {
            return type;
        }

        public UFOData getTransaction() {
            return transaction;
        }
    }
}
