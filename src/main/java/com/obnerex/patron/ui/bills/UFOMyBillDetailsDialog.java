/*
 * Shows the details of one past bill in a dialog: a header with merchant, time, order number and
 * pick-up time or reject reason, a list of ordered items, and a footer of amounts. The constructor
 * copies the amounts from the HistoryItem into fields in loadBill, and initView then binds the
 * header, list and footer views and writes the formatted amounts into them. Item rows are built by
 * LoadItemsTask on the executor from App.e(), which sorts the bill's items and puts separators
 * between checks. It hands the result to UpdateItemsTask, which swaps in displayItems and
 * refreshes ItemAdapter; the adapter reuses row views through holder objects kept as view tags.
 */
package com.obnerex.patron.ui.bills;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.UFOOrder;
import com.obnerex.patron.data.UFOOrderItem;
import com.obnerex.patron.data.HistoryItem;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.comparators.UpdatedTimeComparator;
import com.obnerex.patron.ui.dialog.PatronDialog;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOMyBillDetailsDialog extends PatronDialog {
    private HistoryItem bill;
    private ItemAdapter adapter;
    private TextView taxPriceView;
    private TextView serviceChargePriceView;
    private TextView tipsPriceView;
    private TextView refundPriceView;
    private TextView refundTaxPriceView;
    private TextView totalPriceView;
    private TextView dealValuePriceView;
    private TextView loyaltyPriceView;
    private TextView remainingPriceView;
    private View remainingLayout;
    /**
     * The amount fields start at zero and are filled once by loadBill; updateAmounts formats them
     * with currencySymbol in front.
     */
    private double taxAmount = 0.0d;
    private double serviceChargeAmount = 0.0d;
    private double tipsAmount = 0.0d;
    private double refundAmount = 0.0d;
    private double refundTaxAmount = 0.0d;
    private double dealDiscount = 0.0d;
    private double loyaltyAmount = 0.0d;
    private double remainingAmount = 0.0d;
    private double totalAmount = 0.0d;
    private String currencySymbol = "";
    private String serviceChargeName = "";
    /**
     * Sentinel -1 means no check has been seen yet; LoadItemsTask sets it from the first order
     * item and updates it whenever the check index changes, so it carries over between runs of the
     * task.
     */
    private int lastCheckIndex = -1;
    /**
     * Set by bindHeader when the order has a reject reason and no pick-up time; while it is true
     * the adapter leaves out the per-item reason, because the reason already shows in the header.
     */
    private boolean hasRejectReason = false;
    private UpdatedTimeComparator itemComparator = new UpdatedTimeComparator();

    /**
     * Base row model for the list; its DisplayType picks both the row layout and the adapter's
     * view type.
     */
    private class DisplayItem {
        private DisplayType displayType;

        private DisplayItem(DisplayType displayType) {
            this.displayType = displayType;
        }

        public DisplayType getDisplayType() {
            return this.displayType;
        }
    }

    /**
     * Row model for a category heading. LoadItemsTask never creates one and categoryName is never
     * assigned here, so such a row would show a null name.
     */
    private class CategoryItem extends DisplayItem {
        private String categoryName;

        public String getCategoryName() {
            return this.categoryName;
        }

        protected CategoryItem() {
            super(DisplayType.ECategory);
        }
    }

    /**
     * The codes serve as Android list view types. ECount's code, 3, doubles as the view type
     * count, so only the codes 0 to 2 of ECategory, ELineItem and ELine are row types.
     */
    private enum DisplayType {
        ECategory(0),
        ELineItem(1),
        ELine(2),
        ECount(3),
        ENone(255);
        
        private int code;

        public int getCode() {
            return this.code;
        }

        private DisplayType(int code) {
            this.code = code;
        }
    }

    /**
     * Row model that wraps one ordered item for the ELineItem layout.
     */
    private class LineItem extends DisplayItem {
        private UFOOrderItem item;

        private LineItem(UFOOrderItem item) {
            super(DisplayType.ELineItem);
            this.item = item;
        }

        public UFOOrderItem getOrderItem() {
            return this.item;
        }
    }

    /**
     * Row model with no data; it draws a divider between items of different checks.
     */
    private class SeparatorItem extends DisplayItem {
        public SeparatorItem() {
            super(DisplayType.ELine);
        }
    }

    /**
     * Adapts displayItems to the ListView. Because UpdateItemsTask replaces displayItems as a
     * whole, each call reads the list that is current at that moment.
     */
    private class ItemAdapter extends BaseAdapter {
        private ItemAdapter() {
        }

        public int getItemViewType(int position) {
            // Out-of-range positions fall back to BaseAdapter's default view type instead of
            // throwing.
            if (position < 0 || position >= UFOMyBillDetailsDialog.this.displayItems.size()) {
                return super.getItemViewType(position);
            }
            return ((DisplayItem) UFOMyBillDetailsDialog.this.displayItems.get(position)).getDisplayType().getCode();
        }

        public int getViewTypeCount() {
            return DisplayType.ECount.getCode();
        }

        public int getCount() {
            return UFOMyBillDetailsDialog.this.displayItems.size();
        }

        /**
         * Every row reports id 0, so row ids cannot tell rows apart.
         */
        public long getItemId(int i) {
            return 0;
        }

        public Object getItem(int position) {
            if (position < 0 || position >= UFOMyBillDetailsDialog.this.displayItems.size()) {
                return null;
            }
            return UFOMyBillDetailsDialog.this.displayItems.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is reused only for category and line-item rows; ELine rows always
            // inflate a fresh divider.
            View view = convertView;
            if (position >= 0 && position < UFOMyBillDetailsDialog.this.displayItems.size()) {
                DisplayItem displayItem = (DisplayItem) UFOMyBillDetailsDialog.this.displayItems.get(position);
                LineItemHolder lineItemHolder;
                switch (displayItem.getDisplayType()) {
                    case ECategory:
                        CategoryHolder categoryHolder;
                        // A holder keeps the looked-up child views in the view's tag, so a
                        // recycled row skips findViewById.
                        if (view == null) {
                            view = View.inflate(UFOMyBillDetailsDialog.this.getContext(), R.layout.my_bill_details_category_item, null);
                            categoryHolder = new CategoryHolder();
                            categoryHolder.categoryText = view.findViewById(R.id.text_category);
                            view.setTag(categoryHolder);
                        } else {
                            categoryHolder = (CategoryHolder) view.getTag();
                        }
                        if (displayItem instanceof CategoryItem) {
                            categoryHolder.categoryText.setText(((CategoryItem) displayItem).getCategoryName());
                            break;
                        }
                        break;
                    case ELineItem:
                        if (view == null) {
                            view = View.inflate(UFOMyBillDetailsDialog.this.getContext(), R.layout.my_bill_details_line_item, null);
                            lineItemHolder = new LineItemHolder();
                            lineItemHolder.categoryText = view.findViewById(R.id.text_category);
                            lineItemHolder.nameText = view.findViewById(R.id.text_name);
                            lineItemHolder.quantityText = view.findViewById(R.id.text_quantity);
                            lineItemHolder.priceText = view.findViewById(R.id.text_price);
                            lineItemHolder.modifiersLayout = view.findViewById(R.id.layout_modifiers);
                            lineItemHolder.refundedText = view.findViewById(R.id.text_refunded);
                            view.setTag(lineItemHolder);
                        } else {
                            lineItemHolder = (LineItemHolder) view.getTag();
                        }
                        if (displayItem instanceof LineItem) {
                            UFOOrderItem ufoOrderItem = ((LineItem) displayItem).getOrderItem();
                            if (ufoOrderItem != null) {
                                String categoryName = ufoOrderItem.getDisplayLabel();
                                // Items with no display label are grouped under the generic
                                // "others" text.
                                if (TextUtils.isEmpty(categoryName)) {
                                    lineItemHolder.categoryText.setText(R.string.text_others);
                                } else {
                                    lineItemHolder.categoryText.setText(categoryName);
                                }
                                String itemName = ufoOrderItem.getItemName();
                                String freeView = "";
                                // Any discount above zero marks the item as free in its name,
                                // whatever the size of the discount.
                                if (ufoOrderItem.getDiscount() > 0) {
                                    freeView = "(" + AppUtils.getStringById(R.string.text_free) + ")";
                                }
                                String reasonView = "";
                                // The item's own reason is added on a new line only when the
                                // header is not already showing an order-level reject reason.
                                if (!UFOMyBillDetailsDialog.this.hasRejectReason) {
                                    reasonView = ufoOrderItem.getReason();
                                    if (!TextUtils.isEmpty(reasonView)) {
                                        reasonView = "\n(reason " + reasonView + ")";
                                    }
                                }
                                lineItemHolder.nameText.setText(itemName + freeView + reasonView);
                                // Printed states 0 and 1 use colour GC12; any other printed value
                                // uses GC20.
                                lineItemHolder.nameText.setTextColor(AppUtils.getColorById(ufoOrderItem.getPrinted() != 0 && ufoOrderItem.getPrinted() != 1 ? R.color.GC20 : R.color.GC12));
                                lineItemHolder.quantityText.setText("" + ufoOrderItem.getQuantity());
                                // 0 and 8 are View.VISIBLE and View.GONE, so the refunded label
                                // shows only for refund items.
                                lineItemHolder.refundedText.setVisibility(ufoOrderItem.isRefund() ? 0 : 8);
                                if (lineItemHolder.modifiersLayout != null) {
                                    // A recycled row still holds the modifier views of the item it
                                    // last showed, so they are cleared before this item's
                                    // modifiers are added.
                                    lineItemHolder.modifiersLayout.removeAllViews();
                                }
                                try {
                                    long totalModPrice = 0;
                                    JSONArray modArray = ufoOrderItem.getModifications();
                                    if (modArray != null && modArray.length() > 0) {
                                        // Each modification adds its price to the running total
                                        // and its name as a text line under the item.
                                        for (int modIndex = 0; modIndex < modArray.length(); modIndex++) {
                                            JSONObject modObject = modArray.getJSONObject(modIndex);
                                            totalModPrice += ufoOrderItem.modifiersPrice(modObject);
                                            UFOMyBillDetailsDialog.this.addModifier(lineItemHolder.modifiersLayout, ufoOrderItem.modifiersName(modObject));
                                        }
                                    }
                                    // Price is modifier total plus item price minus discount; for
                                    // example item price 500 with modifiers 100 and 50 and
                                    // discount 0 gives 650, passed to formatPrice as 650.0.
                                    lineItemHolder.priceText.setText(ufoOrderItem.symbol() + AppUtils.formatPrice((double) ((totalModPrice + ufoOrderItem.getItemPrice()) - ufoOrderItem.getDiscount())));
                                    break;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                        break;
                    case ELine:
                        view = View.inflate(UFOMyBillDetailsDialog.this.getContext(), R.layout.my_bill_detail_line, null);
                        break;
                    default:
                        break;
                }
            }
            return view;
        }
    }

    /**
     * Builds the row list from the bill's items and runs on the executor returned by App.e().
     */
    private class LoadItemsTask implements Runnable {
        private LoadItemsTask() {
        }

        public void run() {
            ArrayList<DisplayItem> newItems = new ArrayList();
            new HashMap<>();
            if (!(UFOMyBillDetailsDialog.this.bill == null || UFOMyBillDetailsDialog.this.bill.getItemList() == null)) {
                // Sorts a copy, so the bill's own item list keeps its order.
                ArrayList<UFOData> itemList = new ArrayList(UFOMyBillDetailsDialog.this.bill.getItemList());
                Collections.sort(itemList, UFOMyBillDetailsDialog.this.itemComparator);
                for (int itemIndex = 0; itemIndex < itemList.size(); itemIndex++) {
                    UFOData ufoData = itemList.get(itemIndex);
                    // Only UFOOrderItem entries become rows; other UFOData entries are skipped.
                    if (ufoData instanceof UFOOrderItem) {
                        UFOOrderItem ufoOrderItem = (UFOOrderItem) ufoData;
                        if (UFOMyBillDetailsDialog.this.lastCheckIndex == -1) {
                            UFOMyBillDetailsDialog.this.lastCheckIndex = ufoOrderItem.getCheckIndex();
                        }
                        // A separator line goes between items of different checks
                        if (ufoOrderItem.getCheckIndex() != UFOMyBillDetailsDialog.this.lastCheckIndex) {
                            // For check indexes 1, 1, 2 the rows come out as item, item,
                            // separator, item.
                            newItems.add(new SeparatorItem());
                            UFOMyBillDetailsDialog.this.lastCheckIndex = ufoOrderItem.getCheckIndex();
                        }
                        newItems.add(new LineItem(ufoOrderItem));
                    }
                }
            }
            // The finished list goes to App.a inside UpdateItemsTask rather than being written
            // into displayItems from this task.
            App.a(new UpdateItemsTask(newItems));
        }
    }

    /**
     * Installs a list built by LoadItemsTask and tells the adapter to redraw.
     */
    private class UpdateItemsTask implements Runnable {
        ArrayList<DisplayItem> items;

        public void run() {
            // The list reference is replaced, not changed in place, so the adapter never sees a
            // list that is half built.
            UFOMyBillDetailsDialog.this.displayItems = this.items;
            // Skipped when no adapter exists; bindItemList creates it during construction.
            if (UFOMyBillDetailsDialog.this.adapter != null) {
                UFOMyBillDetailsDialog.this.adapter.notifyDataSetChanged();
            }
        }

        private UpdateItemsTask(ArrayList<DisplayItem> items) {
            this.items = items;
        }
    }

    private static class CategoryHolder {
        TextView categoryText;

        private CategoryHolder() {
        }
    }

    private static class LineItemHolder {
        TextView categoryText;
        TextView nameText;
        LinearLayout modifiersLayout;
        TextView priceText;
        TextView quantityText;
        TextView refundedText;

        private LineItemHolder() {
        }
    }

    private ArrayList<DisplayItem> displayItems = new ArrayList();

    /**
     * loadBill must run before initView, because the binding methods read the amount fields and
     * the bill.
     */
    public UFOMyBillDetailsDialog(Activity context, int themeResId, HistoryItem bill) {
        super(context, themeResId);
        loadBill(bill);
        initView();
    }

    /**
     * Copies the bill's figures into fields and derives the total and remaining amounts; bill must
     * be non-null, since symbol() is called on it at once.
     */
    private void loadBill(HistoryItem bill) {
        this.bill = bill;
        this.currencySymbol = this.bill.symbol();
        this.taxAmount = this.bill.getTaxTotal();
        this.serviceChargeName = this.bill.getServiceChargeName();
        this.serviceChargeAmount = this.bill.getServiceChargeAmount();
        this.tipsAmount = this.bill.getTip();
        this.dealDiscount = this.bill.getDealValue();
        this.loyaltyAmount = this.bill.getReward();
        // Example: price 20, tax 2, tips 3 and service charge 1 give 26; minus deal 4 and loyalty
        // 1 this becomes 21.
        this.totalAmount = ((this.bill.getPrice() + this.taxAmount) + this.tipsAmount) + this.serviceChargeAmount;
        this.totalAmount -= this.dealDiscount;
        this.totalAmount -= this.loyaltyAmount;
        this.refundAmount = (double) this.bill.getRefundAmount();
        this.refundTaxAmount = (double) this.bill.getRefundTax();
        // The refund is taken off only if it does not exceed the total: with total 21, a refund of
        // 5 gives 16, while a refund of 30 leaves 21.
        if (this.totalAmount >= this.refundAmount) {
            this.totalAmount -= this.refundAmount;
        }
        if (this.bill != null) {
            UFOOrder ufoOrder = this.bill.getOrder();
            // A remaining amount is worked out only for frozen orders; otherwise it stays 0 and
            // bindRemaining hides its row.
            if (ufoOrder != null && ufoOrder.isFrozen()) {
                this.remainingAmount = this.totalAmount - ((double) ufoOrder.getPaidAmount());
                // Overpayment is floored at zero: total 16 with 10 paid leaves 6, but 20 paid
                // leaves 0.
                if (this.remainingAmount < 0.0d) {
                    this.remainingAmount = 0.0d;
                }
            }
        }
    }

    /**
     * Order matters: bindHeader sets hasRejectReason before any item row is drawn, and bindFooter
     * must assign every price view before updateAmounts writes into them. loadItems comes after
     * bindItemList has created the adapter.
     */
    private void initView() {
        View rootView = View.inflate(getContext(), R.layout.dialog_bill_details, null);
        setContentView(rootView);
        bindHeader(rootView);
        bindItemList(rootView);
        bindFooter(rootView);
        updateAmounts();
        loadItems();
        applyLayout(9, 9, new int[0]);
        setCanceledOnTouchOutside(false);
    }

    private void bindHeader(View rootView) {
        View view = rootView.findViewById(R.id.layout_bill_details_top);
        TextView merchantNameText = view.findViewById(R.id.text_merchant_name);
        TextView createdTimeText = view.findViewById(R.id.text_bill_time);
        TextView orderNoText = view.findViewById(R.id.text_bill_no);
        TextView pickUpTimeText = view.findViewById(R.id.text_bill_pick_up_time);
        ((ImageButton) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                UFOMyBillDetailsDialog.this.dismiss();
            }
        });
        merchantNameText.setText(this.bill.getName());
        createdTimeText.setText(this.bill.getCreatedTimeText());
        // With no order, the pick-up text view keeps its layout default and hasRejectReason stays
        // false.
        if (this.bill.getOrder() != null) {
            String pickUpTime = this.bill.getOrder().getPickUpTimeString();
            if (!TextUtils.isEmpty(pickUpTime)) {
                // A pick-up time takes priority, and the reject reason is then not checked at all.
                pickUpTimeText.setText(String.format(Locale.getDefault(), "PICK UP %1$s", new Object[]{pickUpTime}));
                pickUpTimeText.setVisibility(View.VISIBLE);
            } else if (TextUtils.isEmpty(this.bill.getOrder().getRejectReason())) {
                this.hasRejectReason = false;
                pickUpTimeText.setVisibility(View.GONE);
            } else {
                this.hasRejectReason = true;
                // The reject reason reuses the pick-up text view, formatted through a string
                // resource.
                pickUpTimeText.setText(String.format(Locale.getDefault(), AppUtils.getStringById(R.string.dialog_reject_order_reason), new Object[]{this.bill.getOrder().getRejectReason()}));
                pickUpTimeText.setVisibility(View.VISIBLE);
            }
        }
        // Locale.US fixes the number formatting of the order label whatever the device locale.
        orderNoText.setText(String.format(Locale.US, AppUtils.getStringById(R.string.dialog_order_no_format), new Object[]{this.bill.getOrderLabel()}));
    }

    private void bindItemList(View rootView) {
        ((ListView) rootView.findViewById(R.id.bill_details_list)).setAdapter(this.adapter = new ItemAdapter());
    }

    /**
     * Each footer row is a layout with text_name and text_price children; the bind methods set
     * labels and visibility and keep the price views for updateAmounts.
     */
    private void bindFooter(View rootView) {
        View view = rootView.findViewById(R.id.layout_bill_details_bottom);
        bindDealValue(view.findViewById(R.id.layout_deal_value));
        bindLoyalty(view.findViewById(R.id.layout_loyalty));
        bindTips(view.findViewById(R.id.layout_tips));
        bindTax(view.findViewById(R.id.layout_tax));
        bindServiceCharge(view.findViewById(R.id.layout_service_charge));
        bindRemaining(view.findViewById(R.id.layout_remaining_amount));
        bindRefund(view.findViewById(R.id.layout_refund_amount));
        bindRefundTax(view.findViewById(R.id.layout_refund_tax));
        bindTotal(view.findViewById(R.id.layout_total));
    }

    private void bindTax(View view) {
        TextView nameText = view.findViewById(R.id.text_name);
        nameText.setText(R.string.dialog_tax);
        this.taxPriceView = (TextView) view.findViewById(R.id.text_price);
        // Tax label and price show only when the tax is above zero.
        this.taxPriceView.setVisibility(this.taxAmount > 0.0d ? View.VISIBLE : View.GONE);
        nameText.setVisibility(this.taxAmount > 0.0d ? View.VISIBLE : View.GONE);
    }

    private void bindServiceCharge(View view) {
        TextView nameText = view.findViewById(R.id.text_name);
        nameText.setText(this.serviceChargeName);
        this.serviceChargePriceView = (TextView) view.findViewById(R.id.text_price);
        // Service charge label and price show only when the charge is above zero.
        this.serviceChargePriceView.setVisibility(this.serviceChargeAmount > 0.0d ? View.VISIBLE : View.GONE);
        nameText.setVisibility(this.serviceChargeAmount > 0.0d ? View.VISIBLE : View.GONE);
    }

    private void bindRemaining(View view) {
        // View.findViewById returns the view itself when its own id matches, so remainingLayout is
        // the row passed in.
        this.remainingLayout = view.findViewById(R.id.layout_remaining_amount);
        TextView nameText = this.remainingLayout.findViewById(R.id.text_name);
        nameText.setText(R.string.dialog_amount_remaining);
        this.remainingPriceView = this.remainingLayout.findViewById(R.id.text_price);
        this.remainingPriceView.setTextColor(AppUtils.getColorById(R.color.GC18));
        nameText.setTextColor(AppUtils.getColorById(R.color.GC18));
        // Shown only when loadBill found a positive remaining amount on a frozen order.
        this.remainingLayout.setVisibility(this.remainingAmount > 0.0d ? View.VISIBLE : View.GONE);
    }

    /**
     * Tips sets no visibility here, so the row keeps the layout's default even when tips are zero.
     */
    private void bindTips(View view) {
        ((TextView) view.findViewById(R.id.text_name)).setText(R.string.dialog_tips);
        this.tipsPriceView = (TextView) view.findViewById(R.id.text_price);
    }

    private void bindDealValue(View view) {
        ((TextView) view.findViewById(R.id.text_name)).setText(this.bill.getDealName());
        this.dealValuePriceView = (TextView) view.findViewById(R.id.text_price);
        // The row's visibility follows hasDeal(), not the size of the deal value.
        view.setVisibility(this.bill.hasDeal() ? View.VISIBLE : View.GONE);
    }

    private void bindLoyalty(View view) {
        ((TextView) view.findViewById(R.id.text_name)).setText(getContext().getResources().getString(R.string.text_rewards));
        this.loyaltyPriceView = (TextView) view.findViewById(R.id.text_price);
        // The row's visibility follows hasReward(), not the size of the reward amount.
        view.setVisibility(this.bill.hasReward() ? View.VISIBLE : View.GONE);
    }

    private void bindRefund(View view) {
        TextView nameText = view.findViewById(R.id.text_name);
        nameText.setText(R.string.dialog_refund);
        nameText.setTextColor(getContext().getResources().getColor(R.color.GC18));
        this.refundPriceView = (TextView) view.findViewById(R.id.text_price);
        this.refundPriceView.setTextColor(getContext().getResources().getColor(R.color.GC18));
        // When the bill has refund items, refunds are shown per item by the refunded label, so
        // this summary row is hidden.
        if (this.bill.hasRefundItems()) {
            nameText.setVisibility(View.GONE);
            this.refundPriceView.setVisibility(View.GONE);
            return;
        }
        nameText.setVisibility(this.bill.getRefundAmount() > 0 ? View.VISIBLE : View.GONE);
        this.refundPriceView.setVisibility(this.bill.getRefundAmount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindRefundTax(View view) {
        TextView nameText = view.findViewById(R.id.text_name);
        nameText.setText(R.string.dialog_refund_tax);
        nameText.setTextColor(getContext().getResources().getColor(R.color.GC18));
        this.refundTaxPriceView = (TextView) view.findViewById(R.id.text_price);
        this.refundTaxPriceView.setTextColor(getContext().getResources().getColor(R.color.GC18));
        // The refund tax row shows only with refund items and a positive refund tax, the reverse
        // of the refund row's condition on hasRefundItems.
        nameText.setVisibility((!this.bill.hasRefundItems() || this.bill.getRefundTax() <= 0) ? View.GONE : View.VISIBLE);
        this.refundTaxPriceView.setVisibility((!this.bill.hasRefundItems() || this.bill.getRefundTax() <= 0) ? View.GONE : View.VISIBLE);
    }

    private void bindTotal(View view) {
        ((TextView) view.findViewById(R.id.text_name)).setText(R.string.text_total);
        this.totalPriceView = (TextView) view.findViewById(R.id.text_price);
    }

    /**
     * Must run after bindFooter, since it writes into every price view that bindFooter assigned.
     */
    private void updateAmounts() {
        this.taxPriceView.setText(this.currencySymbol + AppUtils.formatPrice(this.taxAmount));
        this.serviceChargePriceView.setText(this.currencySymbol + AppUtils.formatPrice(this.serviceChargeAmount));
        this.tipsPriceView.setText(this.currencySymbol + AppUtils.formatPrice(this.tipsAmount));
        this.refundPriceView.setText(this.currencySymbol + AppUtils.formatPrice(this.refundAmount));
        this.refundTaxPriceView.setText(this.currencySymbol + AppUtils.formatPrice(this.refundTaxAmount));
        this.totalPriceView.setText(this.currencySymbol + AppUtils.formatPrice(this.totalAmount));
        // Deal and loyalty are shown as deductions with a leading "- ".
        this.dealValuePriceView.setText("- " + this.currencySymbol + AppUtils.formatPrice(this.dealDiscount));
        this.loyaltyPriceView.setText("- " + this.currencySymbol + AppUtils.formatPrice(this.loyaltyAmount));
        this.remainingPriceView.setText(this.currencySymbol + AppUtils.formatPrice(this.remainingAmount));
    }

    private void loadItems() {
        // Results reach the list later through UpdateItemsTask, so the list starts empty.
        App.e().execute(new LoadItemsTask());
    }

    private void addModifier(LinearLayout parent, String modifierName) {
        // Null parents and empty names are ignored, so a modification without a name adds to the
        // price but adds no line.
        if (parent != null && !TextUtils.isEmpty(modifierName)) {
            TextView modifierNameText = new TextView(getContext());
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the text.
            modifierNameText.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            modifierNameText.setTextColor(AppUtils.getColorById(R.color.GC08));
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel value from
            // getDimensionPixels.
            modifierNameText.setTextSize(0, AppUtils.getDimensionPixels(R.dimen.my_bills_details_modifier_text));
            modifierNameText.setEllipsize(TextUtils.TruncateAt.END);
            // Long modifier names are cut to two lines with an ellipsis at the end.
            modifierNameText.setMaxLines(2);
            modifierNameText.setText(modifierName);
            parent.addView(modifierNameText);
        }
    }
}
