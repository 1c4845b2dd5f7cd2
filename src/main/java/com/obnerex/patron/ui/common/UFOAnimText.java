/*
 * Draws a row of up to three small dots near the bottom edge and redraws itself once a second,
 * cycling the dot count 0, 1, 2, 3, 0. onMeasure derives dotRadius from the smaller measured side,
 * and all dot sizes and positions scale from it. Each onDraw draws dotCount dots, advances the
 * count and posts the next redraw one second later, so the loop keeps itself running.
 * stopAnimation clears the animating flag, and the next draw then neither draws nor posts.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.obnerex.patron.R;
import com.obnerex.patron.util.AppUtils;

public class UFOAnimText extends View {

    /**
     * dotCount is the current frame from 0 to 3 and starts at 0, so the first frame is blank.
     * dotRadius is half the smaller measured side.
     */
    private TextPaint dotPaint;
    private int dotCount;
    private int dotRadius;
    /**
     * No method in this class sets this back to true, so a stopped view stays stopped.
     */
    private boolean animating = true;

    public UFOAnimText(final Context context) {

        super(context);
        initPaint();
    }

    public UFOAnimText(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        initPaint();
    }

    public UFOAnimText(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {

        final Resources res = this.getResources();

        dotPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.density = res.getDisplayMetrics().density;
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(AppUtils.getColorById(R.color.GC31));
        dotPaint.setAntiAlias(true);
    }

    /*
    * (non-Javadoc)
    * @see android.view.View#onMeasure(int, int)
   */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        setMeasuredDimension(
            measureSize(widthMeasureSpec, true),
            measureSize(heightMeasureSpec, false)
        );

        final int width = measureSize(widthMeasureSpec, true);
        final int height = measureSize(heightMeasureSpec, false);

        // Half the smaller side: a 90x24 view gives 12. Dots then have radius 12 / 6 = 2, centres
        // at y = 24 - 2 = 22 and x = 6, 18 and 30, so each touches the bottom edge. Integer
        // division truncates, so a dotRadius of 10 gives dots of radius 1.
        dotRadius = height > width ? width / 2 : height / 2;
    }

    /**
     * EXACTLY keeps the spec size. Otherwise the size starts at the suggested minimum plus
     * padding; under AT_MOST the width takes the larger of that and the limit, and the height the
     * smaller. With no padding or background, wrap_content under a 300 px limit gives width 300
     * and height 0.
     */
    private int measureSize(final int measureSpec, final boolean isWidth) {

        final int mode = MeasureSpec.getMode(measureSpec);
        int pad = 0;
        int size = MeasureSpec.getSize(measureSpec);

        if (isWidth) {
            pad = getPaddingLeft() + getPaddingRight();
        } else {
            pad = getPaddingTop() + getPaddingBottom();
        }

        if (mode == MeasureSpec.EXACTLY) {
            //nothing
        } else {
            if (isWidth) {
                size = getSuggestedMinimumWidth() + pad;
            } else {
                size = getSuggestedMinimumHeight() + pad;
            }

            if (mode == MeasureSpec.AT_MOST) {
                if (isWidth) {
                    size = Math.max(size, MeasureSpec.getSize(measureSpec));
                } else {
                    size = Math.min(size, MeasureSpec.getSize(measureSpec));
                }
            }
        }

        return size;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     *
     * Draws up to three dots, one more each second, then starts over.
     */
    @Override
    protected void onDraw(final Canvas canvas) {

        if (animating) {
            if (dotCount == 1) {
                canvas.drawCircle(
                    dotRadius / 2,
                    dotRadius * 2 - dotRadius / 6,
                    dotRadius / 6,
                    dotPaint
                );
            } else if (dotCount == 2) {
                canvas.drawCircle(
                    dotRadius / 2,
                    dotRadius * 2 - dotRadius / 6,
                    dotRadius / 6,
                    dotPaint
                );
                canvas.drawCircle(
                    dotRadius * 3 / 2,
                    dotRadius * 2 - dotRadius / 6,
                    dotRadius / 6,
                    dotPaint
                );
            } else if (dotCount == 3) {
                canvas.drawCircle(
                    dotRadius / 2,
                    dotRadius * 2 - dotRadius / 6,
                    dotRadius / 6,
                    dotPaint
                );
                canvas.drawCircle(
                    dotRadius * 3 / 2,
                    dotRadius * 2 - dotRadius / 6,
                    dotRadius / 6,
                    dotPaint
                );
                canvas.drawCircle(
                    dotRadius * 5 / 2,
                    dotRadius * 2 - dotRadius / 6,
                    dotRadius / 6,
                    dotPaint
                );
            }

            // Advances 0 to 1 to 2 to 3 to 0; the 0 frame is blank, so a full cycle takes four
            // seconds.
            dotCount = dotCount >= 3 ? 0 : dotCount + 1;
            // Each draw posts exactly one more redraw while animating, and that is what drives the
            // loop.
            postInvalidateDelayed(1000);
        }
    }

    /**
     * Takes effect at the next draw: the redraw already posted still runs onDraw, which then draws
     * nothing and posts nothing, clearing the dots.
     */
    public void stopAnimation() {

        animating = false;
    }

}
