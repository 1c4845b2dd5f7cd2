/*
 * Arranges children left to right in rows, moving a child to a new row when it would pass the
 * layout's width, with a fixed vertical gap between rows taken from a styled dimension. onMeasure
 * and onLayout make the same row-breaking walk over every child that is not GONE. onMeasure adds
 * up row heights to get the layout's own height. onLayout places each child and records how many
 * children landed in each row in rowCounts. Both passes add a child's margins to its footprint
 * when its params are MarginLayoutParams, which the three generate methods return.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obnerex.patron.R;

import java.util.ArrayList;

public class UFOFlowLayout extends ViewGroup {

    /**
     * Vertical gap in pixels added between rows, never horizontally; stays 0 when the attribute is
     * absent.
     */
    private int spacing = 0;

    /**
     * Visible-child count per row from the latest onLayout pass, one entry per row in
     * top-to-bottom order; for example children 40 wide in a width of 100 give [2, 1] for three
     * children.
     */
    ArrayList<Integer> rowCounts = new ArrayList<>();

    public UFOFlowLayout(Context context) {
        this(context, null);
    }

    public UFOFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UFOFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UFOFlowLayout);
        // Index 0 of the styleable is read as a pixel size and becomes the row gap; the TypedArray
        // is recycled right after, so it must not be read again.
        spacing = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int top = paddingTop;
        // The row cursor starts at the sum of both paddings, so a row breaks once both paddings
        // plus the widths so far would pass the full width; with width 300, padding 10 and 10 and
        // children 150 wide, the first fits (170) and the second would reach 320, so it wraps.
        int childLeft = paddingLeft + paddingRight;
        int childTop = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childWidth = 0;
                int childHeight = 0;
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    // The current top is passed as height already used, so each child's available
                    // height shrinks by the rows above it.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, top);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
                    childWidth = params.leftMargin + params.rightMargin;
                    childHeight = params.topMargin + params.bottomMargin;
                } else {
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                }
                int measuredWidth = childWidth + child.getMeasuredWidth();
                int measuredHeight = childHeight + child.getMeasuredHeight();
                // The check runs before the child is counted, so it starts the row the child will
                // join; a child wider than a fresh row still triggers it, moving top down by the
                // gap with a zero-height row left behind.
                if (childLeft + measuredWidth > width) {
                    top = top + spacing + childTop;
                    childLeft = paddingLeft + paddingRight;
                    childTop = 0;
                }
                // A row is as tall as its tallest footprint, margins included.
                childTop = measuredHeight > childTop ? measuredHeight : childTop;
                childLeft = childLeft + measuredWidth;
            }
        }
        // Width is always the spec size. Height is the spec size under EXACTLY, otherwise the last
        // row's top plus its height plus bottom padding: two 50-high rows, gap 8, padding 10 each
        // give 10+50+8+50+10 = 128.
        setMeasuredDimension(width, heightMode == MeasureSpec.EXACTLY ? heightSize : top + childTop + paddingBottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int width = right - left;

        // Cleared on every pass, so the counts never pile up across layouts.
        rowCounts.clear();

        top = paddingTop;
        int childLeft = paddingLeft + paddingRight;
        int childTop = 0;
        // left is the real x where the next child's box starts, beginning at paddingLeft, while
        // childLeft is only the wrap-check cursor that also holds paddingRight.
        left = paddingLeft;
        int rowCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childRight;
                int childBottom;
                int width2 = child.getMeasuredWidth();
                int height2 = child.getMeasuredHeight();
                int childTop2 = top;
                LayoutParams layoutParams = child.getLayoutParams();
                int widthAdd = 0;
                int heightAdd = 0;
                int childLeft2;
                // The child's box is shifted by its left and top margins, while its footprint for
                // advancing and wrapping adds both margins on each axis.
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                    widthAdd = params.leftMargin + params.rightMargin;
                    heightAdd = params.topMargin + params.bottomMargin;
                    childLeft2 = left + params.leftMargin;
                    childTop2 += params.topMargin;
                    childRight = params.leftMargin + left + width2;
                    childBottom = params.topMargin + top + height2;
                } else {
                    childLeft2 = left;
                    childRight = left + width2;
                    childBottom = top + height2;
                }
                int measuredWidth = widthAdd + width2;
                int measuredHeight = heightAdd + height2;
                // On wrap the finished row's count is stored, the cursors go back to the row
                // start, and the bounds computed above are recomputed against the new top and
                // left.
                if (childLeft + measuredWidth > width) {//apply to another line
                    rowCounts.add(rowCount);
                    left = paddingLeft;
                    top = top + spacing + childTop;
                    childLeft = paddingLeft + paddingRight;
                    childTop = 0;
                    rowCount = 0;
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                        childLeft2 = left + params.leftMargin;
                        childTop2 = top + params.topMargin;
                        childRight = params.leftMargin + left + width2;
                        childBottom = params.topMargin + top + height2;
                    } else {
                        childLeft2 = left;
                        childTop2 = top;
                        childRight = left + width2;
                        childBottom = top + height2;
                    }
                }
                child.layout(childLeft2, childTop2, childRight, childBottom);
                // Counted after layout, so a wrapping child becomes the first member of the new
                // row.
                rowCount++;
                childTop = measuredHeight > childTop ? measuredHeight : childTop;
                childLeft = measuredWidth + childLeft;
                left = measuredWidth + left;
            }
        }
        // The last row is added after the loop, so the list always ends with one more entry than
        // there were wraps, and holds [0] when no child is visible.
        rowCounts.add(rowCount);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(LayoutParams p) {
        // Wrapping params in MarginLayoutParams is what lets both passes read margins through
        // their instanceof checks.
        return new ViewGroup.MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get margin attributes parsed here.
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default params come from ViewGroup and are then wrapped so margins exist for children
        // added without params.
        return new ViewGroup.MarginLayoutParams(super.generateDefaultLayoutParams());
    }
}
