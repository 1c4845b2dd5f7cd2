/*
 * Centres a left compound drawable and the text together by shifting the canvas before TextView
 * draws. The shift is half of the view width minus the text width, the drawable's intrinsic width
 * and the drawable padding. For example, width 300, text 100, icon 24 and padding 8 give a
 * bodyWidth of 132 and an 84 px shift.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class UFODrawableCenterTextView extends TextView {

    public UFODrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UFODrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UFODrawableCenterTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        final Drawable[] drawables = getCompoundDrawables();

        //If user set the icon, adjust it
        if (drawables != null) {

            // Index 0 is the left drawable; only it triggers the shift.
            final Drawable leftDrawable = drawables[0];

            if (leftDrawable != null) {

                float textWidth = this.getPaint().measureText(getText().toString());
                int drawablePadding = this.getCompoundDrawablePadding();
                float drawableWidth = leftDrawable.getIntrinsicWidth();

                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                canvas.translate((this.getWidth() - bodyWidth) / 2, 0);
            }
        }

        super.onDraw(canvas);
    }
}
