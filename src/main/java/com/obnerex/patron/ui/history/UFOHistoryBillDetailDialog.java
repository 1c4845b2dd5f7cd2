/*
 * Shows a modal dialog for one past bill: a header with merchant, time, order number and pickup or
 * rejection text, a list of ordered items, and a footer of tax, charges, deductions, refunds and
 * total. The constructor copies the bill's amounts into fields, then init builds the header, list
 * and footer, writes the formatted amounts and starts loading items. LoadItemsTask sorts and
 * groups the items on App's executor and posts the finished rows to the main thread. There
 * UpdateItemsTask swaps them into displayItems and refreshes DisplayAdapter, whose rows are
 * category headers, order lines or separators typed by DisplayType.
 */
package com.obnerex.patron.ui.history;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOOrderItem;
import com.obnerex.patron.data.HistoryItem;
import com.obnerex.patron.data.comparators.UpdatedTimeComparator;
import com.obnerex.patron.ui.dialog.PatronDialog;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOHistoryBillDetailDialog extends PatronDialog {

    private TextView taxPriceView;
    private TextView serviceChargePriceView;
    private TextView tipsPriceView;

    private TextView refundAmountPriceView;
    private TextView refundTaxPriceView;

    private TextView totalPriceView;

    private TextView dealValuePriceView;
    private TextView rewardsPriceView;

    /**
     * Must not be null, since setBill calls symbol() on it at once.
     */
    private HistoryItem bill;
    /**
     * Amounts are copied from the bill once by setBill and formatted by updatePrices; they are not
     * read from the bill again.
     */
    private double taxAmount = 0;
    private double serviceChargeAmount = 0;
    private double tipsAmount = 0;
    private double refundAmount = 0;
    private double refundTaxAmount = 0;
    private double dealValueAmount = 0;
    private double rewardsAmount = 0;
    private double totalAmount = 0;
    private String currencySymbol = "",  serviceChargeName ="";

    /**
     * Check index of the previous order line while rows are built; -1 means no line has been
     * placed yet, so no separator goes before the first. It lives on the dialog rather than the
     * task, so it carries over from one category to the next.
     */
    private int checkIndex = -1;
    /**
     * Set by bindHeader when the order has a reject reason but no pickup time; while true, line
     * rows leave out each item's reason.
     */
    private boolean rejected = false;

    private UpdatedTimeComparator itemComparator = new UpdatedTimeComparator();
    /**
     * Replaced as a whole by UpdateItemsTask on the main thread; the adapter reads it for every
     * count, type and row.
     */
    private ArrayList<DisplayItem> displayItems = new ArrayList<>();

    private DisplayAdapter listAdapter;


    /**
     * Adapts displayItems to the list, returning the DisplayType value as the view type so a
     * recycled convertView comes from a row of the same type.
     */
    private class DisplayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int i) {
            return i >= 0 && i < displayItems.size() ? displayItems.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions outside the list fall back to the base class view type.
            return position >= 0 && position < displayItems.size() ? displayItems.get(position).getType().getValue() : super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            // ECount's value, 3, is the number of view types, so every real type value (0 to 2)
            // must stay below it.
            return DisplayType.ECount.getValue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(position >= 0 && position < displayItems.size()) {
                DisplayItem item = displayItems.get(position);
                switch (item.getType()) {
                    case ECategory:
                        CategoryHolder categoryHolder = null;
                        // A holder is made once per inflated view and stored in its tag, so
                        // recycled views skip the child lookups.
                        if(view == null) {
                            view = View.inflate(getContext(), R.layout.my_bill_details_category_item, null);
                            categoryHolder = new CategoryHolder();
                            categoryHolder.categoryText = (TextView) view.findViewById(R.id.text_category);
                            view.setTag(categoryHolder);
                        }
                        else {
                            categoryHolder = (CategoryHolder) view.getTag();
                        }
                        if(item instanceof CategoryItem) {
                            CategoryItem categoryItem = (CategoryItem) item;
                            categoryHolder.categoryText.setText(categoryItem.getName());
                        }
                        break;
                    case ELineItem:
                        LineItemHolder lineItemHolder = null;
                        if(view == null) {
                            view = View.inflate(getContext(), R.layout.my_bill_details_line_item, null);
                            lineItemHolder = new LineItemHolder();
                            lineItemHolder.categoryText = (TextView) view.findViewById(R.id.text_category);
                            lineItemHolder.nameText = (TextView) view.findViewById(R.id.text_name);
                            lineItemHolder.quantityText = (TextView) view.findViewById(R.id.text_quantity);
                            lineItemHolder.priceText = (TextView) view.findViewById(R.id.text_price);
                            lineItemHolder.modifiersLayout = (LinearLayout) view.findViewById(R.id.layout_modifiers);
                            lineItemHolder.refundedText = (TextView) view.findViewById(R.id.text_refunded);
                            view.setTag(lineItemHolder);
                        }
                        else {
                            lineItemHolder = (LineItemHolder) view.getTag();
                        }
                        if(item instanceof LineItem) {
                            LineItem lineItem = (LineItem) item;
                            UFOOrderItem orderItem = lineItem.getOrderItem();
                            if(orderItem != null) {
                                String category = orderItem.getDisplayLabel();
                                if(TextUtils.isEmpty(category)) {
                                    lineItemHolder.categoryText.setText(R.string.text_others);
                                }
                                else {
                                    lineItemHolder.categoryText.setText(category);
                                }

                                // A positive discount appends the free label in brackets to the
                                // item name.
                                String isFree = (orderItem.getDiscount() > 0) ? ("(" + AppUtils.getStringById(R.string.text_free) + ")") : "";
                                String reason = "";
                                // The reason goes on its own line, and only when the order was not
                                // rejected; bindHeader sets that flag before any rows exist.
                                if (!rejected) {
                                    reason = orderItem.getReason();
                                    if (!TextUtils.isEmpty(reason)) {
                                        reason = "\n(reason " + reason + ")";
                                    }
                                }
                                lineItemHolder.nameText.setText(orderItem.getItemName() + isFree + reason);
                                // Printed states 0 and 1 share one name color; any other value
                                // gets the second color.
                                if(orderItem.getPrinted() == 0 || orderItem.getPrinted() == 1) {
                                    lineItemHolder.nameText.setTextColor(AppUtils.getColorById(R.color.GC12));
                                }
                                else {
                                    lineItemHolder.nameText.setTextColor(AppUtils.getColorById(R.color.GC20));
                                }
                                String quntity = "" + orderItem.getQuantity();
                                lineItemHolder.quantityText.setText(quntity);
                                lineItemHolder.refundedText.setVisibility(orderItem.isRefund() ? View.VISIBLE : View.GONE);
                                if(lineItemHolder.modifiersLayout != null) {
                                    // Clearing first matters because a recycled row still holds
                                    // the previous item's modifier views.
                                    lineItemHolder.modifiersLayout.removeAllViews();
                                }
                                try {
                                    JSONArray modificationArray = orderItem.getModifications();
                                    // Each modifier's price is summed and added to the item price
                                    // before formatting; an item price of 500 with modifiers
                                    // priced 50 and 25 shows the symbol plus the formatted 575.
                                    long modificationsTotal = 0;
                                    if(modificationArray != null && modificationArray.length() > 0) {
                                        for (int i = 0; i < modificationArray.length(); i++) {
                                            JSONObject modification = modificationArray.getJSONObject(i);
                                            long price = orderItem.modifiersPrice(modification);
                                            modificationsTotal += price;
                                            String name = orderItem.modifiersName(modification);
                                            addModifierView(lineItemHolder.modifiersLayout, name);
                                        }
                                    }
                                    String price = orderItem.symbol() + AppUtils.formatPrice((double) (modificationsTotal + orderItem.getItemPrice()));
                                    lineItemHolder.priceText.setText(price);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case ELine:
                        // Separator rows hold no data, so a new view is inflated each time and
                        // convertView is ignored.
                        view = View.inflate(getContext(), R.layout.my_bill_detail_line, null);
                        break;
                }
            }
            return view;
        }
    }

    private static class CategoryHolder {
        TextView categoryText;
    }

    /**
     * Cached child views of an order line row, stored in the row's tag.
     */
    private static class LineItemHolder {
        TextView categoryText;
        TextView nameText;
        TextView quantityText;
        TextView priceText;
        LinearLayout modifiersLayout;
        TextView refundedText;
    }

    private class DisplayItem {
        private DisplayType type;

        private DisplayItem(DisplayType t) {
            type = t;
        }

        public DisplayType getType() {
            return type;
        }
    }

    private class CategoryItem extends DisplayItem {
        private String name;

        public String getName() {
            return name;
        }

        protected CategoryItem() {
            super(DisplayType.ECategory);
        }
    }

    private class LineItem extends DisplayItem {
        private UFOOrderItem orderItem;

        private LineItem(UFOOrderItem orderItem) {
            super(DisplayType.ELineItem);
            this.orderItem = orderItem;
        }

        public UFOOrderItem getOrderItem() {
            return orderItem;
        }
    }

    /**
     * Divider placed between consecutive lines that belong to different checks.
     */
    private class SeparatorItem extends DisplayItem {

        public SeparatorItem() {
            super(DisplayType.ELine);
        }
    }

    /**
     * Values 0 to 2 are list view types and ECount's value is their count.
     */
    private enum DisplayType {
        ECategory(0),
        ELineItem(1),
        ELine(2),
        ECount(3),
        ENone(255);

        private int value;

        DisplayType(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * setBill runs before init because the header and footer read the bill and the copied amounts.
     */
    public UFOHistoryBillDetailDialog(Context context, int theme, HistoryItem bill) {
        super(context, theme);
        setBill(bill);
        init();
    }

    private void setBill(HistoryItem bill) {
        this.bill = bill;
        currencySymbol = this.bill.symbol();
        taxAmount = this.bill.getTaxTotal();
        serviceChargeName = this.bill.getServiceChargeName();
        serviceChargeAmount = this.bill.getServiceChargeAmount();
        tipsAmount = this.bill.getTip();
        dealValueAmount = this.bill.getDealValue();
        rewardsAmount = this.bill.getReward();
        totalAmount = this.bill.getNetTotal();
        refundAmount = this.bill.getRefundAmount();
        refundTaxAmount = this.bill.getRefundTax();
    }

    private void init() {
        View view = View.inflate(getContext(), R.layout.dialog_bill_details, null);
        setContentView(view);
        bindHeader(view);
        bindList(view);
        bindBottom(view);
        // Order matters here: bindBottom assigns the price views that updatePrices writes, and
        // bindHeader sets rejected before loadItems produces rows.
        updatePrices();
        loadItems();
        applyLayout(9, 9);
        // Touches outside the dialog do not close it; the header's cancel button calls dismiss.
        setCanceledOnTouchOutside(false);
    }

    private void bindHeader(View view) {
        View header = view.findViewById(R.id.layout_bill_details_top);
        TextView merchantNameText = (TextView) header.findViewById(R.id.text_merchant_name);
        TextView billTimeText = (TextView) header.findViewById(R.id.text_bill_time);
        TextView billNoText = (TextView) header.findViewById(R.id.text_bill_no);
        TextView pickupTimeText = (TextView) header.findViewById(R.id.text_bill_pick_up_time);
        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        merchantNameText.setText(bill.getName());
        billTimeText.setText(bill.getCreatedTimeText());
        // Header text priority: a pickup time wins, then a reject reason, otherwise the line is
        // hidden; with no order, the view and rejected are left as they are.
        if (bill.getOrder() != null) {
            String pickupTimeString = bill.getOrder().getPickUpTimeString();
            if (!TextUtils.isEmpty(pickupTimeString)) {
                pickupTimeText.setText(String.format(Locale.getDefault(), "PICK UP %1$s", pickupTimeString));
                pickupTimeText.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(bill.getOrder().getRejectReason())) {
                rejected = true;
                pickupTimeText.setText(String.format(Locale.getDefault(), AppUtils.getStringById(R.string.dialog_reject_order_reason), bill.getOrder().getRejectReason()));
                pickupTimeText.setVisibility(View.VISIBLE);
            } else {
                rejected = false;
                pickupTimeText.setVisibility(View.GONE);
            }
        }
        String orderNoFormat = AppUtils.getStringById(R.string.dialog_order_no_format);
        // The order number is formatted with Locale.US rather than the device locale.
        billNoText.setText(String.format(Locale.US, orderNoFormat, bill.getOrderLabel()));
    }

    private void bindList(View view) {
        ListView billList = (ListView) view.findViewById(R.id.bill_details_list);
        listAdapter = new DisplayAdapter();
        billList.setAdapter(listAdapter);
    }

    private void bindBottom(View view) {
        View bottom = view.findViewById(R.id.layout_bill_details_bottom);
        bindDealValueRow(bottom.findViewById(R.id.layout_deal_value));
        bindRewardsRow(bottom.findViewById(R.id.layout_loyalty));
        bindTipsRow(bottom.findViewById(R.id.layout_tips));
        bindTaxRow(bottom.findViewById(R.id.layout_tax));
        bindServiceChargeRow(bottom.findViewById(R.id.layout_service_charge));
        bindRefundAmountRow(bottom.findViewById(R.id.layout_refund_amount));
        bindRefundTaxRow(bottom.findViewById(R.id.layout_refund_tax));
        bindTotalRow(bottom.findViewById(R.id.layout_total));
    }

    private void bindTaxRow(View view) {
        TextView title = (TextView) view.findViewById(R.id.text_name);
        title.setText(R.string.dialog_tax);
        taxPriceView = (TextView) view.findViewById(R.id.text_price);
        // Tax shows only when the amount is above zero; zero or a negative value hides both the
        // name and the price.
        taxPriceView.setVisibility(taxAmount > 0 ? View.VISIBLE : View.GONE);
        title.setVisibility(taxAmount > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindServiceChargeRow(View view) {
        TextView title = (TextView) view.findViewById(R.id.text_name);
        // The title is the bill's own service charge name rather than a fixed string.
        title.setText(serviceChargeName);
        serviceChargePriceView = (TextView) view.findViewById(R.id.text_price);
        serviceChargePriceView.setVisibility(serviceChargeAmount > 0 ? View.VISIBLE : View.GONE);
        title.setVisibility(serviceChargeAmount > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindTipsRow(View view) {
        TextView title = (TextView) view.findViewById(R.id.text_name);
        title.setText(R.string.dialog_tips);
        tipsPriceView = (TextView) view.findViewById(R.id.text_price);
    }

    private void bindDealValueRow(View view) {
        TextView title = (TextView) view.findViewById(R.id.text_name);
        title.setText(bill.getDealName());
        dealValuePriceView = (TextView) view.findViewById(R.id.text_price);
        // Deal and rewards hide the whole row, while the tax, service charge and refund rows hide
        // only their name and price views.
        view.setVisibility(bill.hasDeal() ? View.VISIBLE : View.GONE);
    }

    private void bindRewardsRow(View view) {
        TextView title = (TextView) view.findViewById(R.id.text_name);
        title.setText(getContext().getResources().getString(R.string.text_rewards));
        rewardsPriceView = (TextView) view.findViewById(R.id.text_price);
        view.setVisibility(bill.getReward() > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindRefundAmountRow(View view) {
        TextView title = (TextView) view.findViewById(R.id.text_name);
        title.setText(R.string.dialog_refund_by_amount);
        title.setTextColor(getContext().getResources().getColor(R.color.GC18));
        refundAmountPriceView = (TextView) view.findViewById(R.id.text_price);
        refundAmountPriceView.setTextColor(getContext().getResources().getColor(R.color.GC18));
        boolean isShow = bill.getRefundAmount() > 0;
        title.setVisibility(isShow ? View.VISIBLE : View.GONE);
        refundAmountPriceView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void bindRefundTaxRow(View view) {
        TextView title = (TextView) view.findViewById(R.id.text_name);
        title.setText(R.string.dialog_refund_tax);
        title.setTextColor(getContext().getResources().getColor(R.color.GC18));
        refundTaxPriceView = (TextView) view.findViewById(R.id.text_price);
        refundTaxPriceView.setTextColor(getContext().getResources().getColor(R.color.GC18));
        // Refund tax shows only when both the refund amount and the refund tax are positive; a
        // refund of 5 with tax 0 shows the refund row but not this one.
        boolean isShow = bill.getRefundAmount() > 0 && bill.getRefundTax() > 0;
        title.setVisibility(isShow ? View.VISIBLE : View.GONE);
        refundTaxPriceView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void bindTotalRow(View view) {
        TextView title = (TextView) view.findViewById(R.id.text_name);
        title.setText(R.string.text_total);
        totalPriceView = (TextView) view.findViewById(R.id.text_price);
    }

    /**
     * Needs bindBottom to have run, as every price view is assigned there; deal and rewards get a
     * leading minus to mark them as deductions.
     */
    private void updatePrices() {
        String taxText = currencySymbol + AppUtils.formatPrice(taxAmount);
        taxPriceView.setText(taxText);
        String serviceChargeText = currencySymbol + AppUtils.formatPrice(serviceChargeAmount);
        serviceChargePriceView.setText(serviceChargeText);
        String tipsText = currencySymbol + AppUtils.formatPrice(tipsAmount);
        tipsPriceView.setText(tipsText);
        String refundText = currencySymbol + AppUtils.formatPrice(refundAmount);
        refundAmountPriceView.setText(refundText);
        String refundTaxText = currencySymbol + AppUtils.formatPrice(refundTaxAmount);
        refundTaxPriceView.setText(refundTaxText);
        String totalText = currencySymbol + AppUtils.formatPrice(totalAmount);
        totalPriceView.setText(totalText);

        String dealValueText = "- " + currencySymbol + AppUtils.formatPrice(dealValueAmount);
        dealValuePriceView.setText(dealValueText);
        String rewardsText = "- " + currencySymbol + AppUtils.formatPrice(rewardsAmount);
        rewardsPriceView.setText(rewardsText);
    }

    private void loadItems() {
        // Grouping runs off the main thread, and the result comes back through UpdateItemsTask.
        App.getExecutor().execute(new LoadItemsTask());
    }

    /**
     * Data that is not an order item yields an empty category; an order item with no category name
     * goes under the others string.
     */
    private String getCategoryName(UFOData order) {
        String category = "";
        if(order instanceof UFOOrderItem) {
            UFOOrderItem orderItem = (UFOOrderItem) order;
            category = orderItem.categoryName();
            if(TextUtils.isEmpty(category)) {
                category = AppUtils.getStringById(R.string.item_title_others);
            }
        }
        return category;
    }

    private void addToCategory(Map<String, ArrayList<UFOData>> map, String category, UFOData orderItem) {
        ArrayList<UFOData> items = map.get(category);
        if(items == null) {
            items = new ArrayList<>();
            map.put(category, items);
        }
        // contains compares with equals, so an item equal to one already in the category is not
        // added again.
        if(!items.contains(orderItem)) {
            items.add(orderItem);
        }
    }

    private void addModifierView(LinearLayout parent, String modifier) {
        // Skips when the row has no modifier layout or the name is empty; such a modifier adds no
        // view, but its price is still counted by the caller.
        if(parent == null || TextUtils.isEmpty(modifier)) {
            return;
        }

        TextView modifierView = new TextView(getContext());
        modifierView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        modifierView.setTextColor(AppUtils.getColorById(R.color.GC08));
        // The size is applied as raw pixels because the dimension is already converted to pixels.
        modifierView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.getDimensionPixels(R.dimen.my_bills_details_modifier_text));
        modifierView.setEllipsize(TextUtils.TruncateAt.END);
        modifierView.setMaxLines(2);
        modifierView.setText(modifier);

        parent.addView(modifierView);
    }

    private class LoadItemsTask implements Runnable {

        @Override
        public void run() {
            ArrayList<DisplayItem> items = new ArrayList<>();
            Map<String, ArrayList<UFOData>> itemsMap = new HashMap<>();
            if(bill != null && bill.getItemList() != null) {
                // Sorts a copy so the bill's own list keeps its order.
                ArrayList<UFOData> orderItems = new ArrayList<>(bill.getItemList());
                Collections.sort(orderItems, itemComparator);
                if(!orderItems.isEmpty()) {
                    for(UFOData item : orderItems) {
                        String category = getCategoryName(item);
                        addToCategory(itemsMap, category, item);
                    }
                }
            }
            // Categories come out in HashMap iteration order, which is unspecified; items inside a
            // category keep the sorted order.
            for(String category : itemsMap.keySet()) {
                ArrayList<UFOData> orderItems = itemsMap.get(category);
                for(int i = 0; i < orderItems.size(); i++) {
                    UFOData data = orderItems.get(i);
                    // Only order items become rows; other data in a category is skipped.
                    if(data instanceof UFOOrderItem) {
                        UFOOrderItem orderItem = (UFOOrderItem) data;
                        // a separator marks the start of a new check
                        if(checkIndex != -1 && orderItem.getCheckIndex() != checkIndex) {
                            items.add(new SeparatorItem());
                        }
                        // With check indexes 1, 1, 2 the rows are line, line, separator, line; the
                        // comparison also spans the boundary between two categories.
                        checkIndex = orderItem.getCheckIndex();
                        items.add(new LineItem(orderItem));
                    }
                }
            }
            // Rows are handed over as one finished list, so the adapter never sees a half-built
            // one.
            App.postToMainThread(new UpdateItemsTask(items));
        }
    }

    /**
     * Runs on the main thread, where the adapter also reads displayItems, so the swap and refresh
     * cannot interleave with drawing.
     */
    private class UpdateItemsTask implements Runnable {
        ArrayList<DisplayItem> items;

        private UpdateItemsTask(ArrayList<DisplayItem> itemArray) {
            items = itemArray;
        }

        @Override
        public void run() {
            displayItems = items;
            if(listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
