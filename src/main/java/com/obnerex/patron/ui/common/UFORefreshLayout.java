/*
 * Adds pull-up load-more to a SwipeRefreshLayout that holds a ListView. attachFooter inflates a
 * footer and links the list. dispatchTouchEvent records raw Y on down and move, then on ACTION_UP
 * checks three things: the list's last item is shown with its bottom inside the list, no load is
 * running, and the finger moved up by at least the touch slop. When all hold and a listener is
 * set, setLoading(true) runs before onLoadMore. Only setLoading(false) clears the loading flag, so
 * until then later gestures do not trigger.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

public class UFORefreshLayout extends SwipeRefreshLayout {
    private ListView listView;
    private View footerView;
    private OnLoadListener loadListener;
    private boolean loading = false;
    /**
     * Raw Y of the last down and last move or up; touchSlop is set only by attachFooter.
     */
    private int downY, upY, touchSlop;

    public interface OnLoadListener {
        void onLoadMore();
    }

    public UFORefreshLayout(Context context) {
        this(context, null);
    }

    public UFORefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachFooter(Context context, ListView listView, int footerViewLayout) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        footerView = LayoutInflater.from(context).inflate(footerViewLayout, null, false);
        // The footer is added here and later removed or hidden by setLoading(false); dividers are
        // turned off so it joins the list without a line.
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        this.listView = listView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, so the distance does not depend on this view's own
                // position.
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                upY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                upY = (int) ev.getRawY();
                if (listView != null && shouldTriggerLoad()) {
                    triggerLoad();
                }
                break;
        }
        // Tracking never consumes the event; the refresh layout and list always get it.
        return super.dispatchTouchEvent(ev);
    }

    private boolean shouldTriggerLoad() {
        return isListAtBottom() && !loading && isPulledEnough();
    }

    private boolean isListAtBottom() {
        // The last visible position is compared with the adapter's last index, which counts the
        // footer once it is added; the last child's bottom must lie within the list's height.
        return listView != null
                && listView.getCount() > 0
                && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1
                && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight();
    }

    private boolean isPulledEnough() {
        // Positive only for an upward drag: down 800, up 760 and slop 24 give 40, which triggers.
        return downY - upY >= touchSlop;
    }

    private void triggerLoad() {
        if (loadListener != null) {
            setLoading(true);
            loadListener.onLoadMore();
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (this.loading) {
            // Refresh is stopped so the refresh spinner and the load footer are not shown
            // together.
            if (isRefreshing()) {
                setRefreshing(false);
            }
            // Re-adds a footer removed by an earlier setLoading(false) and scrolls to the last
            // item so it is in view.
            if (listView != null && listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
                listView.setSelection(listView.getAdapter().getCount() - 1);
            } else {
                footerView.setVisibility(VISIBLE);
            }
        } else {
            // A list with header or footer views is wrapped in HeaderViewListAdapter; then the
            // footer is removed, otherwise it is only hidden.
            if (listView != null && listView.getAdapter() instanceof HeaderViewListAdapter) {
                listView.removeFooterView(footerView);
            } else if (footerView != null) {
                footerView.setVisibility(GONE);
            }
            // Cleared so a stale distance from the finished gesture cannot count toward the next
            // check.
            downY = 0;
            upY = 0;
        }
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
