/*
 * Pill-shaped add-to-cart button driven by a three-state machine. A touch-down or press() asks the
 * listener's canStartBuy(); if it agrees and the button is idle, the state becomes pushed and a
 * 300 ms ValueAnimator moves the pill's left end from 0 to width minus height, redrawing at each
 * step. When the animation ends the state becomes added. The next draw shows a plus sign in a
 * circle, switches back to reset, posts a redraw 200 ms later and marks a pending callback. That
 * later reset draw calls onBuyAnimationEnd. The listener is held weakly, so without a strong
 * reference elsewhere presses do nothing.
 */
package com.obnerex.patron.ui.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obnerex.patron.R;
import com.obnerex.patron.util.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Add-to-cart button that animates a fill and shows a plus sign when pressed.
 */
public class UFOBuyButton extends View {

    private static String TAG = "UFOAddButton";

    /**
     * States of the button
     */
    private static final int STATE_RESETED = 0;
    /**
     * The state moves in one direction only: reset, then pushed on a press, then added at the end
     * of the animation, then reset again inside the next draw.
     */
    private static final int STATE_PUSHED = 1;
    private static final int STATE_ADDED = 2;

    /**
     * Current state of the button (one from three above)
     */
    private int state = STATE_RESETED;

    /**
     * circlePaint fills the pushed pill and the plus circle, fillPaint fills the idle pill, and
     * iconPaint draws the bitmap and the plus lines.
     */
    private Paint fillPaint;
    private Paint circlePaint;
    private Paint iconPaint;

    /**
     * Set by onMeasure; all drawing and the animation range derive from these two values.
     */
    private int buttonWidth;
    private int buttonHeight;

    private Bitmap icon;
    /**
     * Set when the added state is drawn and consumed by the next reset draw, so onBuyAnimationEnd
     * runs once per completed buy.
     */
    private boolean pendingCallback = false;

    /**
     * X of the pill's left end, written by the animator on every frame and read by drawPill.
     */
    private int slideOffset;

    /**
     * A weak reference, so the button does not keep the listener alive; once it is collected,
     * presses start nothing and the end callback is dropped.
     */
    private WeakReference<OnUFOBuyButtonListener> listenerRef;

    public UFOBuyButton(final Context context) {

        super(context);
        initPaints(context);
    }

    public UFOBuyButton(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        initPaints(context);
    }

    public UFOBuyButton(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
        initPaints(context);
    }

    public void setOnUFOBuyButtonListener(final OnUFOBuyButtonListener listener) {

        // Each call replaces the previous listener.
        listenerRef = new WeakReference<>(listener);
    }

    private void initPaints(final Context context) {

        buttonWidth = this.getWidth();
        buttonHeight = this.getHeight();

        //button background
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(AppUtils.getColorById(R.color.GC08));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(AppUtils.getColorById(R.color.GC00));

        //icon
        iconPaint = new Paint();
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setAntiAlias(true);
        icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.add_to_cart);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(final Canvas canvas) {

        // The icon is drawn at the top-left before the state shapes, so they paint over it where
        // they overlap.
        canvas.drawBitmap(
            icon,
            0,
            0,
            iconPaint
        );

        switch (state) {
            case STATE_RESETED:
                //draw the idle pill
                drawPill(
                    canvas,
                    fillPaint
                );

                // Only true after an added frame, so the callback comes 200 ms after the plus sign
                // appears. The flag is cleared even when the listener has been collected.
                if (pendingCallback && listenerRef != null) {
                    final OnUFOBuyButtonListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onBuyAnimationEnd();
                    }
                    pendingCallback = false;
                }
                break;

            case STATE_PUSHED:
                //draw the one with background
                drawPill(
                    canvas,
                    circlePaint
                );
                break;

            case STATE_ADDED:
                //draw the added state with the plus sign
                drawCheck(canvas);
                // The state is reset inside the draw itself; the plus sign stays on screen until
                // the redraw posted below, which sees the reset state.
                state = STATE_RESETED;
                //change to normal one in 200 ms

                this.postInvalidateDelayed(200);
                pendingCallback = true;
                break;

            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
    */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        buttonWidth = measureSize(widthMeasureSpec, true);
        buttonHeight = measureSize(heightMeasureSpec, false);

        setMeasuredDimension(
            buttonWidth,
            buttonHeight
        );
    }

    /**
     * EXACTLY keeps the spec size. Otherwise the size is the suggested minimum plus padding,
     * capped by the limit under AT_MOST; with UNSPECIFIED it is left uncapped.
     */
    private int measureSize(final int measureSpec, final boolean isWidth) {

        final int mode = MeasureSpec.getMode(measureSpec);
        final int size = MeasureSpec.getSize(measureSpec);
        int pad = 0;
        int newSize = size;

        if (isWidth) {
            pad = getPaddingLeft() + getPaddingRight();
        } else {
            pad = getPaddingTop() + getPaddingBottom();
        }

        if (mode == MeasureSpec.EXACTLY) {
            //nothing
        } else {
            if (isWidth) {
                newSize = getSuggestedMinimumWidth() + pad;
            } else {
                newSize = getSuggestedMinimumHeight() + pad;
            }

            if (mode == MeasureSpec.AT_MOST) {
                if (isWidth) {
                    newSize = Math.min(newSize, size);
                } else {
                    newSize = Math.min(newSize, size);
                }
            }
        }

        return newSize;
    }


    /**
     * For a 200x60 button, slideOffset runs from 0 to 140 over 300 ms. The pushed pill shrinks
     * from full width to a single 60 px circle at the right end.
     */
    private void startAnimation() {

        //Slide the partial circle to the right to draw animate filling effect
        final ValueAnimator animation = ValueAnimator.ofInt(
            0,
            buttonWidth - buttonHeight
        );
        animation.setDuration(300);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //set left bound for pushed partial circle
                slideOffset = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // ValueAnimator also calls onAnimationEnd after a cancel, so a cancelled animation
                // still moves to the added state.
                state = STATE_ADDED;
                //change to the added state when reached the end
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();
    }

    /**
     * Draw a pill shape in given paint
     */
    private void drawPill(final Canvas canvas,
                          final Paint paint) {

        // The pill is a half disc on the left, centred at slideOffset + height/2, plus a rectangle
        // up to the right half disc's centre, plus the arc at the right end. For 200x60 at offset
        // 0 this gives a disc over 0..60, a rectangle over 30..170 and an arc over 140..200.
        canvas.drawArc(
            new RectF(
                slideOffset,
                0,
                slideOffset + buttonHeight,
                buttonHeight
            ),
            90,
            180,
            false,
            paint
        );

        //draw rectangle to fill
        canvas.drawRect(
            new RectF(
                slideOffset + buttonHeight / 2,
                0,
                buttonWidth - buttonHeight / 2,
                buttonHeight
            ),
            paint
        );

        //draw the partial circle at the right end
        canvas.drawArc(
            new RectF(
                buttonWidth - buttonHeight,
                0,
                buttonWidth,
                buttonHeight
            ),
            180,
            270,
            false,
            paint
        );
    }

    /**
     * Draw a plus sign in a filled circle
     */
    private void drawCheck(final Canvas canvas) {

        // For 200x60: a circle centred at (170, 30) with radius 30, a vertical line at x 170 from
        // y 15 to 45, and a horizontal line at y 30 from x 155 to 185. The quarter sizes come from
        // integer division.
        canvas.drawCircle(
            buttonWidth - buttonHeight / 2,
            buttonHeight / 2,
            buttonHeight / 2,
            circlePaint
        );
        canvas.drawLine(
            buttonWidth - buttonHeight / 2,
            buttonHeight / 4,
            buttonWidth - buttonHeight / 2,
            buttonHeight / 4 * 3,
            iconPaint
        );
        canvas.drawLine(
            buttonWidth - buttonHeight / 2 - buttonHeight / 4,
            buttonHeight / 2,
            buttonWidth - buttonHeight / 4,
            buttonHeight / 2,
            iconPaint
        );
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Only ACTION_DOWN starts a press; the return value is left to View, so the press starts
        // whether or not the view is clickable.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                beginPress();
                break;
        }

        return super.onTouchEvent(e);
    }

    /**
     * Programmatically invoke the action of pushing down the add button.
     */
    public void press() {

        beginPress();
    }

    /**
     * A press needs a live listener, its consent and the reset state; taps during an animation or
     * before a listener is set are ignored. canStartBuy() is asked before the state check, so it
     * is called on every press, even mid-animation.
     */
    private void beginPress() {

        if (listenerRef != null) {
            final OnUFOBuyButtonListener listener = listenerRef.get();
            if (listener != null &&
                listener.canStartBuy() &&
                state == STATE_RESETED) {

                state = STATE_PUSHED;
                startAnimation();
            }
        }
    }

    public interface OnUFOBuyButtonListener {

        /**
         * Returns true if animation to complete buy can be started.
         */
        boolean canStartBuy();

        /**
         * Invoked when buy animation completes.
         */
        void onBuyAnimationEnd();
    }
}
