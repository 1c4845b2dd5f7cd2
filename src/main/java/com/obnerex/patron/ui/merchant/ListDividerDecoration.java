/*
 * Draws a drawable divider after each visible child of a RecyclerView and reserves room for it.
 * getItemOffsets adds the drawable's intrinsic height below each item (vertical) or its intrinsic
 * width to the right (horizontal). onDraw then paints the drawable into that gap, spanning the
 * parent's width or height less its padding. The orientation chosen at construction picks which of
 * the two paths both methods take.
 */
package com.obnerex.patron.ui.merchant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obnerex.patron.util.AppUtils;

class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    /**
     * Holds LinearLayoutManager.HORIZONTAL or VERTICAL only, because setOrientation rejects other
     * values. So every non-vertical branch below means horizontal.
     */
    private int orientation;

    ListDividerDecoration(Context context, @DrawableRes int drawableId, int orientation) {
        divider = AppUtils.getDrawableById(drawableId);
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        // Any other value throws before the field changes, so a failed call keeps the previous
        // orientation.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        super.onDraw(c, parent);

        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        // The divider spans the content width between the parent's paddings, not each child's own
        // width.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just past the child's bottom margin. For example, with child
            // bottom 100, bottomMargin 4 and a 2px-high drawable, it covers y 104 to 106.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // This mirrors the vertical case on the x axis. Right edge plus right margin is where
            // the drawable's intrinsic width begins.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Only the bottom or right edge is inset, which is exactly the space the draw methods
            // paint into. Every item gets the gap, including the last one.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
