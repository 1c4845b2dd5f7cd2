/*
 * A ViewPager whose touch and hover-intercept handlers catch IllegalArgumentException thrown
 * inside ViewPager, print its stack trace and return false. The event is then reported as not
 * handled, and the exception does not reach the caller.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class UFOViewPager extends ViewPager{
    public UFOViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean hasEvent = false;
        try {
            // If super throws, hasEvent keeps its initial false.
            hasEvent = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return hasEvent;
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        boolean hasEvent = false;
        try {
            // Same pattern for hover interception: a throw means no interception.
            hasEvent = super.onInterceptHoverEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return hasEvent;
    }
}
