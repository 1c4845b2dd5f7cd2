/*
 * Shows a dialog listing nearby merchants and reports which one the user taps. The constructor
 * fills the shared nearbyMerchants list from DataHelpers through filterMerchants, then inflates
 * the view and binds an adapter that reads that same list. showMerchants later replaces the list
 * contents and rebinds. Tapping a row calls the selection listener with the merchant id, then the
 * close listener, then dismisses the dialog; the all-venues and cancel buttons only call the close
 * listener and dismiss.
 */
package com.obnerex.patron.ui.merchant;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOServiceType;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.ui.dialog.PatronDialog;

import java.util.ArrayList;

/**
 * Near by restaurants dialog
 *
 */
public class NearbyMerchantDialog extends PatronDialog implements View.OnClickListener {
    /**
     * Holds only entries that passed filterMerchants, so every element is a Merchant; the adapter
     * and the row click handler both read this same list.
     */
    private ArrayList<UFOData> nearbyMerchants = new ArrayList<UFOData>();
    private OnCloseListener closeListener = null;
    private OnMerchantSelectedListener selectionListener = null;
    private ListView merchantList;

    /**
     * Interface definition to handle dialog close event
     */
    public interface OnCloseListener {
        /**
         * Handle the close event of view
         */
        public void onClose();
    }

    /**
     * Interface definition to handle merchant selection
     */
    public interface OnMerchantSelectedListener {
        /**
         * Handle the merchant click event
         * @param merchantId - id of merchant
         */
        public void onMerchantSelected(String merchantId);
    }


    /**
     * Constructor to initialize object
     * @param activity - activity which create the dialog
     * @param theme    - dialog theme
     */
    public NearbyMerchantDialog(Activity activity, int theme) {
        super(activity, theme);
        // This must run before initView, whose bindMerchantList builds the adapter over this list;
        // field initializers have already run when the constructor body starts, so the list
        // exists.
        loadNearbyMerchants();
        initView(activity);
    }

    /**
     * Set close listener
     * @param listener - close listener to handle close event
     */
    public void setCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    /**
     * Set merchant selection listener
     * @param listener - a listener to handle merchant selection
     */
    public void setSelectionListener(OnMerchantSelectedListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Set data source for view
     *
     * @param merchants - merchant list
     */
    public void setNearbyMerchants(ArrayList<UFOData> merchants) {
        // filterMerchants only appends, so the list is cleared first to replace the current
        // entries rather than add to them; this alone does not refresh the ListView, and
        // showMerchants rebinds afterwards.
        nearbyMerchants.clear();
        filterMerchants(merchants);
    }

    /**
     * Bind list view
     */
    private void bindMerchantList() {
        // A new adapter is created on each call, so calling this again shows the current list
        // contents.
        NearbyMerchantAdapter adapter = new NearbyMerchantAdapter(nearbyMerchants);
        merchantList.setAdapter(adapter);

        merchantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the list so a stale click cannot index past its
                // end; the cast is valid because the list holds only Merchant objects.
                if (position >= 0 && position < nearbyMerchants.size()) {
                    Merchant merchant = (Merchant) nearbyMerchants.get(position);

                    // The selection is reported before the close callback runs and before the
                    // dialog is dismissed.
                    if (selectionListener != null) {
                        selectionListener.onMerchantSelected(merchant.getId());
                    }

                    if (closeListener != null) {
                        closeListener.onClose();
                    }
                    dismiss();
                }
            }
        });
    }

    /**
     * Show datas
     * @param merchants - data source
     */
    public void showMerchants(ArrayList<UFOData> merchants) {
        setNearbyMerchants(merchants);
        bindMerchantList();
    }

    /**
     * Load list of nearby merchants from data helpers
     */
    private void loadNearbyMerchants() {
        // The helper's list is copied into a new ArrayList, which is then filtered into
        // nearbyMerchants.
        ArrayList<UFOData> merchants = new ArrayList<UFOData>( DataHelpers.getInstance().getNearbyMerchants() );
        filterMerchants(merchants);
    }

    /**
     * Filter out unqualified merchants from list
     * @param lsMerchants - a list of nearby merchants
     */
    private void filterMerchants(ArrayList<UFOData> lsMerchants) {
        for (UFOData data : lsMerchants) {
            // A merchant is kept only if distance() is below 1000000 and its service type is not
            // ENone, and entries of other types are dropped; for example, a merchant at 2500 with
            // ENone is skipped.
            if (data instanceof Merchant) {
                Merchant merchant = (Merchant) data;
                UFOServiceType serviceType = merchant.getServiceType();
                if (merchant.distance() < 1000000.0f
                        && serviceType != UFOServiceType.ENone) {
                    nearbyMerchants.add(merchant);
                }
            }
        }
    }

    /**
     * Inits the view
     *
     * @param activity the activity to create dialog
     */

    private void initView(Activity activity) {
        View dialogView = View.inflate(activity, R.layout.dialog_near_by_restauant, null);
        setContentView(dialogView);
        Button viewBtn = (Button) dialogView.findViewById(R.id.btn_all_venues);
        ImageButton cancelBtn = (ImageButton) dialogView.findViewById(R.id.btn_cancel);
        merchantList = (ListView) dialogView.findViewById(R.id.list_merchant);

        viewBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        //init venues list
        bindMerchantList();


        applyLayout(9, 9, new int[0]);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Both buttons close the dialog the same way, and neither reports a selection.
            case R.id.btn_all_venues:
            case R.id.btn_cancel:
                if (closeListener != null) {
                    closeListener.onClose();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    private static class NearbyViewHolder {
        ImageView imageView;
        TextView nameView;
        TextView descriptionView;
        TextView menuView;
    }

    private class NearbyMerchantAdapter extends BaseAdapter {
        private ArrayList<UFOData> merchants;

        NearbyMerchantAdapter(ArrayList<UFOData> source) {
            this.merchants = source;
        }

        @Override
        public int getCount() {
            // A null source list counts as empty.
            return merchants != null ? merchants.size() : 0;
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
            NearbyViewHolder holder;
            View view = convertView;
            // The merchant is read before the view is created or reused, and the cast relies on
            // nearbyMerchants holding only Merchant objects.
            Merchant merchant = (Merchant) merchants.get(position);
            if (view == null) {
                holder = new NearbyViewHolder();

                // The row is inflated without a parent, using the dialog's context, and the holder
                // caches its views so recycled rows skip the lookups.
                view = View.inflate(getContext(), R.layout.list_item_merchant_near_by, null);
                holder.descriptionView = (TextView) view.findViewById(R.id.text_merchant_description);
                holder.nameView = (TextView) view.findViewById(R.id.text_merchant_name);
                holder.imageView = (ImageView) view.findViewById(R.id.image_merchant);
                holder.menuView = (TextView) view.findViewById(R.id.text_menu);

                view.setTag(holder);
            } else {
                holder = (NearbyViewHolder) view.getTag();
            }

            loadImage(holder.imageView, merchant.getImageUrl(), UFOImageType.ENone);
            holder.descriptionView.setText(merchant.getDescriptionText());
            holder.nameView.setText(merchant.getName());
            // The menu label is the same fixed string on every row.
            holder.menuView.setText(getContext().getString(R.string.btn_menu));
            return view;
        }
    }

}
