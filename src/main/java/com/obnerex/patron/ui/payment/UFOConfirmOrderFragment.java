/*
 * Shows the basket of a pending booking and submits it as an order. Line items come from the
 * BookingManager singleton: refreshOrderItems turns them into DisplayEntry objects,
 * rebuildOrderList inflates one row per entry, and the update methods work out tip, service
 * charge, estimated tax and total into fields that submitOrderToServer later copies into the order
 * body. Tapping the submit view runs a chain of checks: opening hours, ID, pick-up time or table
 * number, unpaid bills, card, then Android Pay token. Several of these click the view again once
 * their dialog is answered. Server replies arrive in onRequestResult, and booking changes arrive
 * in handleBookingUpdate while resumeFragment has this fragment registered with BookingManager.
 */
package com.obnerex.patron.ui.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.broadcast.PaymentTokenListener;
import com.obnerex.patron.broadcast.UFOPaymentTokenReceiver;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.CardPaymentData;
import com.obnerex.patron.data.ClaimedDeal;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFODealType;
import com.obnerex.patron.data.UFOLineItem;
import com.obnerex.patron.data.UFOLineItemBatch;
import com.obnerex.patron.data.UFOMenu;
import com.obnerex.patron.data.UFOOrder;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.data.UFOPackageType;
import com.obnerex.patron.data.UFOServiceChargeType;
import com.obnerex.patron.data.UFOServiceType;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.DiscountMenu;
import com.obnerex.patron.data.HistoryItem;
import com.obnerex.patron.data.Loyalty;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.Script;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.util.BleUtils;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.UFOBookingListener;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.UFOBookingType;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.network.request.ErrorResponse;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.common.UFOAnimText;
import com.obnerex.patron.ui.common.UFOCreditNumberTextView;
import com.obnerex.patron.ui.dialog.UFOPickUpType;
import com.obnerex.patron.ui.dialog.TableDetectedDialog;
import com.obnerex.patron.ui.dialog.TimeToTakeDialog;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.ui.fragments.UFOBookingUpdateFragment;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.UFOHomeTabDisplayType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the booking updates it gets from its base class, it receives the Android Pay token
 * through PaymentTokenListener, and both the tables found nearby and the table the user picks
 * through TableDetectedDialog.TableListener.
 */
public class UFOConfirmOrderFragment extends UFOBookingUpdateFragment
    implements PaymentTokenListener, TableDetectedDialog.TableListener {
    /**
     * Created by showTableNoDialog when Bluetooth is on or has just been enabled, and released and
     * cleared in pauseFragment. onTablesFound shows it only while it is non-null, so after a pause
     * no detection result can open it.
     */
    private com.obnerex.patron.ui.dialog.TableDetectedDialog tableNoDialog = null;
    /**
     * Spinner animation and dialog shown while an order is being sent. showSubmitDialog replaces
     * both, and cancelSubmitDialog or finishSubmitDialog stops the animation and closes the
     * dialog.
     */
    private android.graphics.drawable.AnimationDrawable pendingAnimation = null;
    private android.app.AlertDialog submitDialog = null;
    private com.obnerex.patron.data.Merchant merchant = null;
    /**
     * Deal chosen by findApplicableDeal. When it is set and its minimum spend is met,
     * submitOrderToServer puts it into the body and updateDealRewardText or addDealMenuRow shows
     * it, depending on the deal type.
     */
    private com.obnerex.patron.data.ClaimedDeal currentDeal = null;
    private android.widget.LinearLayout orderListLayout = null;
    /**
     * The summary-row views are bound again by the add*Row methods on every rebuild, so the update
     * methods always write into the rows now on screen and not into discarded ones.
     */
    private android.widget.TextView taxText = null;
    private android.widget.TextView tipPriceText = null;
    private android.widget.TextView taxLabelText = null;
    private android.widget.TextView tipLabelText = null;
    private android.widget.TextView serviceChargePriceText = null;
    private android.widget.TextView serviceChargeLabelText = null;
    private android.widget.TextView totalPriceText = null;
    /**
     * Label in the bottom tips bar. It is bound only for orders that are neither table service nor
     * eat-in and stays null otherwise, which updateTipText allows for.
     */
    private android.widget.TextView tipsPriceText = null;
    private View creditCardView = null;
    /**
     * Divider of the menu row added most recently. Each addMenuItemRow overwrites it, so
     * updateTaxDividerVisibility only ever shows or hides the divider under the last menu row.
     */
    private View menuDividerView = null;


    private android.widget.TextView estimatedTaxText = null;
    private android.widget.TextView estimatedTaxLabelText = null;

    private android.widget.TextView yourNameText = null;
    private android.widget.EditText tableNoEdit = null;

    private android.widget.EditText noteEdit = null;
    private android.widget.TextView submitText = null;


    private com.obnerex.patron.ui.common.UFOAnimText submitAnimText = null;
    private android.widget.ImageView pendingImage = null;
    private android.widget.ImageView acceptedImage = null;
    /**
     * Host fragment name taken from the arguments. submitOrder passes it to
     * AppPreferences.getPackageType when deciding whether to ask for an Android Pay token.
     */
    private String hostFragment = null;

    @Override
    protected String getScreenName() {
        return UFOConfirmOrderFragment.class.getSimpleName();
    }

    private UFOServiceType serviceType = UFOServiceType.ENone;
    private UFOPackageType packageType = UFOPackageType.ENone;
    private UFOServiceChargeType serviceChargeType = UFOServiceChargeType.ENone;
    private String currencySymbol = "";
    /**
     * Tip in tenths of a percent. updateTipText shows it divided by 10 and charges subTotal times
     * it over 1000, so the default 100 reads 10.0% and adds 150 to a subTotal of 1500.
     */
    private int tipPercentage = 100;
    private String serviceChargeName = "";
    /**
     * Scaled service charge rate. updateServiceChargeText shows it with the point moved four
     * places left as a percent, and charges subTotal times its long value over 1000000. So 125000
     * reads 12.5% and adds 125 to a subTotal of 1000.
     */
    private java.math.BigDecimal serviceChargeRate = null;
    /**
     * Used by updateEstimatedTaxText as subTotal times its long value over 10000000. Only its
     * whole-number part counts, because BigDecimal.longValue drops any fraction.
     */
    private java.math.BigDecimal taxRate = null;


    /**
     * Amounts in the units passed to AppUtils.formatPrice. Each one is worked out again from
     * subTotal whenever the list or a rate changes, and sumTotalAmount adds all five into
     * totalAmount.
     */
    private long tipAmount = 0;
    private long serviceChargeAmount = 0;
    private long taxAmount = 0;
    private long estimatedTaxAmount = 0;
    private long subTotal = 0;
    private long totalAmount = 0;
    private long extraAmount = 0;

    /**
     * Last text built from the account's allergies. updateNotesText compares against it so that
     * the note field is rewritten only when that generated text changes, which keeps the user's
     * own edits otherwise.
     */
    private String dietaryNotes = "";

    /**
     * Set once an order has been confirmed. resumeFragment leaves the screen when it is true, and
     * any failed reply sets it back to false.
     */
    private boolean orderSent = false;
    private String tableId = "";
    private String submitButtonText = "";
    private com.obnerex.patron.ui.dialog.UFOPickUpType pickUpType = com.obnerex.patron.ui.dialog.UFOPickUpType.NONE;
    /**
     * Category name passed to trackEvent for clear, tip and order actions. loadBookingState
     * switches it to the takeaway name when the package type is ETakeaway.
     */
    private String menuName = "Dine in Menu";
    /**
     * Worked out once at the end of setupCheckout. showIdCheckDialog clears it after the user
     * confirms, so the next automatic click passes the ID step.
     */
    private boolean idCheckRequired = false;
    /**
     * Result of the pick-up or table check in the submit click. For the ETakeawayEatIn package
     * type that branch skips both checks, so the value from the previous click stays in force.
     */
    private boolean canSubmit = true;
    private boolean eatIn = false;
    /**
     * Set when the user agrees to order without deals. From then on findApplicableDeal returns
     * null, including on later EGetDeal refreshes.
     */
    private boolean dealsInvalid = false;

    /**
     * When true, a successful non-eat-in reply is treated as not sent: the submit dialog closes as
     * failed, orderSent stays false and refreshAfterPartialPrint rebuilds the list with a notice.
     */
    private boolean partialPrint = false;

    /**
     * The host fragment name goes into the arguments under EXTRA_HOSTFRAGMENT, so it survives
     * fragment re-creation. loadBookingState reads it back into hostFragment.
     */
    public static UFOConfirmOrderFragment newInstance(String fragment) {
        UFOConfirmOrderFragment fragment1 = new UFOConfirmOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_HOSTFRAGMENT", fragment);
        fragment1.setArguments(bundle);

        return fragment1;
    }

    /**
     * Copies booking state into fields before any view is inflated, because eatIn, packageType and
     * serviceType decide which fields and bars the binding methods show. Merchant rates and
     * service settings are read only when the booking item is a Merchant. With no booking item at
     * all, every field keeps its default: a null merchant, no deal, and the dine-in menu name.
     */
    private void loadBookingState() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            hostFragment = bundle.getString("EXTRA_HOSTFRAGMENT");
        }

        if (BookingManager.getInstance().getBookingItem() != null) {
            if (BookingManager.getInstance().getBookingItem() instanceof Merchant) {
                merchant = (Merchant)BookingManager.getInstance().getBookingItem();
                // The stored tip is cast to int, which drops any fraction. pauseFragment posts the
                // slider value back to the booking manager, so a chosen tip comes back on the next
                // visit.
                tipPercentage = (int) BookingManager.getInstance().getTipPercentage();
                serviceChargeType = merchant.getServiceChargeType();
                serviceChargeName = merchant.getServiceChargeLabel();
                serviceChargeRate = merchant.getServiceChargePercentage();
                serviceType = merchant.getServiceType();
                taxRate = merchant.getEstimatedTaxRate();
            }

            packageType = BookingManager.getInstance().getPackageType();
            if (packageType == UFOPackageType.ETakeaway) {
                menuName = "Takeaway Menu";
            }
            // eatIn is only true for EEatIn, so ETakeaway and ETakeawayEatIn both take the
            // non-eat-in branches for table entry and submission.
            eatIn = (packageType == UFOPackageType.EEatIn);
            if (merchant != null)
                currentDeal = findApplicableDeal();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding order matters. rebuildOrderList works out the subTotal that bindDealReward
        // needs, and setupCheckout binds totalPriceText last, so the updateTotal inside
        // rebuildOrderList does nothing until setupCheckout calls it again.
        loadBookingState();

        View view = inflater.inflate(R.layout.fragment_confirm_order, container, false);
        bindDisplayZone(view);
        bindButtons(view);
        orderListLayout = (LinearLayout)view.findViewById(R.id.layout_orders);
        rebuildOrderList();
        bindDealReward(view);
        bindCustomerFields(view);
        setupCheckout(view);

        return view;
    }

    /**
     * Tapping the background hides the keyboard for both the table field and the note field,
     * whichever has focus.
     */
    private void bindDisplayZone(View root) {
        View zone = root.findViewById(R.id.layout_display_zone);
        zone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideSoftInput(getActivity(), tableNoEdit);
                AppUtils.hideSoftInput(getActivity(), noteEdit);
            }
        });
    }

    private void bindButtons(View root) {
        ImageButton btn = (ImageButton) root.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no host the back tap does nothing.
                if (host != null) {
                    host.canGoBack();
                }
            }
        });
        TextView text = (TextView) root.findViewById(R.id.text_cancel);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(menuName, "Clear order");
                confirmClearOrder();
            }
        });
    }

    /**
     * Clearing happens later: the progress dialog stays until handleBookingUpdate receives
     * EResetLineItems, which dismisses it, resets deal discounts and leaves the screen.
     */
    private void confirmClearOrder() {
        showConfirmDialog(R.string.alert_title_cancel_order, R.string.alert_message_all_items_will_be_cleared, new UFOBaseFragment.ActionCallback() {
            @Override
            public void onConfirm() {
                showProgressResource(R.string.progress_clearing);
                BookingManager.getInstance().postEvent(UFOBookingType.EResetLineItems, null);
            }
        });
    }

    /**
     * One entry per line item, followed by the four summary entries in the order rebuildOrderList
     * lays out rows. sumLineItems and sumTax add over this list, and the summary entries add zero.
     */
    private ArrayList<DisplayEntry> displayEntries = new ArrayList<>();

    /**
     * Rebuilds displayEntries from the booking manager's line items and records whether any is a
     * free deal item. With no line items the list stays empty, subTotal is zero and no summary
     * rows are built. Tax text is not updated here, because rebuildOrderList creates the tax row
     * again right after and addTaxRow fills it.
     */
    private void refreshOrderItems() {
        currencySymbol = BookingManager.getInstance().getCurrencySymbol();
        displayEntries.clear();
        long itemSum = 0;
        subTotal = itemSum;
        if (BookingManager.getInstance().getLineItems() != null) {
            long tax = 0;
            int count = 0;
            // Iterates a copy, so the loop does not depend on the booking manager's list staying
            // unchanged while entries are built.
            ArrayList<UFOLineItem> itemList = new ArrayList<>(BookingManager.getInstance().getLineItems());
            for (Iterator iterator = itemList.iterator(); iterator.hasNext();) {
                UFOLineItem item = (UFOLineItem) iterator.next();
                MenuItemEntry menuItem = new MenuItemEntry(item);
                tax += menuItem.getTaxValue();
                itemSum += menuItem.getPriceValue();
                displayEntries.add(menuItem);
                if (item.isDiscountItem())
                    count++;
            }
            // Read by the minus-button logic to tell whether the other row in a two-row basket is
            // a free deal item.
            hasDiscountItem = count > 0;
            subTotal = itemSum;
            taxAmount = tax;
            DisplayEntry taxEntry = new DisplayEntry(DisplayType.ETax);
            displayEntries.add(taxEntry);
            DisplayEntry tipEntry = new DisplayEntry(DisplayType.ETip);
            displayEntries.add(tipEntry);
            DisplayEntry estimatedTaxEntry = new DisplayEntry(DisplayType.EEstimatedTax);
            displayEntries.add(estimatedTaxEntry);
            DisplayEntry serviceChargeEntry = new DisplayEntry(DisplayType.EServiceCharge);
            displayEntries.add(serviceChargeEntry);
        }
        // sumLineItems works out subTotal again from the entries just built, calling setupPrice on
        // each line item. The tip, estimated tax and service charge below are then derived from
        // that subTotal.
        sumLineItems();
        sumTax();
        updateTipText();
        updateEstimatedTaxText();
        updateServiceChargeText();
    }

    /**
     * Prefers a deal already claimed through DataHelpers, provided it belongs to this merchant and
     * its UFODeal is usable. Otherwise it wraps the first usable UFODeal in the merchant's own
     * deal list in a new ClaimedDeal. Returns null with no merchant, once dealsInvalid is set, or
     * when nothing is usable.
     */
    private ClaimedDeal findApplicableDeal() {
        if (merchant != null && !dealsInvalid) {
            ClaimedDeal deal = DataHelpers.getInstance().getAvailableDeal(merchant.getId());
            if (deal != null) {
                UFODeal d = deal.getDeal();
                if (merchant.getId().equals(deal.getMerchantId()) && d != null && d.isUseable()) {
                    return deal;
                }
            }
            if (merchant.getDeals() != null && !merchant.getDeals().isEmpty()) {
                for (UFOData data : merchant.getDeals()) {
                    if (data != null && data instanceof UFODeal) {
                        UFODeal temp = (UFODeal) data;
                        if (temp.isUseable()) {
                            return new ClaimedDeal(temp);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Spend that counts toward a deal's minimum: the current basket subTotal plus the subtotal of
     * every unpaid order in history. A basket of 800 with one unpaid order of 1500 gives 2300,
     * which meets a minimum of 2000.
     */
    private long sumUnpaidSubtotal() {
        long sum = subTotal;
        if (HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid) > 0) {
            ArrayList<UFOData> list = HistoryHelper.getInstance().getListByStatus(UFOOrderStatus.EUnpaid);
            for (UFOData data : list) {
                if (data instanceof HistoryItem) {
                    HistoryItem item = (HistoryItem) data;
                    sum += item.getOrder().getSubTotal();
                }
            }
        }
        return sum;
    }

    /**
     * Clears all rows and lays them out again: the free-item deal banner comes first, then one row
     * per entry in list order. Each add*Row call binds fresh view fields and fills them, and
     * updateTotal then works out the total again.
     */
    private void rebuildOrderList() {
        refreshOrderItems();

        if (orderListLayout != null && orderListLayout.getChildCount() > 0) {
            orderListLayout.removeAllViews();
        }

        addDealMenuRow();

        for (DisplayEntry entry : displayEntries) {
            switch (entry.getDisplayType()) {
                case EMenu:
                    if (entry instanceof MenuItemEntry) {
                        addMenuItemRow((MenuItemEntry)entry);
                    }
                    break;

                case ETax:
                    addTaxRow();
                    break;

                case ETip:
                    addTipRow();
                    break;

                case EServiceCharge:
                    addServiceChargeRow();
                    break;

                case EEstimatedTax:
                    addEstimatedTaxRow();
                    break;
                // No ECount entries are created in refreshOrderItems, so in practice this branch
                // adds no row.
                default:
                    break;
            }
        }

        updateTotal();
    }

    /**
     * Only EGetFreeItem deals get a banner row. Other deal types are described in the reward panel
     * by updateDealRewardText.
     */
    private void addDealMenuRow() {
        if (currentDeal != null) {
            UFODeal deal = currentDeal.getDeal();
            if (deal != null && deal.getDealType().equals(UFODealType.EGetFreeItem))
            {
                LinearLayout dealLayout = (LinearLayout)View.inflate(getContext(), R.layout.layout_discount_menu_deal, null);
                TextView name = (TextView) dealLayout.findViewById(R.id.text_deal_name);
                name.setText(deal.getTitle());
                orderListLayout.addView(dealLayout);
            }
        }
    }

    /**
     * Free items this screen has posted to the booking manager. They are kept here so they can be
     * removed once no deal applies any more.
     */
    private ArrayList<UFOLineItem> addedDealItems = new ArrayList<>();

    /**
     * Keeps the free items of an EGetFreeItem deal in step with spend. For each discount menu
     * entry it builds a free line item from the merchant's menu. When sumUnpaidSubtotal reaches
     * the deal minimum and the booking lacks the item, the item is added. When spend is below the
     * minimum and the booking has it, it is removed. With a minimum of 2000, rising from 1500 to
     * 2100 adds it and falling back removes it.
     */
    private void updateDealFreeItems() {
        if (currentDeal != null) {
            UFODeal deal = currentDeal.getDeal();
            if (deal != null && deal.getDealType().equals(UFODealType.EGetFreeItem))
            {
                long subtotal = sumUnpaidSubtotal();
                ArrayList<UFOData> datas = deal.getDiscountMenuList();
                if (datas != null && !datas.isEmpty())
                {
                    for (int i = 0; i < datas.size(); i++)
                    {
                        DiscountMenu discountMenu = (DiscountMenu) deal.getDiscountMenuList().get(i);
                        UFOMenu menu = (UFOMenu) merchant.getMenu(discountMenu.getItemId());
                        UFOLineItem lineItem = new UFOLineItem(menu);
                        lineItem.updateIsDiscountItem(true);
                        if (subtotal >= deal.getMiniSpend())
                        {
                            lineItem.updateIsDiscountItem(true);

                            if (!BookingManager.getInstance().containsLineItem(lineItem)) {
                                // The item is posted only if addToCart succeeds after
                                // checkAddToCart. When it fails, the item is neither posted nor
                                // remembered in addedDealItems.
                                lineItem.checkAddToCart();
                                boolean b = lineItem.addToCart();
                                if (b) {
                                    showProgressResource(R.string.progress_checking);
                                    BookingManager.getInstance().postEvent(UFOBookingType.EAddLineItem, lineItem);
                                    addedDealItems.add(lineItem);
                                }
                            }
                        }
                        else if (BookingManager.getInstance().containsLineItem(lineItem)) {
                            // Each add or remove shows a progress dialog that stays until
                            // handleBookingUpdate receives the matching booking event and
                            // dismisses it.
                            showProgressResource(R.string.progress_checking);
                            BookingManager.getInstance().postEvent(UFOBookingType.ERemoveLineItem, lineItem);
                            addedDealItems.remove(lineItem);
                        }
                    }
                }
            }
        }
        else if (!addedDealItems.isEmpty()){
            for (UFOLineItem item:addedDealItems) {
                if (BookingManager.getInstance().containsLineItem(item)) {
                    showProgressResource(R.string.progress_checking);
                    BookingManager.getInstance().postEvent(UFOBookingType.ERemoveLineItem, item);
                }
            }
        }
    }

    /**
     * Disables each discount menu entry of the merchant's free-item deal. handleBookingUpdate
     * calls it when line items are reset. Nothing changes when that deal is missing or not usable.
     */
    public void resetDealDiscounts() {
        UFODeal deal = merchant != null ? (UFODeal)merchant.getFreeItemDeal() : null;
        if (deal != null && deal.isUseable())
        {
            ArrayList<UFOData> datas = deal.getDiscountMenuList();
            if (datas != null && !datas.isEmpty())
            {
                Iterator iterator = datas.iterator();
                while (iterator.hasNext())
                {
                    UFOData data = (UFOData)iterator.next();
                    DiscountMenu menu = (DiscountMenu)data;
                    menu.setEnabled(false);
                }
            }
        }
    }

    /**
     * Inflates and binds one row for a line item and wires its minus and plus buttons. Free items
     * get the free label appended to their name and an invisible plus button, so their count
     * cannot be raised from here.
     */
    private void addMenuItemRow(final MenuItemEntry entry) {
        final LinearLayout row = (LinearLayout)View.inflate(getContext(), R.layout.list_item_confirm_order_menu, null);
        orderListLayout.addView(row);
        menuDividerView = row.findViewById(R.id.line_divider_menu);
        TextView nameText = (TextView) row.findViewById(R.id.text_name);
        final ImageView subView = (ImageView) row.findViewById(R.id.image_sub);
        TextView countText = (TextView) row.findViewById(R.id.text_num);
        final ImageView addView = (ImageView) row.findViewById(R.id.image_add);
        TextView priceText = (TextView) row.findViewById(R.id.text_items_price);
        UFOLineItem lineItem = entry.getLineItem();
        Log.v("UFOConfirmOrderFragment", "addMenuItemToLayout lineItem id--" + lineItem.menuId());
        Log.v("UFOConfirmOrderFragment", "addMenuItemToLayout lineItem count--" + lineItem.getCount());
        final UFOLineItem finalLineItem = lineItem;
        String name = (!finalLineItem.isDiscountItem()) ?
                finalLineItem.getName() :
                (finalLineItem.getName() + "  (" + AppUtils.getStringById(R.string.text_free) + ")");
        nameText.setText(name);
        countText.setText(AppUtils.intToString(finalLineItem.getCount()));
        subView.setVisibility(View.VISIBLE);
        addView.setVisibility(finalLineItem.isDiscountItem() ? View.INVISIBLE : View.VISIBLE);
        // Chooses between lowering the count, removing the row and clearing the whole order. It
        // decides by counting the menu rows now listed, free items included.
        subView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = 0;
                for (DisplayEntry obj : displayEntries) {
                    if (obj instanceof MenuItemEntry)
                    {
                        count++;
                    }
                }

                // With a single row, taking the last unit would empty the basket, so the user is
                // asked to clear the whole order instead. Otherwise the count drops by one and the
                // row and amounts are refreshed on the spot.
                if (count < 2)
                {
                    if (finalLineItem.getCount() == 1) {
                        confirmClearOrder();
                    }
                    else
                    {
                        finalLineItem.decrease();
                        updateMinusIcon(finalLineItem, subView);
                        bindMenuRowValues(row, finalLineItem);
                        refreshAll();
                    }
                }
                else if (count == 2 && finalLineItem.getCount() == 1)
                {
                    if (!finalLineItem.isDiscountItem() && hasDiscountItem) {
                        if (currentDeal.getDeal().getMiniSpend() == 0) {
                            BookingManager.getInstance().postEvent(UFOBookingType.ERemoveLineItem, finalLineItem);
                        } else {
                            confirmClearOrder();
                        }
                    }
                    else
                    {
                        BookingManager.getInstance().postEvent(UFOBookingType.ERemoveLineItem, finalLineItem);
                    }
                }
                else
                {
                    // With three or more rows the count drops on the spot. At zero the entry and
                    // row are removed at once and the removal is posted. Paid items then check the
                    // deal's free items again, since spend has changed.
                    finalLineItem.decrease();
                    if (finalLineItem.getCount() == 0) {
                        BookingManager.getInstance().postEvent(UFOBookingType.ERemoveLineItem, finalLineItem);
                        displayEntries.remove(entry);
                        orderListLayout.removeView(row);
                        orderListLayout.invalidate();
                    } else {
                        updateMinusIcon(finalLineItem, subView);
                    }
                    bindMenuRowValues(row, finalLineItem);
                    refreshAll();
                    if (!finalLineItem.isDiscountItem()) {
                        updateDealFreeItems();
                    }
                }
            }
        });
        updateMinusIcon(finalLineItem, subView);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row is capped at 10 units. Tapping plus at 10 shows the limit message
                // instead of adding.
                if (finalLineItem.getCount() < 10)
                {
                    finalLineItem.increase();
                    updateMinusIcon(finalLineItem, subView);
                    bindMenuRowValues(row, finalLineItem);
                    refreshAll();
                    updateDealFreeItems();
                }
                else
                {
                    showLimitReached();
                }
            }
        });

        priceText.setText(finalLineItem.symbol() + AppUtils.formatPrice((double) finalLineItem.sum()));
    }

    /**
     * Marks the minus button selected when the count is 1 or less and unselected above 1. At one
     * unit the minus click removes the row or clears the order rather than just lowering the
     * count.
     */
    private void updateMinusIcon(UFOLineItem item, ImageView subView) {
        if (item == null || subView == null) {
            return;
        }
        if (item.getCount() > 1) {
            subView.setSelected(false);
        } else {
            subView.setSelected(true);
        }
    }

    /**
     * Works out every amount again from the current entries and pushes it into the existing rows
     * without inflating anything. It relies on an earlier rebuildOrderList having bound the
     * summary rows, because updateTaxText reads its views without a null check.
     */
    private void refreshAll() {
        sumLineItems();
        sumTax();
        updateTaxText();
        updateTipText();
        updateEstimatedTaxText();
        updateServiceChargeText();
        updateDealRewardText();
        updateTaxDividerVisibility();
        updateTotal();
    }

    /**
     * Each summary row inflates a fresh layout, replaces the matching view fields with its own
     * views, and fills them at once with the current amounts.
     */
    private void addTaxRow() {
        View row = View.inflate(getContext(), R.layout.list_item_confirm_order_tax, null);
        orderListLayout.addView(row);
        taxText = (TextView) row.findViewById(R.id.text_tax);
        taxLabelText = (TextView) row.findViewById(R.id.text_tax_label);
        updateTaxText();
    }

    private void addServiceChargeRow() {
        View row = View.inflate(getContext(), R.layout.list_item_confirm_order_service_charge, null);
        orderListLayout.addView(row);
        serviceChargePriceText = (TextView) row.findViewById(R.id.text_service_charge_price);
        serviceChargeLabelText = (TextView) row.findViewById(R.id.text_service_charge_label);
        updateServiceChargeText();
    }

    private void addTipRow() {
        View row = View.inflate(getContext(), R.layout.list_item_confirm_order_tip, null);
        orderListLayout.addView(row);
        tipPriceText = (TextView) row.findViewById(R.id.text_tip_price);
        tipLabelText = (TextView) row.findViewById(R.id.text_tip_label);
        updateTipText();
    }

    private void addEstimatedTaxRow() {
        View row = View.inflate(getContext(), R.layout.list_item_confirm_order_estimated_tax, null);
        orderListLayout.addView(row);
        estimatedTaxText = (TextView) row.findViewById(R.id.text_estimated_tax);
        estimatedTaxLabelText = (TextView) row.findViewById(R.id.text_estimatec_tax_label);
        updateEstimatedTaxText();
    }

    /**
     * Both tax views hide when taxAmount is zero. The views must already be bound by addTaxRow,
     * since they are used here without a null check.
     */
    private void updateTaxText() {
        String taxStr = "+" + currencySymbol + AppUtils.formatPrice((double) taxAmount);
        taxText.setText(taxStr);
        taxText.setVisibility(taxAmount > 0 ? View.VISIBLE : View.GONE);
        taxLabelText.setVisibility(taxAmount > 0 ? View.VISIBLE : View.GONE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Deal and Loyalty
    private TextView dealRewardNameText = null;
    private LinearLayout dealRewardLayout = null;

    /**
     * Binds the reward panel and fills it straight away. It relies on the subTotal and currentDeal
     * set earlier in onCreateView.
     */
    private void bindDealReward(View root) {
        dealRewardLayout = (LinearLayout) root.findViewById(R.id.layout_deal_reward);
        dealRewardNameText = (TextView) dealRewardLayout.findViewById(R.id.text_deal_reward_name);
        updateDealRewardText();
    }

    /**
     * Builds the reward panel text from two sources. The first is a non-free-item deal whose
     * minimum is met by sumUnpaidSubtotal, described by the deal against a preview order. The
     * second is the loyalty reward, when an effective account has one available at a merchant with
     * a valid loyalty. A blank line separates the two, and the panel hides when both are absent.
     */
    private void updateDealRewardText() {
        StringBuilder reward = new StringBuilder();
        if (currentDeal != null && currentDeal.getDeal().getDealType() != UFODealType.EGetFreeItem) {
            if (sumUnpaidSubtotal() >= (currentDeal.getDeal().getMiniSpend())) {
                String dealStr = currentDeal.getDeal().getDisplayValue(buildPreviewOrder());
                reward.append(dealStr);
            }
        }

        Loyalty loyalty = null;
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective() && merchant != null && merchant.getValidLoyalty() != null) {
            loyalty = (Loyalty)DataHelpers.getInstance().findLoyalty(account.getId(), merchant.getId());
        }
        if (loyalty != null && loyalty.getAvailableReward() > 0) {
            if (reward.length() > 0) {
                reward.append("\n\n");
            }
            reward.append(loyalty.getRewardLabel());
        }
        if (reward.length() > 0) {
            dealRewardLayout.setVisibility(View.VISIBLE);
            dealRewardNameText.setText(reward);
        } else {
            dealRewardLayout.setVisibility(View.GONE);
        }
    }
    // End Deal and loyalty
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void bindCustomerFields(View root) {
        LinearLayout layout = (LinearLayout)root.findViewById(R.id.layout_confirm_order_your_display_name);
        yourNameText = (TextView)layout.findViewById(R.id.text_name);

        layout = (LinearLayout)root.findViewById(R.id.layout_confirm_order_table_no);
        tableNoEdit = (EditText)layout.findViewById(R.id.edit_no);
        // Strips one leading zero per change. Because setText fires this watcher again, repeated
        // zeros go one at a time: 007 becomes 07 and then 7, and a lone 0 becomes empty.
        tableNoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String tableId = s.toString();
                if (tableId.startsWith("0")) {
                    if (tableId.length() == 1) {
                        tableId = "";
                    } else {
                        tableId = tableId.substring(1, tableId.length());
                    }
                    tableNoEdit.setText(tableId);
                }
            }
        });
        // Only eat-in orders ask for a table. An open bill's table is filled in and locked.
        // Otherwise, where Bluetooth LE is supported, table detection starts if Bluetooth is on,
        // or the activity is asked to enable it while hasBluetoothPermission reports true. A
        // refusal is recorded in onActivityResult.
        if (!eatIn) {
            layout.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(getOpenBillTableId())) {
                tableNoEdit.setText(getOpenBillTableId());
                tableNoEdit.setFocusable(false);
            } else if (BleUtils.isBleSupported(getContext())) {
                if (BleUtils.isBluetoothEnabled(getContext())) {
                    showTableNoDialog();
                } else if (AppPreferences.getInstance().hasBluetoothPermission()) {
                    UFODisplayActivity activity = (UFODisplayActivity) getActivity();
                    if (activity != null) {
                        activity.requestBluetoothEnable(this);
                    }
                }
            }
        }

        layout = (LinearLayout)root.findViewById(R.id.layout_confirm_order_special_requests);
        noteEdit = (EditText)layout.findViewById(R.id.edit_note);
    }

    /**
     * The dialog is only created here. onTablesFound shows it, and only while no table number
     * has been entered.
     */
    private void showTableNoDialog() {
        // Builds a fresh dialog each time and registers this fragment as its listener. Any earlier
        // instance is dropped without release.
        if (tableNoDialog != null) {
            tableNoDialog = null;
        }

        tableNoDialog = new TableDetectedDialog(getContext(), merchant);
        tableNoDialog.setListener(this);
    }

    @Override
    public void onTablesFound() {
        // The callback is moved onto the UI thread before views are touched. The dialog shows only
        // while the table field is empty, so a typed or chosen table is not overridden.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tableNoDialog != null && tableNoEdit.getText().length() < 1) {
                    tableNoDialog.show();
                }
            }
        });
    }

    @Override
    public void onTableChosen(String tableNo) {
        tableNoEdit.setText(tableNo);
    }

    /**
     * Produces the dietary label, a colon and one indented bullet per allergy, with no trailing
     * newline. For instance nuts and milk give the label, then the line for nuts, then the line
     * for milk. A null or empty list gives an empty string.
     */
    private String buildDietaryNotes(ArrayList<String> allergies) {
        StringBuilder notes = new StringBuilder();
        if (allergies != null && !allergies.isEmpty()) {
            notes.append(AppUtils.getStringById(R.string.text_dietary_restrictions));
            notes.append(":\n");
            for (int i = 0; i < allergies.size(); i++) {
                String name = allergies.get(i);
                notes.append("  * " + name);
                if (i != allergies.size() - 1) {
                    notes.append("\n");
                }
            }
        }
        return notes.toString();
    }

    private void updateDisplayName() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && yourNameText != null) {
            yourNameText.setText(account.getName());
        }
    }

    /**
     * Rewrites the note field only when the text built from the allergies differs from the last
     * text written. When both old and new texts are empty, nothing is written, so a note typed by
     * the user stays.
     */
    private void updateNotesText() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && noteEdit != null) {
            String notes = buildDietaryNotes(account.getAllergies());
            if (!TextUtils.isEmpty(dietaryNotes)) {
                if (!dietaryNotes.equals(notes)) {
                    dietaryNotes = notes;
                    noteEdit.setText(dietaryNotes);
                }
            } else if (!TextUtils.isEmpty(notes)) {
                dietaryNotes = notes;
                noteEdit.setText(dietaryNotes);
            }
        }
    }

    /**
     * Sets up the bottom bar by order type. Orders that are neither table service nor eat-in get
     * the tip slider and the order-and-pay label. The rest get the eat-in bar and the just-order
     * label, and tipsPriceText stays null for them. It then wires the submit view and finally
     * works out idCheckRequired.
     */
    private void setupCheckout(View root) {

        setupCreditCardPicker(root);

        View tipsBar = root.findViewById(R.id.layout_tips_bar);
        View eatInBar = root.findViewById(R.id.layout_tips_eatin);

        creditCardView = root.findViewById(R.id.layout_confirm_order_credit_card);
        final TextView text = (TextView)creditCardView.findViewById(R.id.text_credit_card);
        totalPriceText = (TextView)root.findViewById(R.id.text_total_price);

        if (serviceType != UFOServiceType.ETableService && packageType != UFOPackageType.EEatIn)
        {
            eatInBar.setVisibility(View.GONE);
            tipsBar.setVisibility(View.VISIBLE);
            submitButtonText = (getString(R.string.text_order_and_pay));
            tipsPriceText = (TextView)root.findViewById(R.id.text_tips_price);
            SeekBar seekBar = (SeekBar)root.findViewById(R.id.tips_seek);
            // Slider progress is the tip in tenths of a percent, so a progress of 150 means 15.0%.
            // Every move works out the tip text and the total again.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    tipPercentage = progress;
                    updateTipText();
                    updateTotal();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    trackEvent(menuName, "Tip");
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            seekBar.setProgress(tipPercentage);
        }
        else
        {
            eatInBar.setVisibility(View.VISIBLE);
            tipsBar.setVisibility(View.GONE);
            submitButtonText = (getString(R.string.text_just_order));
        }

        updateTipText();
        updateTotal();
        text.setText(submitButtonText);
        // Check chain. Each dialog that settles a check, whether ID, pick-up time or table number,
        // clicks this view again, so the chain restarts from the top with that check now passing.
        creditCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logConfirmAction();
                if (!AppUtils.isOpenNow(merchant)) {
                    showCannotOrderDialog();
                } else if (idCheckRequired) {
                    showIdCheckDialog();
                } else {
                    if (!eatIn) {
                        if (packageType != UFOPackageType.ETakeawayEatIn) {
                            canSubmit = ensurePickUpSelected();
                        }
                    } else {
                        // The table number is taken from the field at click time, so a table typed
                        // or chosen after detection is used.
                        tableId = tableNoEdit.getText().toString();
                        if (TextUtils.isEmpty(tableId)) {
                            canSubmit = false;
                            showTableNoInput();
                        } else {
                            canSubmit = true;
                        }
                    }
                    if (canSubmit) {
                        // Frozen orders block a new order and send the user back with the
                        // unpaid-bills message. Otherwise a selected card, or a missing merchant,
                        // submits straight away, and without a card the user picks one first,
                        // starting from the saved card.
                        if (HistoryHelper.getInstance().getFrozenOrderIds().size() > 0) {
                            showUnpaidBillsDialog();
                        } else if (selectedCard != null || merchant == null) {
                            submitOrder(null, null);
                        } else {
                            final CardSelectionDialog dialog = new CardSelectionDialog(getContext(), merchant.getPaymentType(), getSavedCard());
                            dialog.setOnCardSelectedListener(new CardSelectionDialog.CardSelectedListener() {
                                @Override
                                public void onCardSelected(CardPaymentData card) {
                                    setSelectedCards(card);
                                    submitOrder("Select credit card", "Continue");
                                    dialog.dismiss();
                                }
                            });
                            dialog.setOnAddCardListener(new CardSelectionDialog.AddCardListener() {
                                @Override
                                public void onAddCard() {
                                    UFODisplayActivity.launch(getActivity(), UFODisplayType.ESettingsCreditCard, merchant.getPaymentType());
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            }
        });

        idCheckRequired = needsIdCheck();
    }

    private View creditCardLayout = null;
    private View noCardSelectedView = null;

    private UFOCreditNumberTextView cardNumberText = null;
    private ImageView cardImage = null;

    /**
     * Restores the last used card only if it still fits this merchant. An Android Pay card needs
     * Android Pay to be available and the merchant's payment type. Any other card must appear
     * among the account's cards of that payment type. With no merchant no card is restored and the
     * picker gets no click handler.
     */
    private void setupCreditCardPicker(View root) {
        final View cardLayout = root.findViewById(R.id.layout_confirm_order_choose_credit_card);
        creditCardLayout = root.findViewById(R.id.layout_credit_card);
        noCardSelectedView = root.findViewById(R.id.text_credit_card_no_selected);
        cardImage = (ImageView) creditCardLayout.findViewById(R.id.image_card);
        cardNumberText = (UFOCreditNumberTextView) creditCardLayout.findViewById(R.id.text_credit_no);

        CardPaymentData cardData = getSavedCard();
        if (merchant != null) {
            if (cardData != null) {
                if (cardData.isAndroidPay() && App.isAndroidPayAvailable() && merchant.getPaymentType().equals(cardData.getPaymentType())) {
                    setSelectedCards(cardData);
                } else {
                    Account account = AppPreferences.getInstance().getAccount();
                    if (account != null && !TextUtils.isEmpty(merchant.getPaymentType())) {
                        ArrayList<UFOData> list = account.getCardsByType(merchant.getPaymentType());
                        if (list != null && list.indexOf(cardData) > -1) {
                            setSelectedCards(cardData);
                        }
                    }
                }
            }
            cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CardSelectionDialog dialog = new CardSelectionDialog(getContext(), merchant.getPaymentType(), selectedCard);
                    dialog.setOnCardSelectedListener(new CardSelectionDialog.CardSelectedListener() {
                        @Override
                        public void onCardSelected(final CardPaymentData cardData) {
                            dialog.dismiss();
                            // Switching cards asks first only when eat-in orders are open, unpaid
                            // orders exceed the merchant minimum, and the new card differs from
                            // the selected one. Otherwise the new card is selected at once.
                            boolean show = false;
                            if (packageType == UFOPackageType.EEatIn
                                    && HistoryHelper.getInstance().getOpenDineInOrders().size() > 0
                                    && meetsMinSpend()
                                    && selectedCard != null && !selectedCard.equals(cardData)) {
                                show = true;
                            }
                            if (show)
                                showChangePaymentDialog(cardData);
                            else
                                setSelectedCards(cardData);
                        }
                    });
                    dialog.setOnAddCardListener(new CardSelectionDialog.AddCardListener() {
                        @Override
                        public void onAddCard() {
                            UFODisplayActivity.launch(getActivity(), UFODisplayType.ESettingsCreditCard, merchant.getPaymentType());
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Called with no argument, it shows the no-card view. With a null card it changes nothing. A
     * chosen card becomes selectedCard and is saved as the last card. It is shown as the Google
     * Pay logo with no number, or as its brand logo with the masked label.
     */
    private void setSelectedCards(CardPaymentData... cardData) {
        if (cardData.length < 1) {
            creditCardLayout.setVisibility(View.GONE);
            noCardSelectedView.setVisibility(View.VISIBLE);
        } else {
            CardPaymentData card = cardData[0];
            if (card != null) {
                selectedCard = card;
                saveLastCard();
                if (selectedCard.isAndroidPay()) {
                    cardImage.setImageResource(R.mipmap.cc_logo_g_pay);
                    cardNumberText.setText("");
                } else {
                    cardImage.setImageResource(AppUtils.getCardLogoRes(selectedCard.getCardType()));
                    cardNumberText.setText(buildCardLabel(selectedCard));
                }
                creditCardLayout.setVisibility(View.VISIBLE);
                noCardSelectedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops the last four characters of the text_card_hint string and appends the card's getLast4
     * value. For data that is not a CardPaymentData, the shortened hint is returned alone.
     */
    private String buildCardLabel(UFOData data) {
        String formatStr = AppUtils.getStringById(R.string.text_card_hint);
        String hint = formatStr.substring(0, formatStr.length() - 4);
        if (data instanceof CardPaymentData) {
            return hint + ((CardPaymentData) data).getLast4();
        }
        return hint;
    }

    /**
     * category and action are used only for trackEvent, and either being null skips tracking. The
     * token request is skipped when unpaid orders exist, the card has already been used with
     * Android Pay, and the host's stored package type is not ETakeaway. The order is then sent
     * without a new token.
     */
    private void submitOrder(String category, String action) {

        // An Android Pay card with no token gets one first. ac.requestPayment returns through
        // onPaymentToken, which calls submitOrder again with the token set.
        if (selectedCard != null) {
            if (selectedCard.isAndroidPay()) {
                if (TextUtils.isEmpty(selectedCard.getApiToken())) {
                    if (!(HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid) > 0
                            && selectedCard.isHaveUsedAndroidPay() && AppPreferences.getInstance().getPackageType(hostFragment) != UFOPackageType.ETakeaway)) {
                        // When the activity or the merchant is missing, the method still returns
                        // here, so no order goes out on this call.
                        UFODisplayActivity ac = (UFODisplayActivity) getActivity();
                        if (ac != null && merchant != null) {
                            ac.requestPayment(subTotal, merchant.getCurrencyCode());
                            selectedCard.setHaveUsedAndroidPay(true);
                        }
                        return;
                    }
                }
            } else {
                // A card that is not Android Pay has its used flag cleared, so the unpaid-order
                // shortcut above cannot apply to it later.
                selectedCard.setHaveUsedAndroidPay(false);
            }
        }

        showSubmitDialog();

        submitOrderToServer();

        if (category != null && action != null) {
            trackEvent(category, action);
        }
    }

    /**
     * Without a chosen pick-up time, shows the time dialog and reports false so that the current
     * click stops. Choosing a time other than NONE clicks the submit view again, and this check
     * then passes.
     */
    private boolean ensurePickUpSelected() {
        if (pickUpType == UFOPickUpType.NONE) {
            TimeToTakeDialog dialog = new TimeToTakeDialog(getContext());
            dialog.setListener(new TimeToTakeDialog.PickUpListener() {
                @Override
                public void onPickUpSelected(UFOPickUpType type) {
                    pickUpType = type;
                    if (pickUpType != UFOPickUpType.NONE) {
                        creditCardView.performClick();
                    }
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Adds up unpaid orders only, leaving out the current basket. Open orders count by their
     * history price and others by their order total. The sum must be strictly above the merchant
     * minimum, so a sum equal to it gives false, as does having no unpaid order or no merchant.
     */
    private boolean meetsMinSpend() {
        boolean overMin = false;
        if (HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid) > 0 && merchant != null) {
            ArrayList<UFOData> list = HistoryHelper.getInstance().getListByStatus(UFOOrderStatus.EUnpaid);
            long minSpend = merchant.getMinSpend();
            long sum = 0;
            for (UFOData data : list) {
                if (data instanceof HistoryItem) {
                    HistoryItem item = (HistoryItem) data;
                    UFOOrder order = item.getOrder();
                    if (order.getStatus() == UFOOrderStatus.EOpen) {
                        sum += item.getPrice();
                    } else {
                        sum += order.getTotal();
                    }
                }
            }
            Log.d("UFOConfirmOrderFragment", "checkMinSpent: Sum =========== " + sum);
            Log.d("UFOConfirmOrderFragment", "checkMinSpent: Min =========== " + minSpend);
            overMin = sum > minSpend;
        }
        return overMin;
    }

    private void logConfirmAction() {
        String action = null;
        // Uses the same condition as setupCheckout, so the tracked action matches the button label
        // the user saw.
        if (serviceType == UFOServiceType.ETableService || packageType == UFOPackageType.EEatIn) {
            action = "order";
        } else {
            action = "order and pay";
        }
        trackEvent(menuName, action);
    }

    /**
     * An empty string, not null, means no open bill, which bindCustomerFields tests with
     * TextUtils.isEmpty.
     */
    private String getOpenBillTableId() {
        HistoryItem item = findEatInUnpaidOrder();
        if (item != null) {
            return item.getOrder().getTableId();
        } else {
            return "";
        }
    }

    /**
     * After a confirmed reply, attaches each line item parked by submitOrderToServer through the
     * booking manager. It iterates a copy so the loop does not depend on the pending list staying
     * unchanged.
     */
    private void clearUnpaidLineItems() {
        ArrayList<UFOLineItem> items = new ArrayList<>(BookingManager.getInstance().getPendingLineItems());
        for (UFOLineItem item : items) {
            BookingManager.getInstance().attachLineItem(item);
        }
    }

    private void saveLastCard() {
        AppPreferences.getInstance().setLastCard(selectedCard);
    }

    private CardPaymentData getSavedCard() {
        return AppPreferences.getInstance().getLastCard();
    }

    /**
     * Looks only at the first unpaid history item and returns it when its order is table service
     * or eat-in. If the first item is of another kind the result is null, even when a later item
     * qualifies.
     */
    private HistoryItem findEatInUnpaidOrder() {
        ArrayList<UFOData> eatInOrders = HistoryHelper.getInstance().getListByStatus(UFOOrderStatus.EUnpaid);
        if (eatInOrders != null && eatInOrders.size() > 0) {
            UFOData data = eatInOrders.get(0);
            if (data instanceof HistoryItem) {
                HistoryItem item = (HistoryItem) data;
                if (item.getOrder().getServiceType() == UFOServiceType.ETableService || item.getOrder().getPackageType() == UFOPackageType.EEatIn) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Used both for frozen orders before submitting and for the capture-limit error. On confirm it
     * sets an OK result on the activity and goes back through the host.
     */
    private void showUnpaidBillsDialog() {
        showMessageWithCallback(R.string.alert_message_you_have_unpaid_bills_in_my_bills_please_pay_the_bills_first,
                new UFOBaseFragment.ActionCallback() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent().putExtra("NotificationType", "o");   // the home screen opens My Bills
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK, intent);
                        }
                        if (host != null) {
                            host.canGoBack();
                        }
                    }
                });
    }


    /**
     * Confirming resets all line items through the booking manager and sets an OK result.
     * handleBookingUpdate then leaves the screen once the reset arrives.
     */
    private void showInvalidRewardDialog() {
        showMessageWithCallback(R.string.alert_message_invalid_reward,
                new UFOBaseFragment.ActionCallback() {
                    @Override
                    public void onConfirm() {
                        showProgressResource(R.string.progress_clearing);
                        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("NotificationType", "o"));   // the home screen opens My Bills
                        BookingManager.getInstance().postEventWithArg(UFOBookingType.EResetLineItems, null, 1);
                    }
                });
    }

    private void showLimitReached() {
        showMessageDialog(R.string.alert_message_reach_limit);
    }

    /**
     * Shown when the merchant is closed. Confirming clears the basket, which leads
     * handleBookingUpdate to leave the screen.
     */
    private void showCannotOrderDialog() {
        showConfirmDialog(R.string.alert_title_cannot_make_order,
                R.string.alert_message_fail_to_create_order_in_non_service_time_clear_all_items_and_go_to_other_restaurants,
                new UFOBaseFragment.ActionCallback() {
                    @Override
                    public void onConfirm() {
                        showProgressResource(R.string.progress_clearing);
                        BookingManager.getInstance().postEvent(UFOBookingType.EResetLineItems, null);
                    }
                });
    }

    /**
     * The message includes the submit button text. Confirming sets dealsInvalid and submits again,
     * tracked as invalid deals.
     */
    private void showInvalidDealsDialog() {
        showConfirmTextDialog(getString(R.string.dialog_invalid_deals),
                String.format(Locale.getDefault(), getContext().getString(R.string.dialog_without_deals), submitButtonText),
                new UFOBaseFragment.ActionCallback() {
                    @Override
                    public void onConfirm() {
                        dealsInvalid = true;
                        submitOrder("Select credit card", "invalid deals");
                    }
                });
    }

    /**
     * Lets the user pick another card, starting from the saved one, and submits again with it.
     * Adding a card opens the card settings screen instead. Without a merchant the confirm does
     * nothing.
     */
    private void showExpiredCardDialog() {
        showConfirmTextDialog(getString(R.string.title_error_code_expired_card),
                getString(R.string.error_message_expired_card),
                new UFOBaseFragment.ActionCallback() {
                    @Override
                    public void onConfirm() {
                        if (merchant != null) {
                            final CardSelectionDialog dialog = new CardSelectionDialog(getContext(), merchant.getPaymentType(), getSavedCard());
                            dialog.setOnCardSelectedListener(new CardSelectionDialog.CardSelectedListener() {
                                @Override
                                public void onCardSelected(CardPaymentData card) {
                                    setSelectedCards(card);
                                    submitOrder("Select credit card", "Continue");
                                    dialog.dismiss();
                                }
                            });
                            dialog.setOnAddCardListener(new CardSelectionDialog.AddCardListener() {
                                @Override
                                public void onAddCard() {
                                    UFODisplayActivity.launch(getActivity(), UFODisplayType.ESettingsCreditCard, merchant.getPaymentType());
                                }
                            });
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Rebuilds the rows and pushes every amount into them, then tells the user that the order
     * printed only partly.
     */
    private void refreshAfterPartialPrint() {
        rebuildOrderList();
        refreshAll();
        showSimpleMessage(getString(R.string.dialog_partially_print));
    }

    /**
     * Only a non-null card is applied. Cancelling keeps the current card.
     */
    private void showChangePaymentDialog(final CardPaymentData card) {
        showConfirmTextDialog("", AppUtils.getStringById(R.string.alert_message_changing_payment), new UFOBaseFragment.ActionCallback() {
            @Override
            public void onConfirm() {
                if (card != null) {
                    setSelectedCards(card);
                }
            }
        });
    }

    /**
     * Short-lived order holding only the subtotal and a copy of the line items. The deal uses it
     * to describe its value in the reward panel.
     */
    private UFOOrder buildPreviewOrder() {
        UFOOrder order = new UFOOrder();
        order.setSubTotal(subTotal);
        ArrayList<UFOLineItem> items = new ArrayList<>(BookingManager.getInstance().getLineItems());
        order.setLineItems(items);
        return order;
    }

    /**
     * Builds an open order from the worked-out amounts, the table, the note and the pick-up time,
     * turns it into a JSON body, and adds the line items. It also adds the deal when
     * sumUnpaidSubtotal meets its minimum, and the card's payment details. Without a merchant or a
     * body nothing is sent, and the submit dialog closes instead.
     */
    private void submitOrderToServer() {
        UFOLineItemBatch batch = null;
        UFOOrder order = new UFOOrder();
        order.setStatus(UFOOrderStatus.EOpen);
        order.setTableId(tableId);
        order.setNote(noteEdit.getText().toString());
        order.setTaxTotal(taxAmount);
        order.setTipAmount(tipAmount);
        order.setServiceChargeAmount(serviceChargeAmount);
        order.setPackageType(packageType);
        order.setPickUpTime(pickUpType.getSeconds());
        order.setSubTotal(subTotal);
        order.setTipPercentage(tipPercentage * 1000);
        if (merchant != null) {
            JSONObject body = null;
            try {
                body = order.postBody();
                if (body != null) {
                    ArrayList<UFOLineItem> items = new ArrayList<>(BookingManager.getInstance().getLineItems());
                    batch = new UFOLineItemBatch(items);
                    batch.addItemsInfo(body);
                    if (currentDeal != null && sumUnpaidSubtotal() >= currentDeal.getDeal().getMiniSpend()) {
                        currentDeal.putDealsInto(body);
                    }
                    if (selectedCard != null) {
                        selectedCard.putPaymentDetails(body);
                    }
                } else {
                    batch = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (body != null) {
                // When the newest active history item belongs to another merchant, the active list
                // is cleared before this merchant's order goes out.
                ArrayList<UFOData> list = HistoryHelper.getInstance().getActiveList();
                if (list != null && list.size() > 0) {
                    UFOData data = list.get(list.size() - 1);
                    if (data instanceof HistoryItem) {
                        String merchantId = ((HistoryItem) data).getMerchantId();
                        if (merchantId != null && !merchantId.equals(merchant.getId())) {
                            HistoryHelper.getInstance().clearActiveList();
                        }
                    }
                }
                // The submitted items are parked as pending before the request. The success path
                // in onRequestResult attaches them through clearUnpaidLineItems.
                BookingManager.getInstance().setPendingLineItems(batch.getItemList());
                DataHelpers.getInstance().createOrder(merchant, body);
            } else {
                cancelSubmitDialog();
            }
        } else {
            cancelSubmitDialog();
        }
    }

    /**
     * Acts only while the dialog is showing. It stops both animations before dismissing and clears
     * the reference so showSubmitDialog starts fresh.
     */
    private void cancelSubmitDialog() {
        if (submitDialog != null && submitDialog.isShowing()) {
            if (submitAnimText != null) {
                submitAnimText.stopAnimation();
            }
            if (pendingAnimation != null) {
                pendingAnimation.stop();
            }

            AppUtils.dismissDialogSafely(submitDialog);
            submitDialog = null;
        }
    }
    /**
     * Closes any earlier dialog first, so only one is ever open. The user cannot dismiss it; it
     * ends only through finishSubmitDialog or cancelSubmitDialog. The pending image's background
     * must be an AnimationDrawable, or the cast fails.
     */
    private void showSubmitDialog() {
        cancelSubmitDialog();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        View dialogLayout = View.inflate(getContext(), R.layout.dialog_order_submit, null);
        submitAnimText = (UFOAnimText)dialogLayout.findViewById(R.id.text_anim);
        submitText = (TextView)dialogLayout.findViewById(R.id.text_submit);
        pendingImage = (ImageView)dialogLayout.findViewById(R.id.image_pending);
        acceptedImage = (ImageView)dialogLayout.findViewById(R.id.image_accepted);
        builder.setView(dialogLayout);
        pendingAnimation = (android.graphics.drawable.AnimationDrawable)pendingImage.getBackground();
        pendingAnimation.start();
        submitDialog = builder.create();
        submitDialog.setCanceledOnTouchOutside(false);
        submitDialog.setCancelable(false);
        submitDialog.show();
    }

    /**
     * Clears the basket, whose reset event leaves the screen. When unpaid orders exist,
     * DataHelpers is also marked ready.
     */
    private void resetBookingAfterSubmit() {
        BookingManager.getInstance().postEvent(UFOBookingType.EResetLineItems, null);
        if (HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid) > 0) {
            DataHelpers.getInstance().setReady(true);
        }
    }

    /**
     * Run 2000 ms after a successful submit, so the sent state stays visible before the basket
     * resets.
     */
    private class ResetSubmitTask implements Runnable {
        @Override
        public void run() {
            cancelSubmitDialog();
            resetBookingAfterSubmit();
        }
    }

    /**
     * On success the dialog switches to the sent text and accepted image, and ResetSubmitTask
     * closes it later. On failure it closes at once so that error dialogs can follow. Nothing
     * happens when no dialog is showing.
     */
    private void finishSubmitDialog(boolean success) {
        if (submitDialog != null && submitDialog.isShowing()) {
            if (submitAnimText != null) {
                submitAnimText.stopAnimation();
            }
            if (pendingAnimation != null) {
                pendingAnimation.stop();
            }

            if (success) {
                if (pendingImage != null) {
                    pendingImage.setVisibility(View.GONE);
                }
                if (submitText != null) {
                    submitText.setText(R.string.dialog_order_sent);
                }
                if (acceptedImage != null) {
                    acceptedImage.setVisibility(View.VISIBLE);
                }
                App.runDelayed(new ResetSubmitTask(), 2000L);
            } else {
                AppUtils.dismissDialogSafely(submitDialog);
                submitDialog = null;
            }
        } else {
            Log.d("UFOConfirmOrderFragment", "dismissSubmitDialog mBookingDialog is null or not isShowing");
        }
    }

    /**
     * Entering a table fills the field and tableId, sets canSubmit and clicks submit again, which
     * reads the table from the field.
     */
    private void showTableNoInput() {
        TableNoInputDialog dialog = new TableNoInputDialog(getContext(), R.style.dialog);
        dialog.setListener(new TableNoInputDialog.TableNoInputListener() {
            @Override
            public void onTableNoEntered(String tableId) {
                tableNoEdit.setText(tableId);
                UFOConfirmOrderFragment.this.tableId = tableId;
                canSubmit = true;
                creditCardView.performClick();
            }
        });
        dialog.setup();
        dialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ID check

    private boolean needsIdCheck() {
        boolean id = HistoryHelper.getInstance().hasAlcoholItems();
        if (!id) {
            if (merchant != null && merchant.isUsCountry(getContext()) && BookingManager.getInstance().hasRestrictedCategory()) {
                id = true;
            }
        } else {
            id = false;
        }
        return id;
    }

    /**
     * Confirming clears idCheckRequired and clicks submit again, so the chain goes on past the ID
     * step.
     */
    private void showIdCheckDialog() {
        showConfirmDialog(R.string.alert_title_id_check, R.string.alert_message_a_server_may_need_to_check_your_id,
                new UFOBaseFragment.ActionCallback() {
                    @Override
                    public void onConfirm() {
                        idCheckRequired = false;
                        creditCardView.performClick();
                    }
                });
    }

    // End ID check
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateTipText() {
        // Rounded to the nearest whole unit: a subTotal of 1234 at 125 gives 154.25, stored as
        // 154. The summary row shows the percent and price on two lines, and the bar shows both on
        // one line.
        tipAmount = Math.round(1d * subTotal * tipPercentage / 1000);
        if (tipPriceText != null) {
            String tipStr = String.format(Locale.getDefault(), "%.1f%%\n(+%s%s)", 1f * tipPercentage / 10, currencySymbol, AppUtils.formatPrice((double) tipAmount));
            tipPriceText.setText(tipStr);
        }
        if (tipsPriceText != null) {
            String tipsStr = String.format(Locale.getDefault(), "%.1f%% (%s%s)", 1f * tipPercentage / 10, currencySymbol, AppUtils.formatPrice((double) tipAmount));
            tipsPriceText.setText(tipsStr);
        }
    }

    /**
     * Keeps the previous amount when taxRate is null. With a taxRate of 1000000 and a subTotal of
     * 1500 the amount is 150. Both views hide when the amount is zero.
     */
    private void updateEstimatedTaxText() {
        if (taxRate != null) {
            estimatedTaxAmount = Math.round(1d * subTotal * taxRate.longValue() / 10000000);
        }

        if (estimatedTaxText != null) {
            String taxStr = String.format(Locale.getDefault(), "+%s%s", currencySymbol, AppUtils.formatPrice((double) estimatedTaxAmount));
            estimatedTaxText.setText(taxStr);
            estimatedTaxText.setVisibility(estimatedTaxAmount > 0 ? View.VISIBLE : View.GONE);
            estimatedTaxLabelText.setVisibility(estimatedTaxAmount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Decides by service type and charge type. Quick services charge unless the charge type is
     * EEatIn, and table service charges unless it is ETakeAway. Hybrid service applies the
     * table-service rule to eat-in packages and the quick-service rule to others. A null rate or
     * any other service type means no charge.
     */
    private void updateServiceChargeText() {
        boolean openCharge = false;
        if (serviceChargeRate != null) {
            switch (serviceType) {
                case EQuickService:
                case EHybridQuickService:
                    if (serviceChargeType.equals(UFOServiceChargeType.EEatIn)) {
                        openCharge = false;
                    } else {
                        openCharge = true;
                    }
                    break;
                case ETableService:
                    if (serviceChargeType.equals(UFOServiceChargeType.ETakeAway)) {
                        openCharge = false;
                    } else {
                        openCharge = true;
                    }
                    break;
                case EHybridService:
                    if (packageType.equals(UFOPackageType.EEatIn)) {
                        if (serviceChargeType.equals(UFOServiceChargeType.ETakeAway)) {
                            openCharge = false;
                        } else {
                            openCharge = true;
                        }
                    } else {
                        if (serviceChargeType.equals(UFOServiceChargeType.EEatIn)) {
                            openCharge = false;
                        } else {
                            openCharge = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        String chargeStr = "";
        if (openCharge) {
            serviceChargeAmount = Math.round(1D * subTotal * serviceChargeRate.longValue() / 1000000);
            // The pattern drops trailing zeros, so 125000 gives 12.5% and 100000 gives 10%.
            DecimalFormat format = new DecimalFormat("##.####");
            String rateStr = format.format(serviceChargeRate.movePointLeft(4).doubleValue());
            chargeStr = String.format(Locale.getDefault(), "%s%%\n(%s%s%s)", rateStr, "+", currencySymbol, AppUtils.formatPrice((double)serviceChargeAmount));
        } else {
            serviceChargeAmount = 0;
        }
        if (serviceChargePriceText != null) {
            serviceChargePriceText.setText(chargeStr);
            serviceChargePriceText.setVisibility(serviceChargeAmount > 0 ? View.VISIBLE : View.GONE);
        }
        if (serviceChargeLabelText != null) {
            serviceChargeLabelText.setText(serviceChargeName);
            serviceChargeLabelText.setVisibility(serviceChargeAmount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the last menu divider when any tax, tip, service charge or estimated-tax label is
     * visible, and hides it when none is.
     */
    private void updateTaxDividerVisibility() {
        if (menuDividerView != null) {
            boolean taxVisible = taxLabelText != null && taxLabelText.getVisibility() == View.VISIBLE;
            boolean tipVisible = tipLabelText != null && tipLabelText.getVisibility() == View.VISIBLE;
            boolean serviceChargeVisible = serviceChargeLabelText != null && serviceChargeLabelText.getVisibility() == View.VISIBLE;
            boolean estimateVisible = estimatedTaxLabelText != null && estimatedTaxLabelText.getVisibility() == View.VISIBLE;
            boolean visible = taxVisible || tipVisible || serviceChargeVisible || estimateVisible;
            menuDividerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Before setupCheckout binds totalPriceText this does nothing, so totalAmount is not worked
     * out until then.
     */
    private void updateTotal() {
        if (totalPriceText != null) {
            sumTotalAmount();
            String totalStr = currencySymbol + AppUtils.formatPrice((double)totalAmount);
            totalPriceText.setText(totalStr);
        }
    }

    /**
     * A subTotal of 1500 with tax 0, tip 150, no service charge and estimated tax 150 gives 1800.
     */
    private void sumTotalAmount() {
        totalAmount = subTotal + taxAmount + tipAmount + serviceChargeAmount + estimatedTaxAmount;
    }

    /**
     * Refreshes the name and notes from the account, and leaves if there is no effective account
     * or the order was already sent. It then registers for booking events and the payment token
     * before checking free items again, so the replies reach this fragment.
     */
    @Override
    public void resumeFragment() {
        super.resumeFragment();
        updateDisplayName();
        updateNotesText();
        Account account = AppPreferences.getInstance().getAccount();
        if ((account == null || !account.isEffective() || orderSent) && host != null) {
            host.canGoBack();
        }
        BookingManager.getInstance().setListener(this);
        UFOPaymentTokenReceiver.setListener(this);
        updateDealFreeItems();
    }

    @Override
    public void updateUI() {

    }

    /**
     * Releases the table dialog, stores the tip percentage in the booking manager for the next
     * loadBookingState, and stops booking callbacks before the base class pauses.
     */
    @Override
    public void pauseFragment() {
        Log.d("UFOConfirmOrderFragment", getScreenName() + "onDismiss");
        AppUtils.hideKeyboard(getActivity());
        if (tableNoDialog != null) {
            tableNoDialog.release();
            tableNoDialog = null;
        }
        BookingManager.getInstance().postEvent(UFOBookingType.EUpdateTipPercentage, Integer.valueOf(tipPercentage));
        BookingManager.getInstance().setListener((UFOBookingListener)null);
        super.pauseFragment();
    }

    private CardPaymentData selectedCard = null;

    private boolean hasDiscountItem = false;

    /**
     * Adds the price of each entry, and summary entries add zero. MenuItemEntry.getPriceValue
     * calls setupPrice first. The addition sits in the loop update, so it runs after each next()
     * assignment and never before the first.
     */
    private void sumLineItems() {
        long sum = 0;
        if (displayEntries != null && !displayEntries.isEmpty()) {
            DisplayEntry entry;
            for (Iterator iterator = displayEntries.iterator(); iterator.hasNext(); sum += entry.getPriceValue()) {
                entry = (DisplayEntry) iterator.next();
            }
        }
        subTotal = sum;
    }

    /**
     * Same loop shape as sumLineItems, adding each entry's tax into a double that is rounded back
     * to a long.
     */
    private void sumTax() {
        double sum = 0;
        if (displayEntries != null && !displayEntries.isEmpty())
        {
            DisplayEntry entry;
            for (Iterator iterator = displayEntries.iterator(); iterator.hasNext(); sum += entry.getTaxValue())
            {
                entry = (DisplayEntry)iterator.next();
            }
        }
        taxAmount = Math.round(sum);
    }

    /**
     * Refreshes the count and price text of one row in place, without rebuilding the list.
     */
    private void bindMenuRowValues(final View row, final UFOLineItem lineItem)
    {
        TextView text = (TextView)row.findViewById(R.id.text_num);
        text.setText(AppUtils.intToString(lineItem.getCount()));
        text = (TextView)row.findViewById(R.id.text_items_price);
        text.setText(lineItem.symbol() + AppUtils.formatPrice((double)lineItem.sum()));
    }

    /**
     * Closes the submit dialog before showing the message, so the message is not hidden behind it.
     */
    private void showOrderNotConfirmed() {
        cancelSubmitDialog();
        showTitledTextDialog(
            AppUtils.getStringById(R.string.alert_title_order_not_confirmed),
            AppUtils.getStringById(R.string.alert_message_please_contact_your_server));
    }

    /**
     * Both order-creating request types share the same handling. Other request types refresh the
     * merchant rates, scripts or deal, or switch the home tab.
     */
    @Override
    protected void onRequestResult(UFORequestType requestType, UFOHttpCode httpCode, Object arg) {
        boolean success = false;

        switch (requestType)
        {
            case EBatchCreateOrder:
            case EAddCheck:
                success = httpCode == UFOHttpCode.EOk;
                if (!success)
                {
                    orderSent = false;
                    BookingManager.getInstance().setReady(false);
                    finishSubmitDialog(false);

                    switch (httpCode) {
                        case ERequestFailure:
                            showTitledDialog(R.string.text_no_network_connection,
                                    R.string.text_please_check_my_bills_later_to_see_if_your_order_is_successful_or_not);
                            break;

                        case ECannotConnectToServer:
                            showTitledDialog(R.string.text_no_network_connection,
                                    R.string.alert_message_failed_to_create_order_please_check_your_network);
                            break;

                        // A server error carries an ErrorResponse whose code picks the reaction.
                        // Limit, card and table errors show a message. Expired cards, invalid
                        // deals and invalid rewards offer a recovery dialog. Unknown codes go to
                        // handleHttpError, and a reply without an ErrorResponse shows a generic
                        // failure.
                        default: {
                            if (arg instanceof ErrorResponse) {
                                ErrorResponse error = (ErrorResponse)arg;
                                switch (error.getErrorCode()) {
                                    case EReachAuthLimit:
                                        showTitledDialog(
                                                R.string.alert_title_cannot_process_your_order,
                                                R.string.error_code_reach_authorization_limit);
                                        break;
                                    case ECaptureLimit:
                                        showUnpaidBillsDialog();
                                        break;
                                    case EInvalidReward:
                                        showInvalidRewardDialog();
                                        break;
                                    case ECardError:
                                    case EChargeError:
                                    case ERefundError:
                                    case EPreChangeError:
                                    case EAlreadyRefunded:
                                    case EAlreadyVoided:
                                    case EInvalidCardNum:
                                    case EInvalidCardExpiryDate:
                                    case ENoCustomerToken:
                                    case EAmountTooLarge:
                                    case EAmountToSmall:
                                    case EErrorStatus:
                                    case EErrorForbid:
                                        showTitledTextDialog(AppUtils.getStringById(R.string.alert_title_cannot_process_your_order), error.getErrorCode().toString());
                                        break;
                                    case ECardExpired:
                                        showExpiredCardDialog();
                                        break;
                                    case EPrintingFailed:
                                        showOrderNotConfirmed();
                                        break;
                                    case ENFTable:
                                        showTitledTextDialog(AppUtils.getStringById(R.string.alert_title_cannot_process_your_order), error.getErrorCode().toString());
                                        break;
                                    case EInvalidMiniSpent:
                                        if (merchant != null) {
                                            // The currency code and the raw minimum are joined
                                            // without price formatting.
                                            String sumStr = merchant.getCurrencyCode() + merchant.getMinSpend();
                                            String message = String.format(Locale.getDefault(), getContext().getString(R.string.error_code_invalid_mini_spent), sumStr);
                                            showSimpleMessage(message);
                                        }
                                        break;
                                    case EInvalidDealParams:
                                        showInvalidDealsDialog();
                                        break;
                                    default:
                                        handleHttpError(httpCode, arg);
                                        break;
                                }
                            } else {
                                showTitledDialog(R.string.alert_title_cannot_make_order, R.string.alert_message_failed_to_create_order_please_try_again);
                            }
                            break;
                        }
                    }
                }
                else if (arg instanceof UFOOrder) {
                    // An eat-in order counts as sent only when its status is accepted, paid or
                    // open and history confirms a valid check number. Anything else shows the
                    // not-confirmed message after the dialog closes.
                    UFOOrder order = (UFOOrder)arg;
                    if (order.getPackageType() == UFOPackageType.EEatIn) {
                        if ((order.getStatus() == UFOOrderStatus.EAccepted ||
                            order.getStatus() == UFOOrderStatus.EPaid ||
                            order.getStatus() == UFOOrderStatus.EOpen) &&
                            HistoryHelper.getInstance().hasValidCheckNumber(order)) {
                            success = true;
                            clearUnpaidLineItems();
                            saveLastCard();
                        } else {
                            success = false;
                        }
                        orderSent = success;
                        BookingManager.getInstance().setReady(success);
                        finishSubmitDialog(success);
                        if (!success) {
                            showOrderNotConfirmed();
                        }
                    } else {
                        // Other package types count as sent on any successful reply, unless
                        // partialPrint is set.
                        orderSent = !partialPrint;
                        BookingManager.getInstance().setReady(orderSent);
                        finishSubmitDialog(partialPrint ? false : success);
                        clearUnpaidLineItems();
                        saveLastCard();
                        if (partialPrint) {
                            refreshAfterPartialPrint();
                        }
                    }
                }
                break;

            case EGetMerchant:
                // Applies only to a reply about this merchant, taking the refreshed service charge
                // and tax rates and working out every amount again.
                if (arg instanceof UFOData && merchant != null && ((UFOData)arg).getId().equals(merchant.getId())) {
                    serviceChargeRate = merchant.getServiceChargePercentage();
                    taxRate = merchant.getEstimatedTaxRate();
                    refreshAll();
                }
                break;

            case EGetScript:
                if (arg instanceof Script && merchant != null) {
                    Script script = (Script)arg;
                    if (merchant.getScript(script.getId()) != null) {
                        refreshAll();
                    }
                }
                break;

            case EGetOrder:
                if (httpCode == UFOHttpCode.EOk) {
                    if (homeListener != null) {
                        homeListener.selectTab(UFOHomeTabDisplayType.EMyBills);
                    }
                }
                break;

            // A refreshed deal list may change the applicable deal, so the rows, the free items
            // and the reward panel are all rebuilt.
            case EGetDeal:
                if (httpCode == UFOHttpCode.EOk)
                {
                    currentDeal = findApplicableDeal();
                    rebuildOrderList();
                    updateDealFreeItems();
                    updateDealRewardText();
                }
                break;

            default:
                break;
        }
    }

    /**
     * EAddLineItem and ERemoveLineItem come after the posts from the row buttons and
     * updateDealFreeItems. EResetLineItems leaves the screen, and when triggered is set it also
     * switches home to the My Bills tab.
     */
    @Override
    protected void handleBookingUpdate(UFOBookingType type, boolean triggered) {
        switch (type) {
            case EAddLineItem:
            case ERemoveLineItem:
                dismissProgressDialog();
                rebuildOrderList();
                break;

            case EResetLineItems:
                dismissProgressDialog();
                resetDealDiscounts();
                if (host != null) {
                    host.canGoBack();
                }
                if (triggered && homeListener != null) {
                    homeListener.switchTab(UFOHomeTabDisplayType.EMyBills, false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles only the Bluetooth enable request. Acceptance starts table detection and refusal is
     * recorded, so bindCustomerFields can skip the request next time if hasBluetoothPermission
     * then reports false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("UFOConfirmOrderFragment", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UFODisplayType.EBlueTooth.getCode()) {
            if (resultCode == Activity.RESULT_OK) {
                showTableNoDialog();
            } else {
                AppPreferences.getInstance().setBluetoothPermissionDenied();
            }
        }
    }

    @Override
    public void onPaymentToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            if (selectedCard != null) {
                selectedCard.setApiToken(token);
            }
        }

        submitOrder("Select credit card", "Android Pay");

    }


    /**
     * Entry backed by one line item. Its price and tax come from that item, and a null item counts
     * as zero.
     */
    private class MenuItemEntry extends DisplayEntry
    {
        private UFOLineItem lineItem = null;

        MenuItemEntry(UFOLineItem item) {
            super(DisplayType.EMenu);
            lineItem = item;
        }

        UFOLineItem getLineItem() {
            return lineItem;
        }

        @Override
        long getTaxValue() {
            return lineItem != null ? lineItem.tax() : 0;
        }

        @Override
        public long getPriceValue()
        {
            if (lineItem != null)
            {
                lineItem.setupPrice();
                return lineItem.sum();
            }
            else
            {
                return 0L;
            }
        }
    }

    /**
     * Base entry for the summary rows. Its price and tax are zero, so it adds nothing to the sums
     * and only marks where rebuildOrderList puts a summary row.
     */
    private class DisplayEntry {
        private DisplayType displayType;

        DisplayEntry(DisplayType type) {
            displayType = type;
        }

        DisplayType getDisplayType() {
            return displayType;
        }

        long getTaxValue() {
            return 0;
        }

        long getPriceValue() {
            return 0;
        }
    }

    /**
     * Tags each entry so rebuildOrderList can pick its row layout. A type with no matching case
     * adds no row.
     */
    private enum DisplayType {
        EMenu(0),

        ETax(1),

        ECount(2),

        EServiceCharge(3),

        ETip(4),

        EEstimatedTax(5);

        private int code;

        DisplayType(int value) {
            code = value;
        }
    }
}
