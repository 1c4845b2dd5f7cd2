/*
 * Shows the signed-in account's bills in a pull-to-refresh list, with a total due and a pay
 * button, and runs the steps to pay them. A background LoadBillsRunnable gathers pending, active
 * and unpaid history entries from HistoryHelper and sums what is payable through
 * computeBillTotals. It sorts the rows with billComparator and hands everything to
 * ListUpdateRunnable on the UI thread, which swaps listItems, bills and the totals into the
 * fragment's fields and refreshes the adapter and bottom bar. Paying goes from payBills through an
 * optional TipDialog to submitPayment, which first makes sure the merchant is cached and then
 * either pays the first order or, when a frozen order is found, goes through
 * showCaptureLimitDialog, card selection and submitCardPayment. Network replies arrive in
 * onRequestResult, which reloads the list or resumes the payment steps, and cards that need a
 * token are finished in onPaymentToken using the order id saved by showCaptureLimitDialog.
 */
package com.obnerex.patron.ui.bills;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.broadcast.PaymentTokenListener;
import com.obnerex.patron.broadcast.UFOPaymentTokenReceiver;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.CardPaymentData;
import com.obnerex.patron.data.ClaimedDeal;
import com.obnerex.patron.data.HistoryItem;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOLineItem;
import com.obnerex.patron.data.UFOLoadStatus;
import com.obnerex.patron.data.UFOOrder;
import com.obnerex.patron.data.UFOOrderItem;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.data.UFOPackageType;
import com.obnerex.patron.data.comparators.UpdatedTimeComparator;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.helpers.ScriptHelper;
import com.obnerex.patron.network.request.ErrorResponse;
import com.obnerex.patron.network.request.UFOErrorCode;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.dialog.TipDialog;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.UFOBaseDrawersFragment;
import com.obnerex.patron.ui.activities.UFOPaymentActivity;
import com.obnerex.patron.ui.home.UFOHomeTabDisplayType;
import com.obnerex.patron.ui.payment.CardSelectionDialog;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own swipe-refresh listener, and as the PaymentTokenListener that resumeFragment
 * registers with UFOPaymentTokenReceiver.
 */
public class UFOMyBillsFragment extends UFOBaseDrawersFragment implements SwipeRefreshLayout.OnRefreshListener,
    PaymentTokenListener {

  /**
   * Chosen through the EXTRA_DISPLAY_TYPE argument; EHost shows the profile button in the header,
   * and every other value shows the cancel button.
   */
  public enum BillDisplayType {
    EHost(1), EPopup(2), ENone(255);

    private int m_Value;

    BillDisplayType(int aValue) {
      m_Value = aValue;
    }

    public int getValue() {
      return m_Value;
    }

    /**
     * Linear search over the constants; an unknown int such as 7 maps to ENone, and so does 0,
     * which Bundle.getInt returns when the argument is absent.
     */
    public static BillDisplayType fromValue(int aValue) {
      for (BillDisplayType aetype : BillDisplayType.values()) {
        if (aetype.getValue() == aValue) {
          return aetype;
        }
      }
      return ENone;
    }
  }

  /**
   * The values of EStatus and EMyBill double as adapter view types, so they must stay below
   * ECount, whose value 2 getViewTypeCount reports.
   */
  private enum DisplayType {
    EStatus(0), EMyBill(1), ECount(2), ENone(255);

    private int m_Value;

    DisplayType(int aValue) {
      m_Value = aValue;
    }

    public int getValue() {
      return m_Value;
    }
  }

  /**
   * One row of the list; its type picks the layout and view holder used in getView.
   */
  private class ListItem {
    private DisplayType m_Type;

    ListItem(DisplayType aType) {
      m_Type = aType;
    }

    public DisplayType getType() {
      return m_Type;
    }
  }

  private class StatusItem extends ListItem {
    private UFOOrderStatus m_Status;

    public UFOOrderStatus getStatus() {
      return m_Status;
    }

    protected StatusItem() {
      super((DisplayType) null);
    }
  }

  /**
   * Wraps one HistoryItem; only rows of this kind are enabled, and clicking one opens the bill
   * details dialog.
   */
  private class BillItem extends ListItem {
    HistoryItem m_Bill;

    private BillItem(HistoryItem aBill) {
      super(DisplayType.EMyBill);
      m_Bill = aBill;
    }

    HistoryItem getBill() {
      return m_Bill;
    }
  }

  /**
   * Caches the row's text view on the recycled view through setTag, so findViewById runs only when
   * a row is first inflated.
   */
  private static class StatusViewHolder {
    TextView statusText;
  }

  /**
   * Holds every text view of a bill row so a recycled row can be rebound without new lookups.
   */
  private static class BillViewHolder {
    TextView statusText;
    TextView nameText;
    TextView billNoText;
    TextView priceText;
    TextView dateText;
    TextView refundText;
    TextView tipsText;
  }

  /**
   * Reads the fragment's listItems directly, so that list may only be replaced on the UI thread,
   * as ListUpdateRunnable does before calling notifyDataSetChanged.
   */
  private class BillsAdapter extends BaseAdapter {

    @Override
    public int getViewTypeCount() {
      return DisplayType.ECount.getValue();
    }

    @Override
    public int getItemViewType(int aPosition) {
      // Positions outside listItems fall back to BaseAdapter's default view type.
      if (aPosition >= 0 && aPosition < UFOMyBillsFragment.this.listItems.size()) {
        return UFOMyBillsFragment.this.listItems.get(aPosition).getType().getValue();
      }
      return super.getItemViewType(aPosition);
    }

    @Override
    public Object getItem(int aPosition) {
      if (aPosition >= 0 && aPosition < UFOMyBillsFragment.this.listItems.size()) {
        return UFOMyBillsFragment.this.listItems.get(aPosition);
      }
      return null;
    }

    @Override
    public int getCount() {
      return UFOMyBillsFragment.this.listItems.size();
    }

    @Override
    public long getItemId(int i) {
      return 0;
    }

    @Override
    public View getView(int aPos, View aConvertView, ViewGroup aParent) {
      // ListView hands back a convertView only of the same view type, so the tag can be cast to
      // the holder that matches the row type.
      if (aPos >= 0 && aPos < UFOMyBillsFragment.this.listItems.size()) {
        ListItem litem = UFOMyBillsFragment.this.listItems.get(aPos);
        switch (litem.getType()) {
          case EMyBill:
            BillViewHolder holder;
            if (aConvertView == null) {
              aConvertView =
                  LayoutInflater.from(UFOMyBillsFragment.this.getActivity()).inflate(R.layout.my_bills_order_info,
                      aParent, false);
              holder = new BillViewHolder();
              holder.nameText = (TextView) aConvertView.findViewById(R.id.text_name);
              holder.statusText = (TextView) aConvertView.findViewById(R.id.text_bill_status);
              holder.billNoText = (TextView) aConvertView.findViewById(R.id.text_bill_no);
              holder.priceText = (TextView) aConvertView.findViewById(R.id.text_price);
              holder.dateText = (TextView) aConvertView.findViewById(R.id.text_date);
              holder.refundText = (TextView) aConvertView.findViewById(R.id.text_refund_amount);
              holder.tipsText = (TextView) aConvertView.findViewById(R.id.text_tips);
              aConvertView.setTag(holder);
            } else {
              holder = (BillViewHolder) aConvertView.getTag();
            }
            if (litem instanceof BillItem) {
              HistoryItem hitem = ((BillItem) litem).getBill();
              UFOOrder ufooerder = hitem.getOrder();
              // The account name is shown on every bill row; with no account the recycled row
              // keeps the name it had before.
              Account account = AppPreferences.getInstance().getAccount();
              if (null != account) {
                holder.nameText.setText(account.getName());
              }
              UFOOrderStatus bstatus = ufooerder.getStatus();
              // default falls through to EUnpaid, so any status not listed below is shown as
              // unpaid.
              switch (bstatus) {
                default:
                case EUnpaid:
                  holder.statusText.setText(R.string.text_unpaid);
                  holder.statusText.setTextColor(AppUtils.getColorById(R.color.GC18));
                  break;
                case EClose:
                  holder.statusText.setText(R.string.text_not_accepted);
                  holder.statusText.setTextColor(AppUtils.getColorById(R.color.GC18));
                  break;
                case EOpen:
                  // For open orders the label and color come from the printed state of the items;
                  // with a null item list the recycled row keeps the status it showed before.
                  if (ufooerder.itemList() != null) {
                    int resarry[] = computeStatusColors(ufooerder.itemList());
                    holder.statusText.setText(resarry[0]);
                    holder.statusText.setTextColor(AppUtils.getColorById(resarry[1]));
                  }
                  break;
                case ECompleted:
                  holder.statusText.setText(R.string.text_completed);
                  holder.statusText.setTextColor(AppUtils.getColorById(R.color.GC19));
                  break;

                // A frozen paid order shows as partially paid; otherwise a pickup time, when
                // present, replaces the plain paid label with PICK UP followed by that time
                // string.
                case EPaid:
                  if (ufooerder.isFrozen()) {
                    holder.statusText.setText(R.string.text_partially_paid);
                    holder.statusText.setTextColor(AppUtils.getColorById(R.color.GC18));
                  } else {
                    String ptime = ufooerder.getPickUpTimeString();
                    if (!TextUtils.isEmpty(ptime)) {
                      String statustext = String.format(Locale.getDefault(), "PICK UP %1$s", ptime);
                      holder.statusText.setText(statustext);
                      holder.statusText.setTextColor(AppUtils.getColorById(R.color.GC18));
                    } else {
                      holder.statusText.setText(R.string.text_paid);
                      holder.statusText.setTextColor(AppUtils.getColorById(R.color.GC19));
                    }
                  }
                  break;

                case EAccepted:
                  if (ufooerder.isFrozen()) {
                    holder.statusText.setText(R.string.text_partially_paid);
                    holder.statusText.setTextColor(AppUtils.getColorById(R.color.GC18));
                  } else {
                    // hasRejectItem picks the accepted_s label with the GC18 color instead of the
                    // plain accepted label with GC19.
                    holder.statusText
                        .setText(ufooerder.hasRejectItem() ? R.string.text_accepted_s : R.string.text_accepted);
                    holder.statusText.setTextColor(AppUtils.getColorById(ufooerder.hasRejectItem() ? R.color.GC18
                        : R.color.GC19));
                  }
                  break;
              }

              holder.billNoText.setText(AppUtils.getOrderLabel(ufooerder));

              // Open orders get their deal discount recomputed from the item price on every bind;
              // it is stored on the order and the total recalculated only when the total is at
              // least the discount. For example a total of 500 with a deal of 600 leaves the order
              // unchanged, while a deal of 100 is stored and recalculateTotal runs.
              if (bstatus == UFOOrderStatus.EOpen) {
                long deal = calculateDealDiscount(ufooerder, hitem.getPrice());
                if (hitem.getTotal() >= deal) {
                  hitem.getOrder().setDealValue(deal);
                  hitem.recalculateTotal();
                }
              }
              String priceText = hitem.symbol() + AppUtils.formatPrice(hitem.getTotal());
              holder.priceText.setText(priceText);
              holder.dateText.setText(hitem.getDateString());
              // The refund line is visible only when the refund is positive, though its text is
              // set either way.
              holder.refundText.setVisibility(hitem.getRefund() > 0 ? View.VISIBLE : View.GONE);
              String refundText = getString(R.string.text_refund_text) + hitem.symbol() + AppUtils.formatPrice(hitem.getRefund());
              holder.refundText.setText(refundText);
              holder.tipsText.setText(getString(R.string.text_tips) + " +" +
                  hitem.symbol() + AppUtils.formatPrice(hitem.getTip()));
              // The tips line is visible only for eat-in orders.
              holder.tipsText.setVisibility(hitem.getOrder().getPackageType().equals(UFOPackageType.EEatIn) ? View.VISIBLE
                  : View.GONE);
            }
            break;

          case EStatus:
            StatusViewHolder sholder;
            // Status rows use their own layout and holder, inflated only when no view of this type
            // is recycled.
            if (aConvertView == null) {
              aConvertView =
                  LayoutInflater.from(UFOMyBillsFragment.this.getActivity()).inflate(R.layout.my_bills_status, aParent,
                      false);
              sholder = new StatusViewHolder();
              sholder.statusText = (TextView) aConvertView.findViewById(R.id.text_status);
              aConvertView.setTag(sholder);
            } else {
              sholder = (StatusViewHolder) aConvertView.getTag();
            }

            if (litem instanceof StatusItem) {
              StatusItem sitem = (StatusItem) litem;
              switch (sitem.getStatus()) {
                case EUnpaid:
                case EOpen:
                  sholder.statusText.setText(R.string.text_unpaid);
                  break;
                case EPaid:
                  sholder.statusText.setText(R.string.text_paid);
                  break;
                default:
                  break;
              }
            }
            sholder.statusText.setVisibility(View.GONE);
            break;

          default:
            break;
        }
      }
      return aConvertView;
    }

    /** Returns the status text and color resource for an open order, based on the printed state of its items. */
    private int[] computeStatusColors(ArrayList<UFOData> adatas) {
      // The flags record which printed values occur among the UFOOrderItem entries: 1 sets
      // hasStaus123, 2 sets haveopen, 0 sets hasOpenStaus0, and 3 with check index 0 sets
      // hasReject; other items and values are ignored.
      boolean haveopen = false;
      boolean hasStaus123 = false;
      boolean hasOpenStaus0 = false;
      boolean hasReject = false;
      // Index 0 holds a string resource id and index 1 a color resource id; they start as the open
      // label and GC19.
      int retcolor[] = new int[]{ R.string.text_open, R.color.GC19};
      for (UFOData data : adatas) {
        if (data instanceof UFOOrderItem) {
          UFOOrderItem orderItem = (UFOOrderItem) data;
          if (orderItem.getPrinted() == 1) {
            hasStaus123 = true;
          } else if (orderItem.getPrinted() == 2) {
            haveopen = true;
          } else if (orderItem.getPrinted() == 0) {
            hasOpenStaus0 = true;
          } else if (orderItem.getPrinted() == 3) {
            if (orderItem.getCheckIndex() == 0) {
              hasReject = true;
            }
          }
        }
      }
      // Checked in priority order: any item printed 0 keeps the open label, then a mix of 2 and 1
      // gives accepted_s, then a rejection gives not accepted, then having neither 1 nor 0 also
      // gives not accepted, as with an empty list or only 2s. Printed values 1 and 1 match no
      // branch and keep the default open label with GC19.
      if (hasOpenStaus0) {
        retcolor[0] = R.string.text_open;
        retcolor[1] = R.color.GC19;
      } else if (haveopen && hasStaus123) {
        retcolor[0] = R.string.text_accepted_s;
        retcolor[1] = R.color.GC18;
      } else if (hasReject) {
        retcolor[0] = R.string.text_not_accepted;
        retcolor[1] = R.color.GC18;
      } else if (!hasStaus123 && !hasOpenStaus0){
        retcolor[0] = R.string.text_not_accepted;
        retcolor[1] = R.color.GC18;
      }
      return retcolor;
    }

    @Override
    public boolean isEnabled(int position) {
      // Only bill rows are clickable; status rows and out-of-range positions are disabled.
      return position >= 0 && position < UFOMyBillsFragment.this.listItems.size()
          && UFOMyBillsFragment.this.listItems.get(position).getType() == DisplayType.EMyBill;
    }
  }

  /**
   * Runs on App's executor, so it builds fresh local lists and publishes them only through
   * ListUpdateRunnable on the UI thread; currencySymbol ends up as the symbol of the last bill
   * processed.
   */
  private class LoadBillsRunnable implements Runnable {
    @Override
    public void run() {
      ArrayList<ListItem> alistitems = null;
      HashMap<UFOOrderStatus, ArrayList<HistoryItem>> aorderstatusmap =
          new HashMap<>();
      ArrayList<HistoryItem> payableBills = new ArrayList<HistoryItem>();
      ArrayList<HistoryItem> hlist = null;
      ArrayList<UFOData> source = null;
      long amountDue = 0;
      long subtotal = 0;
      alistitems = new ArrayList<ListItem>();
      // Every pending entry is listed, but only those whose order is frozen count toward the
      // amount due and the payable bills.
      source = HistoryHelper.getInstance().getPendingList();
      if (source != null && !source.isEmpty()) {
        amountDue = 0;
        subtotal = 0;
        // Each source list is copied first, and the loop runs over that copy.
        source = new ArrayList<>(source);
        HistoryItem hitem;
        for (UFOData data : source) {
          if (!(data instanceof HistoryItem)) {
            continue;
          }
          hitem = (HistoryItem) data;
          // updatePrices runs for pending entries only; active and unpaid entries are used with
          // the prices they already hold.
          hitem.updatePrices();
          alistitems.add(new BillItem(hitem));
          currencySymbol = hitem.symbol();

          if (hitem.getOrder().isFrozen()) {
            long[] result = computeBillTotals(aorderstatusmap, payableBills, data);
            amountDue += result[0];
            subtotal += result[1];
          }
        }
      }
      // Every active and unpaid entry goes through computeBillTotals, which decides from its
      // status whether it adds to the totals.
      source = HistoryHelper.getInstance().getActiveList();
      if (null != source && !source.isEmpty()) {
        source = new ArrayList<>(source);
        for (UFOData data : source) {
          long[] result = computeBillTotals(aorderstatusmap, payableBills, data);
          amountDue += result[0];
          subtotal += result[1];
          if (!(data instanceof HistoryItem)) {
            continue;
          }
          HistoryItem hitem = (HistoryItem) data;
          alistitems.add(new BillItem(hitem));
          currencySymbol = hitem.symbol();
        }
      }

      source = HistoryHelper.getInstance().getListByStatus(UFOOrderStatus.EUnpaid);
      if (source != null && !source.isEmpty()) {
        source = new ArrayList<>(source);
        for (UFOData data : source) {
          long[] result = computeBillTotals(aorderstatusmap, payableBills, data);
          amountDue += result[0];
          subtotal += result[1];
          if (!(data instanceof HistoryItem)) {
            continue;
          }
          HistoryItem hitem = (HistoryItem) data;
          alistitems.add(new BillItem(hitem));
          currencySymbol = hitem.symbol();
        }
      }

      // The bills are pulled back out of the rows, sorted with billComparator, and the rows
      // rebuilt in that order; with no bills alistitems simply stays empty.
      hlist = new ArrayList<>();
      HistoryItem hitem;
      for (ListItem item : alistitems) {
        if (item instanceof BillItem) {
          hitem = ((BillItem) item).getBill();
          hlist.add(hitem);
        }
      }

      if (hlist.size() > 0) {
        Collections.sort(hlist, billComparator);
        alistitems.clear();
        for (HistoryItem item : hlist) {
          alistitems.add(new BillItem(item));
        }
      }
      // amountDue still excludes the deal discount at this point; ListUpdateRunnable subtracts it.
      App.runOnUiThread(new UFOMyBillsFragment.ListUpdateRunnable(alistitems, payableBills, amountDue, subtotal));
    }
  }

  /**
   * Returns {total, subtotal} for one entry and records the entry in aorderstatusmap under its
   * status. Open, unpaid and accepted bills, and paid ones whose order is frozen, are added to
   * payableBills. Total is price + tip + tax + service fee − discount − deal discount, less the
   * refund when the refund does not exceed it: 1000 + 150 + 80 + 0 − 50 − 0 = 1180, and a refund
   * of 200 gives 980, while a refund of 1500 leaves 1180. Subtotal is the price alone, and
   * completed or other statuses return zeros.
   */
  private long[] computeBillTotals(
      Map<UFOOrderStatus, ArrayList<HistoryItem>> aorderstatusmap, ArrayList<HistoryItem> payableBills, UFOData data) {

    long total = 0;
    long subtotal = 0;

    // A null entry adds nothing and is not recorded.
    if (data != null) {
      HistoryItem hitem = (HistoryItem) data;
      UFOOrderStatus orderStaus = hitem.getOrderStatus();
      ArrayList<HistoryItem> temphitem = aorderstatusmap.get(orderStaus);
      if (temphitem == null) {
        temphitem = new ArrayList<>();
        aorderstatusmap.put(orderStaus, temphitem);
      }
      switch (orderStaus) {
        case EOpen:
        case EUnpaid:
        case EAccepted:
          total = hitem.getPrice() + hitem.getTip()
              + hitem.getTax() + hitem.getServiceFee()
              - hitem.getDiscount() - hitem.getDealDiscount();
          if (total >= hitem.getRefund()) {
            total -= hitem.getRefund();
          }
          subtotal += hitem.getPrice();

          payableBills.add(hitem);
          break;

        case ECompleted:
          break;
        case EPaid:
          if (hitem.getOrder().isFrozen()) {
            total = hitem.getPrice() + hitem.getTip()
                + hitem.getTax() + hitem.getServiceFee()
                - hitem.getDiscount() - hitem.getDealDiscount();
            if (total >= hitem.getRefund()) {
              total -= hitem.getRefund();
            }
            subtotal += hitem.getPrice();

            payableBills.add(hitem);
          }
          break;
        default:
          break;
      }
      // The per-status list keeps each bill once, even when the same entry comes from more than
      // one source list.
      if (!temphitem.contains(hitem)) {
        temphitem.add(hitem);
      }

    }
    return new long[]{total, subtotal};
  }

  /**
   * Must run on the UI thread, since it replaces the fields the adapter reads and updates the
   * bottom bar views.
   */
  private class ListUpdateRunnable implements Runnable {
    private ArrayList<ListItem> listItems;
    private ArrayList<HistoryItem> bills;
    private long amountDue;
    private long billsSubtotal;

    ListUpdateRunnable(ArrayList<ListItem> listitems, ArrayList<HistoryItem> bills, long total, long subtotal) {
      listItems = listitems;
      this.bills = bills;
      amountDue = total;
      billsSubtotal = subtotal;
    }

    @Override
    public void run() {
      UFOMyBillsFragment.this.listItems = listItems;
      UFOMyBillsFragment.this.bills = bills;
      UFOMyBillsFragment.this.amountDue = amountDue;
      UFOMyBillsFragment.this.billsSubtotal = billsSubtotal;
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      // The deal discount is computed for the first payable bill against the combined subtotal of
      // all payable bills, and subtracted only when that bill is open and the discount does not
      // exceed the amount due. With 2000 due, a deal of 300 leaves 1700, while a deal of 2500
      // leaves 2000.
      if (bills != null && !bills.isEmpty()) {
        HistoryItem item = bills.get(0);
        long deal = calculateDealDiscount(item.getOrder(), billsSubtotal);

        if (item.getOrder().getStatus() == UFOOrderStatus.EOpen && deal <= UFOMyBillsFragment.this.amountDue) {
          UFOMyBillsFragment.this.amountDue -= deal;
        }
      }
      updateTotal();
    }
  }

  private SwipeRefreshLayout refreshLayout;
  private BillsAdapter adapter;
  private BillDisplayType displayType = BillDisplayType.ENone;

  private View emptyMenuView;
  private View emptyBillsView;
  private View bottomLayout;
  private TextView totalPriceText;
  private LinearLayout payButton;

  /**
   * amountDue is the figure shown in the bottom bar and the amount requested for a token payment.
   */
  private long amountDue;
  /**
   * Sum of the payable bills' prices, used for the tip dialog and the deal discount.
   */
  private long billsSubtotal;
  /**
   * Recomputed from the bills in computeTotals, then replaced by the choice made in the tip
   * dialog.
   */
  private long tipTotal;
  private double tipRate;

  private UpdatedTimeComparator billComparator = new UpdatedTimeComparator();
  /**
   * Payable bills from the last load, in the order computeBillTotals met them rather than the
   * sorted row order; payBills and submitPayment work on this list.
   */
  private ArrayList<HistoryItem> bills = new ArrayList<HistoryItem>();

  private ArrayList<ListItem> listItems = new ArrayList<ListItem>();
  /**
   * Prefix for the displayed total, also passed to the tip dialog.
   */
  private String currencySymbol = "";


  public String getFrozenOrderId() {
    return frozenOrderId;
  }

  public void setFrozenOrderId(String frozenOrderId) {
    this.frozenOrderId = frozenOrderId;
  }

  /**
   * Order id of the frozen order currently being paid by card, set when the capture-limit dialog
   * opens.
   */
  private String frozenOrderId = "";

  /**
   * Set by onPaymentToken so the next submitCardPayment pays with the fresh token instead of
   * asking for another; cleared once the payment request is sent.
   */
  private boolean cardSelected = false;
  /**
   * The card last chosen in the selection dialog; onPaymentToken stores the received token on it.
   */
  private CardPaymentData selectedCard = null;

  @Override
  protected String getScreenName() {
    return "UFOMyBillsFragment";
  }

  /**
   * The int is stored as EXTRA_DISPLAY_TYPE and read back by initDisplayType when the view is
   * created, so callers pass a BillDisplayType value.
   */
  public static UFOMyBillsFragment newInstance(int aDisplayType) {
    UFOMyBillsFragment myBillFragemnt = new UFOMyBillsFragment();
    Bundle args = new Bundle();
    args.putInt("EXTRA_DISPLAY_TYPE", aDisplayType);
    myBillFragemnt.setArguments(args);
    return myBillFragemnt;
  }

  private void initDisplayType() {

    Bundle args = getArguments();
    if (args != null) {
      int intType = args.getInt("EXTRA_DISPLAY_TYPE");
      displayType = BillDisplayType.fromValue(intType);
    }
  }

  @Override
  protected boolean showsBackButton() {
    return true;
  }



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The display type must be known before initViews, which picks the header button from it.
    initDisplayType();

    View parentView = inflater.inflate(R.layout.fragment_my_bills, container, false);

    // Bills are requested only when HistoryHelper is not already loading and the account is
    // effective; the rows themselves are filled later by resumeFragment or by request results.
    if (HistoryHelper.getInstance().getLoadStatus() != UFOLoadStatus.ELoading) {
      Account account = AppPreferences.getInstance().getAccount();
      if (null != account && account.isEffective()) {
        String accountId = account.getId();
        DataHelpers.getInstance().requestUserBills(accountId);
      }
    }
    initViews(parentView);

    syncBillStatus();
    return parentView;
  }

  private void initViews(View aParentView) {
    refreshLayout = (SwipeRefreshLayout) aParentView.findViewById(R.id.layout_swipe_refresh);
    refreshLayout.setOnRefreshListener(this);

    setupHeaderButtons(aParentView);
    setupListView(aParentView);
    setupBottomBar(aParentView);
  }

  /**
   * When HistoryHelper is not busy, marks it busy if at least one unpaid, pending or active entry
   * exists; a busy flag that is already set is left as it is. updateMenuVisibility reads this
   * flag.
   */
  private void syncBillStatus() {
    if (!HistoryHelper.getInstance().isBusy()) {
      int pendingCount = 0;
      pendingCount += HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid);
      pendingCount += HistoryHelper.getInstance().getPendingCount();
      pendingCount += HistoryHelper.getInstance().getActiveCount();
      HistoryHelper.getInstance().setBusy(pendingCount > 0);
    }
  }

  @Override
  public void onRefresh() {
    Account account = AppPreferences.getInstance().getAccount();
    if (null != account && account.isEffective()) {
      String accountId = account.getId();
      DataHelpers.getInstance().requestUserBills(accountId);
    } else {
      refreshLayout.setRefreshing(false);
    }
  }



  private void setupHeaderButtons(View aParentView) {
    // drawerListener and closeListener come from the base fragment and are checked for null before
    // use.
    if (displayType == BillDisplayType.EHost) {
      ImageButton profileBtn = (ImageButton) aParentView.findViewById(R.id.btn_profile);
      profileBtn.setVisibility(View.VISIBLE);
      profileBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
          if (drawerListener != null) {
            drawerListener.openProfileDrawer();
          }
        }
      });
    } else {
      ImageButton cancelBtn = (ImageButton) aParentView.findViewById(R.id.btn_cancel);
      cancelBtn.setVisibility(View.VISIBLE);
      cancelBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
          if (closeListener != null) {
            closeListener.onClose();
          }
        }
      });
    }
  }

  private void setupListView(View aParentView) {
    ListView listView = (ListView) aParentView.findViewById(R.id.list_bills);
    emptyBillsView = aParentView.findViewById(R.id.layout_empty_my_bills);
    listView.setEmptyView(emptyBillsView);
    emptyMenuView = aParentView.findViewById(R.id.layout_menu_empty);
    adapter = new BillsAdapter();
    listView.setAdapter(adapter);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View fview = view.getChildAt(firstVisibleItem);
        if (firstVisibleItem == 0 && (null == fview || fview.getTop() == 0)) {
          refreshLayout.setEnabled(true);
        } else {
          refreshLayout.setEnabled(false);
        }
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
        // Ignores positions outside the current listItems.
        if (aPosition < 0 || aPosition >= listItems.size()) {
          return;
        }
        ListItem litem = listItems.get(aPosition);
        if (litem instanceof BillItem) {
          final BillItem bitem = (BillItem) litem;
          UFOMyBillDetailsDialog dlg =
              new UFOMyBillDetailsDialog(UFOMyBillsFragment.this.getActivity(), R.style.dialog, bitem.getBill());
          dlg.show();
        }
      }
    });
  }

  private void setupBottomBar(View aParentView) {
    bottomLayout = aParentView.findViewById(R.id.layout_my_bills_bottom);
    totalPriceText = (TextView) bottomLayout.findViewById(R.id.text_total_price);
    payButton = (LinearLayout) bottomLayout.findViewById(R.id.btn_pay);
    payButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View aView) {
        payBills();

        trackEvent("My bills", "Pay bills");
      }
    });
  }

  /**
   * Does nothing without payable bills. If any bill is frozen, the tip dialog is skipped and the
   * payment is submitted with no tip; otherwise the tip dialog opens with the current totals and
   * pays with the tip the user picks.
   */
  private void payBills() {

    if (bills == null || bills.size() <= 0) {
      return;
    }
    // Refreshes tipTotal and tipRate from the bills so the tip dialog opens with them; tipRate
    // ends as the last bill's percent.
    computeTotals();
    boolean hasFrozenOrder = false;
    for (HistoryItem item : bills) {
      if (item.getOrder().isFrozen()) {
        hasFrozenOrder = true;
        break;
      }
    }
    TipDialog tipDialog = null;
    if (!hasFrozenOrder) {
      tipDialog = new TipDialog(getActivity(), amountDue, billsSubtotal, tipTotal, tipRate, currencySymbol);
      tipDialog.setListener(new TipDialog.TipSelectedListener() {
        @Override
        public void onTipSelected(double aTipPercent, long aTipTotal) {
          tipRate = aTipPercent;
          tipTotal = aTipTotal;

          submitPayment(tipRate, tipTotal);
        }
      });
      tipDialog.show();
    } else {
      submitPayment(0, 0);
    }
  }

  /**
   * The value from getFirstOrderMerchantId is used as the merchant key. When that merchant is not cached
   * it is requested, and the EGetMerchant response calls payBills again.
   */
  private void submitPayment(double aTipRate, long aTipTotal) {
    String merchantId = HistoryHelper.getInstance().getFirstOrderMerchantId();
    UFOData data = DataHelpers.getInstance().getMerchantById(merchantId);
    // With the merchant not cached yet, the progress indicator stays up until EGetMerchant arrives
    // and payBills starts over.
    if (data == null) {
      showProgress(R.string.progress_paying);
      DataHelpers.getInstance().loadRestaurant(merchantId, 0);
    } else {
      ArrayList<String> orderIds = new ArrayList<String>();
      HistoryItem frozenOrder = null;
      if (null != bills && !bills.isEmpty()) {
        // The loop stops at the first frozen bill, and the capture-limit dialog then takes over
        // from the ids gathered so far.
        for (HistoryItem item : bills) {
          if (item.getOrder().isFrozen()) {
            frozenOrder = item;
            break;
          }
          String orderId = item.getId();
          if (!TextUtils.isEmpty(orderId)) {
            orderIds.add(orderId);
          }
        }
      }
      if (frozenOrder != null) {
        showCaptureLimitDialog(frozenOrder.getOrder().getId());
      } else {
        showProgress(R.string.progress_paying);
        // Only the first collected order id is paid, with the chosen tip; the pay button stays
        // disabled until an EPaymentConfirm or EUnfreezeOrder reply turns it back on.
        DataHelpers.getInstance().payOrder(data, orderIds.get(0), aTipRate, aTipTotal);

        payButton.setClickable(false);
      }
    }
  }

  /**
   * Preselects the card saved by the last selection.
   */
  private CardPaymentData getDefaultCard() {
    return AppPreferences.getInstance().getLastCard();
  }

  /**
   * Receives the value passed to showCaptureLimitDialog. The merchant itself is looked up again
   * through getFirstOrderMerchantId.
   */
  private void showPaymentDialog(final String orderId) {
    String currentMerchantId = HistoryHelper.getInstance().getFirstOrderMerchantId();
    Merchant merchant = (Merchant) DataHelpers.getInstance().getMerchantById(currentMerchantId);
    // The dialog is built for the merchant's payment gateway, and adding a card opens the credit
    // card settings screen for that same gateway.
    final CardSelectionDialog dialog = new CardSelectionDialog(getActivity(), merchant.getPaymentGateway(), getDefaultCard());
    dialog.setOnCardSelectedListener(new CardSelectionDialog.CardSelectedListener() {
      @Override
      public void onCardSelected(CardPaymentData aSelectedCard) {
        // The chosen card is saved as the next default and kept in selectedCard for
        // onPaymentToken.
        AppPreferences.getInstance().setLastCard(aSelectedCard);
        selectedCard = aSelectedCard;

        submitCardPayment(merchant, aSelectedCard, orderId);
        trackEvent("Select credit card", "Continue");
        dialog.dismiss();
      }
    });
    dialog.setOnAddCardListener(new CardSelectionDialog.AddCardListener() {
      @Override
      public void onAddCard() {
        UFODisplayActivity.launch(getActivity(), UFODisplayType.ESettingsCreditCard, merchant.getPaymentGateway());
      }
    });
    dialog.show();

  }

  /**
   * Works in two steps for token cards: the first call asks UFOPaymentActivity for a token for
   * amountDue in the merchant's currency. The token comes back through onPaymentToken, which sets
   * cardSelected and calls this again, and this time the card's params are filled and
   * payFrozenOrder is sent.
   */
  private void submitCardPayment(Merchant merchant, CardPaymentData aCardData, String orderId) {
    JSONObject paramObject = new JSONObject();
    try {
      // A card that needs a token asks the activity for one unless a token has just been received.
      if (!aCardData.requiresToken() || cardSelected) {
        showProgress(R.string.progress_paying);
        aCardData.fillPaymentParams(paramObject);
        DataHelpers.getInstance().payFrozenOrder(merchant, orderId, paramObject);
        // Reset so the next payment needs a fresh token.
        cardSelected = false;

        payButton.setClickable(false);
      } else {
        // The cast requires the hosting activity to be a UFOPaymentActivity.
        UFOPaymentActivity homeActivity = (UFOPaymentActivity) getActivity();
        if (homeActivity != null) {
          homeActivity.requestPayment(amountDue, merchant.getCurrencyCode());
        }

      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void showCaptureLimitDialog(final String orderId) {
    // The id is stored so that onPaymentToken can resume the card payment once a token arrives.
    // getFrozenOrderId reads it back.
    setFrozenOrderId(orderId);
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setMessage(R.string.error_code_capture_limit);
    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // OK moves on to card selection only for a non-empty order id; either button closes the
        // dialog.
        if (orderId != null && orderId.length() > 0) {
          UFOMyBillsFragment.this.showPaymentDialog(orderId);
        }
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    // Touches outside the dialog do not close it.
    alert.setCanceledOnTouchOutside(false);
    alert.show();
  }

  /**
   * The bottom bar with the total and pay button is hidden without payable bills; otherwise it
   * shows the symbol followed by the formatted amountDue, so a symbol of $ with formatted text
   * 17.00 shows $17.00.
   */
  private void updateTotal() {
    if (bills == null || bills.size() <= 0) {
      bottomLayout.setVisibility(View.GONE);
    } else {
      String totalPriceString =
          String.format(Locale.getDefault(), "%s%s", currencySymbol, AppUtils.formatPrice(amountDue));
      totalPriceText.setText(totalPriceString);
      bottomLayout.setVisibility(View.VISIBLE);
    }
  }

  private void computeTotals() {
    tipTotal = 0;
    if (bills == null || bills.size() <= 0) {
      return;
    }
    for (HistoryItem item : bills) {
      tipTotal += item.getTip();
      tipRate = item.getTipPercent();
    }
  }

  @Override
  public void resumeFragment() {
    super.resumeFragment();
    App.getExecutor().execute(new UFOMyBillsFragment.LoadBillsRunnable());
    DataHelpers.getInstance().setAutoRefresh(false);

    Log.d("UFOMyBillsFragment", "onDisplay()");

    updateMenuVisibility();

    UFOPaymentTokenReceiver.setListener(this);
  }

  @Override
  public void onPaymentToken(String aToken) {
    /**
     * get new payment token for next payment through current saved card.
     */
    if (!TextUtils.isEmpty(aToken)) {
      // An empty token is ignored. Otherwise the token is marked as fresh so submitCardPayment
      // pays instead of asking again, and the order id is the one saved by showCaptureLimitDialog.
      cardSelected = true;
      selectedCard.setToken(aToken);
      String merchantId = HistoryHelper.getInstance().getFirstOrderMerchantId();
      submitCardPayment((Merchant) DataHelpers.getInstance().getMerchantById(merchantId), selectedCard, getFrozenOrderId());
    }

  }

  @Override
  public void pauseFragment() {
    super.pauseFragment();
    // Stops any pull-to-refresh spinner left running while the fragment is hidden.
    stopRefreshing(refreshLayout);
  }

  private void updateMenuVisibility() {
    // The empty-menu view is hidden while HistoryHelper is busy and shown otherwise.
    if (HistoryHelper.getInstance().isBusy()) {
      emptyMenuView.setVisibility(View.INVISIBLE);
    } else
      emptyMenuView.setVisibility(View.VISIBLE);
  }

  /**
   * Offers only the first frozen order; after a successful payment reply this runs again and
   * offers whichever frozen order is first then.
   */
  private void showFirstCaptureLimit() {
    ArrayList<String> frozenOrders = HistoryHelper.getInstance().getFrozenOrderIds();
    if (frozenOrders.size() > 0) {
      showCaptureLimitDialog(frozenOrders.get(0));
    }
  }

  @Override
  protected void onRequestResult(UFORequestType aRequestType, UFOHttpCode aCode, Object aResponse) {
    switch (aRequestType) {
      case EUnfreezeOrder:
      case EPaymentConfirm:
        payButton.setClickable(true);
        Log.d("UFOMyBillsFragment", "case EPaymentConfirm:");

        hideProgress();
        if (aCode == UFOHttpCode.EOk) {
          Log.d("UFOMyBillsFragment", "aCode == UFOHttpCode.EOk");

          // On success the list is reloaded, the tab updated, and the capture-limit dialog shown
          // for the first remaining frozen order.
          App.getExecutor().execute(new LoadBillsRunnable());

          if (tabListener != null) {
            tabListener.onTabUpdated(UFOHomeTabDisplayType.EMyBills);
          }
          updateMenuVisibility();
          showFirstCaptureLimit();
        } else {
          Log.d("UFOMyBillsFragment", "NOT aCode == UFOHttpCode.EOk");

          if (aResponse instanceof ErrorResponse) {
            UFOErrorCode errorCode = ((ErrorResponse) aResponse).getErrorCode();
            // A capture-limit error leads into the card payment steps for frozen orders instead of
            // the generic error display.
            if (errorCode == UFOErrorCode.ECaptureLimit) {
              showFirstCaptureLimit();
            } else {
              showRequestError(aCode, aResponse);
            }
          } else {
            showRequestError(aCode, aResponse);
          }

        }

        break;


      case EGetUserOrderList:
      case EGetUserBills:
        refreshLayout.setRefreshing(false);
        App.getExecutor().execute(new LoadBillsRunnable());
        Log.d("UFOMyBillsFragment", "case EGetUserOrderList:");

        updateMenuVisibility();

        if (tabListener != null) {
          tabListener.onTabUpdated(UFOHomeTabDisplayType.EMyBills);
        }
        break;
      case EGetMerchant:
        hideProgress();
        if (aCode == UFOHttpCode.EOk) {
          // The merchant is cached now, so payBills runs again and submitPayment takes its payment
          // branch.
          payBills();

          trackEvent("My bills", "Pay bills");
        } else {
          showRequestError(aCode, aResponse, aRequestType);
        }
        break;

      case EGetOrderItem:
      case EGetAllOrders:
      case EGetOrder:
        if (tabListener != null) {
          tabListener.onTabUpdated(UFOHomeTabDisplayType.EMyBills);
        }
        App.getExecutor().execute(new LoadBillsRunnable());
        break;

      default:
        break;
    }
  }

  @Override
  public void onHistoryUpdate() {
    Log.d("UFOMyBillsFragment", "historyUpdate");

    // The work is posted to the UI thread because it touches the tab listener and views; the
    // reload itself still runs on the executor.
    App.runOnUiThread(new UpdateHistoryRunnable());

  }

  private class UpdateHistoryRunnable implements Runnable {
    @Override
    public void run() {
      App.getExecutor().execute(new LoadBillsRunnable());
      if (tabListener != null) {
        tabListener.onTabUpdated(UFOHomeTabDisplayType.EMyBills);
      }
      Log.d("UFOMyBillsFragment", "UpdateHistoryRunnable  run()");
      updateMenuVisibility();
    }
  }

  /**
   * Only the first claimed deal in the order's deals array is used. A separate order holding
   * aSubtotal and the order's UFOLineItem entries is passed with that deal to ScriptHelper, which
   * computes the discount. No deals, or a JSON failure, yields 0.
   */
  private long calculateDealDiscount(UFOOrder aOrder, long aSubtotal) {
    long dealDiscount = 0;
    JSONArray dealsArray = aOrder.getDeals();
    if (null != dealsArray && dealsArray.length() > 0) {
      try {
        JSONObject clamiedJson = dealsArray.getJSONObject(0);
        if (clamiedJson != null) {
          ClaimedDeal cli = new ClaimedDeal(clamiedJson);
          UFODeal target = cli.getDeal();
          UFOOrder sameOrder = new UFOOrder();
          sameOrder.setSubTotal(aSubtotal);
          ArrayList<UFOLineItem> lineItems = new ArrayList<>();
          // Entries that are not line items are dropped, so the helper sees only line items.
          for (UFOData ldata : aOrder.getLineItems()) {
            if (ldata instanceof UFOLineItem) {
              UFOLineItem item = (UFOLineItem) ldata;
              lineItems.add(item);
            }
          }
          sameOrder.setLineItems(lineItems);
          dealDiscount = ScriptHelper.getInstance().getDealDiscount(sameOrder, target);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return dealDiscount;
  }
}
