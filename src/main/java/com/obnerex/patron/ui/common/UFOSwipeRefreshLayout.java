/*
 * A SwipeRefreshLayout that stops intercepting a gesture once it turns horizontal, leaving it to
 * its children. On each move it compares distances from the down point. When the horizontal
 * distance is more than the touch slop and more than the vertical, it marks the gesture horizontal
 * and returns false. That mark holds until up or cancel.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class UFOSwipeRefreshLayout extends SwipeRefreshLayout {
    private float downX;
    private float downY;
    private final int touchSlop;
    private boolean isHorizontalDrag;

    public UFOSwipeRefreshLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public UFOSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture records its start and clears the mark; down still reaches super so
                // a vertical pull can be tracked.
                downY = event.getY();
                downX = event.getX();
                isHorizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once marked horizontal, the rest of the gesture is never intercepted.
                if (isHorizontalDrag) {
                    return false;
                }

                float currentY = event.getY();
                float currentX = event.getX();
                float xDiff = Math.abs(currentX - downX);
                float yDiff = Math.abs(currentY - downY);

                // With slop 16, dx 20 and dy 5 mark the gesture horizontal; dx 20 and dy 25 leave
                // it to super.
                if (xDiff > touchSlop && xDiff > yDiff) {
                    isHorizontalDrag = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset at the end so the next gesture starts undecided.
                isHorizontalDrag = false;
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
