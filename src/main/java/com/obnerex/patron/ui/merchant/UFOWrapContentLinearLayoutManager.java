/*
 * A LinearLayoutManager that differs only in layout: onLayoutChildren catches an
 * IndexOutOfBoundsException thrown by the superclass pass, prints its stack trace, and returns
 * normally instead of propagating it. Each constructor just forwards to the matching
 * LinearLayoutManager constructor.
 */
package com.obnerex.patron.ui.merchant;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class UFOWrapContentLinearLayoutManager extends LinearLayoutManager {

    public UFOWrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public UFOWrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public UFOWrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
