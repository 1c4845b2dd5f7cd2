/*
 * Page transformer for the deal pager that gives a stacked swipe. A page leaving to the left
 * slides at half the normal speed, while the page coming in from the right is raised to the front
 * and moves normally over it. The translation distance comes from the first page width that is
 * non-zero and is kept afterwards.
 */
package com.obnerex.patron.ui.deals;

import android.animation.FloatEvaluator;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class UFOTransformer implements ViewPager.PageTransformer {
    private Interpolator interpolator = new LinearInterpolator();
    private float offsetRatio = 0.5f;
    private int translationRange;
    private FloatEvaluator evaluator = new FloatEvaluator();

    @Override
    public void transformPage(View page, float position) {
        // Resetting first means a page back at position 0 or to the right keeps no translation
        // from an earlier left swipe.
        page.setTranslationX(0.0f);

        if (position == 0) {
            return;
        }

        if (position < 0.0f) {
            applyTranslation(page, position);
        } else if (position > 0.0f) {
            bringToFrontIfNeeded(page);
        }
    }

    private void bringToFrontIfNeeded(View page) {
        // bring this to front if necessary
        final ViewGroup group = (ViewGroup) page.getParent();
        final int count = group.getChildCount();
        if (group.indexOfChild(page) != count - 1) {
            page.bringToFront();
            // Before KITKAT, bringToFront takes visible effect only after a layout request and an
            // invalidate of the parent.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                page.requestLayout();
                group.invalidate();
            }
        }
    }

    private void applyTranslation(View page, float position) {
        int width = page.getWidth();
        // Cached after the first use; while the page width is 0 the result is 0, which still
        // passes the <= 0 test, so it is computed again next time.
        if (translationRange <= 0) {
            translationRange = (int) (page.getWidth() * offsetRatio);
        }
        final float translationX;

        if (position < 0) {
            float adjPosition = interpolator.getInterpolation(Math.abs(position));
            translationX = -evaluator.evaluate(adjPosition, 0, width - translationRange);
        } else {
            float adjPosition = interpolator.getInterpolation(position);
            translationX = evaluator.evaluate(adjPosition, 0, width - translationRange);
        }
        // Width 1000 at position -0.4 gives range 500 and evaluate 200, so translationX is -200 +
        // 400 = 200; ViewPager already shifts the page by -400, leaving it at -200, half the
        // normal distance.
        page.setTranslationX(translationX + -page.getWidth() * position);
    }
}
