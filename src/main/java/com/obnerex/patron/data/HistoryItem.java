/*
 * Order history row that wraps a UFOOrder. Identity, name, times, status, tax, deal, reward and
 * refund all come from the order, falling back to zero, empty or ENone when it is null. Its own
 * price fields are derived and stay at zero until recalculate runs. recalculate sums the order's
 * item prices, derives the tip and service percentages, recomputes the tip, and then computes the
 * net and pre-refund totals. Several getters are aliases of others, and update merges the order
 * only when it equals the wrapped one.
 */
package com.obnerex.patron.data;

import java.util.ArrayList;

import com.obnerex.patron.util.AppUtils;

public class HistoryItem extends UFOData {

    //================================================================================
    // Constructors
    //================================================================================

    private long itemsTotal = 0;
    /**
     * Tip and service charge as percentages of itemsTotal, set by recalculate. Both keep their
     * last value when itemsTotal is zero.
     */
    private double tipPercent = 0.0;
    private double servicePercent = 0.0;
    private long tip = 0;
    private long netTotal = 0;
    private long totalBeforeRefund = 0;
    /**
     * May be null; the delegating getters then return zero, empty or ENone.
     */
    private final UFOOrder order;

    public HistoryItem(UFOOrder order) {
        super(UFODataType.EHistoryItem);
        this.order = order;
    }

    public long getDealValue() {
        return order != null ? order.getDealValue() : 0;
    }

    /**
     * The deal the server took off. An open bill's deal is worked out on the phone instead: the
     * bills list writes it into the order and takes it off the batch's amount due.
     */
    public long getDealDiscount() { return getStatus() == UFOOrderStatus.EOpen ? 0 : getDealValue(); }

    public String getDealName() {
        return order != null ? order.getDealName() : null;
    }

    public boolean hasDeal() {
        return order != null && order.getDealValue() > 0;
    }

    public UFOOrder getOrder() {
        return order;
    }

    public String getOrderLabel() {
        return AppUtils.getOrderLabel(order);
    }

    public UFOPackageType getPackageType() {
        return order != null ? order.getPackageType() : UFOPackageType.ENone;
    }

    public double getTipPercent() {
        return tipPercent;
    }

    public long getTip() {
        // A paid order reports its own tip amount. Otherwise the tip computed by recalculate is
        // used, which is zero until that runs.
        return order != null && order.getStatus() == UFOOrderStatus.EPaid ? order.getTipAmount() : tip;
    }

    public long getNetTotal() {
        // Zero until recalculate runs.
        return netTotal;
    }

    public long getTotal() { return getNetTotal(); }

    public long getTotalBeforeRefund() {
        return totalBeforeRefund;
    }

    public long getTaxTotal() {
        return order != null ? order.getTaxTotal() : 0;

    }

    public long getTax() { return getTaxTotal(); }

    public String getServiceChargeName() {
        return order != null ? order.getServiceChargeName() : "";
    }

    public long getServiceChargeAmount() {
        return order != null ? order.getServiceChargeAmount() : 0;
    }

    public long getServiceFee() { return getServiceChargeAmount(); }

    public long getRefundTax() {
        return order != null ? order.getRefundTax() : 0;
    }

    public long getRefundAmount() {
        return order != null ? order.getRefundAmount() : 0;
    }

    public long getRefund() { return getRefundAmount(); }

    public boolean hasRefundItems() {
        return order != null && order.hasRefundItem().size() > 0;
    }

    public long getReward() {
        return order != null ? order.getReward() : 0;
    }

    public long getDiscount() { return getReward(); }

    public boolean hasReward() {
        return order != null && order.getReward() > 0;
    }

    @Override
    public String getName() {
        return order != null ? order.getMerchantName() : "";
    }

    public UFOOrderStatus getStatus() {
        return order != null ? order.getStatus() : UFOOrderStatus.ENone;
    }

    public UFOOrderStatus getOrderStatus() { return getStatus(); }

    @Override
    public boolean update(Object data) {
        boolean result = false;
        if (data instanceof HistoryItem) {
            if (super.update(data)) {
                result = true;
            }
            HistoryItem item = (HistoryItem) data;
            // Orders are merged only when equal, so an item wrapping a different order changes
            // nothing beyond the base fields. The derived totals are not recomputed here.
            if (order != null && order.equals(item.order)) {
                // order.update is called first so that short-circuiting cannot skip it when result
                // is already true.
                result = order.update(item.order) || result;
            }
        }
        return result;
    }

    @Override
    public long getCreatedTime() {
        return order != null ? order.getCreatedTime() : 0;
    }

    public String getDateString() { return getDate(); }

    @Override
    public String getDate() {
        String result = "";
        if (order != null) {
            // Uses the order's last update time, falling back to its creation time when that is 0.
            long time = getUpdatedTime();
            if (time == 0) {
                time = getCreatedTime();
            }
            // Expired orders show a short date. Otherwise takeaway orders show a short date once
            // completed, and eat-in orders once paid or completed; other statuses show date and
            // time. Any other package type, such as ENone, leaves the result empty.
            if (order.expire()) {
                result = AppUtils.formatShortDate(time);
            } else {
                switch (getPackageType()) {
                    case ETakeaway:
                    case ETakeawayEatIn:
                        result = getStatus() == UFOOrderStatus.ECompleted ? AppUtils.formatShortDate(time) : AppUtils.formatDateTimeMillis(time);
                        break;
                    case EEatIn:
                        result = getStatus() == UFOOrderStatus.EPaid || getStatus() == UFOOrderStatus.ECompleted ? AppUtils.formatShortDate(time) : AppUtils.formatDateTimeMillis(time);
                        break;
                }
            }
        }
        return result;
    }

    @Override
    public long getUpdatedTime() {
        return order != null ? order.getUpdatedTime() : 0;
    }

    public String getMerchantId() {
        return order != null ? order.getMerchantId() : "";
    }

    @Override
    public String getId() {
        return order != null ? order.getId() : "";
    }

    public ArrayList<UFOData> getItemList() {
        return order != null ? order.itemList() : null;
    }

    @Override
    public String symbol() {
        return order != null ? order.symbol() : "";
    }

    @Override
    public long getPrice() {
        return itemsTotal;
    }

    //================================================================================
    // Compute Price & Tip
    //================================================================================

    public void updatePrices() { recalculate(); }

    public void recalculateTotal() { recalculate(); }

    public void recalculate() {
        computeItemsTotal();
        if (order != null) {
            if (itemsTotal > 0) {
                // The cast to double keeps the fraction. Example: items 2000 with an order tip of
                // 300 give tipPercent 15.0.
                tipPercent = order.getTipAmount() * 100 / (double) itemsTotal;
                servicePercent = order.getServiceChargeAmount() * 100 / (double) itemsTotal;
            }
        }
        // The order of these steps matters: computeTip needs the fresh percentage, and both totals
        // need the fresh tip.
        computeTip();
        computeNetTotal();
        computeTotal();
    }

    private void computeItemsTotal() {
        itemsTotal = 0;
        if (order != null) {
            ArrayList<UFOData> itemList = order.itemList();
            if (itemList != null && !itemList.isEmpty()) {
                for (UFOData item : itemList) {
                    if (item instanceof UFOOrderItem) {
                        // Items whose printed value is 3 are left out of the total.
                        if (((UFOOrderItem) item).getPrinted() != 3)
                            itemsTotal += item.getPrice();;
                    }
                }
            }
        }
    }

    private void computeNetTotal() {
        // Example: items 2000, tip 300, tax 200, service 100, deal 150 and reward 50 give 2400.
        // The refund is taken off only when it does not exceed that figure, so a refund of 2500
        // leaves 2400.
        netTotal = itemsTotal + tip + getTaxTotal() + getServiceChargeAmount() - getDealValue() - getReward();
        if (netTotal >= getRefundAmount()) {
            netTotal -= getRefundAmount();
        }
    }

    public void computeTotal() {
        // The same sum as the net total but with no refund taken off.
        totalBeforeRefund = itemsTotal + tip + getTaxTotal() + getServiceChargeAmount() - getDealValue() - getReward();
    }

    private void computeTip() {
        if (order != null) {
            if (itemsTotal != 0) {
                // With the percentage just derived from the same itemsTotal, this returns the
                // order's tip up to rounding: round(15.0 * 2000 / 100) = 300. When itemsTotal is
                // 0, the previous tip is kept.
                tip = Math.round(tipPercent * itemsTotal / 100);
            }
        }
    }

    //================================================================================
    // Utils
    //================================================================================

    @Override
    public int hashCode() {
        // Items wrapping the same order hash alike; a null order gives 0.
        return order != null ? order.hashCode() : 0;
    }

    public boolean isExpired() {
        return order != null && order.expire();
    }

    //================================================================================
    // Date && Time Label
    //================================================================================

    public String getCreatedDateText() {
        return getCreatedTime() != 0 ? AppUtils.formatShortDate(getCreatedTime()) : "";
    }

    public String getCreatedTimeText() {
        return getCreatedTime() != 0 ? AppUtils.formatDateTimeMillis(getCreatedTime()) : "";
    }

}
