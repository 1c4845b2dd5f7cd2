/*
 * Draws a circular progress ring with a centred amount and two lines of smaller text under it.
 * Amounts come in as hundredths and are divided by 100. setProgress and setSpendAndEarn derive
 * progress and a sweep angle from them either directly or, when animated, through two
 * ValueAnimators that step sweepAngle and valueText up from zero and invalidate on each frame.
 * onSizeChanged sets the centre and radii that onDraw uses, so nothing is placed until the view
 * has a size. The two- and three-argument constructors read colours, text sizes, the two labels,
 * the animated flag and the duration from styled attributes.
 */
package com.obnerex.patron.ui.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obnerex.patron.R;

import java.util.Locale;

public class UFOLoyaltyView extends View {

    /**
     * Two paints are shared by every element, so onDraw sets colour, width or size before each
     * use.
     */
    private Paint strokePaint, textPaint;
    private String valueText, spendText, earnText;
    /**
     * Reused on every draw; getTextBounds overwrites them, and the value bounds also offset the
     * two lines below.
     */
    private Rect valueBounds, spendBounds, earnBounds;

    private RectF arcRect;

    private int spendTextColor, valueTextColor, ringColor, lineColor;
    private float largeTextSize, smallTextSize, progress;
    private int ringRadius, innerRadius;
    /**
     * sweepAngle is in degrees, drawn clockwise from the top; strokeWidth is the ring band width
     * from onSizeChanged.
     */
    private int sweepAngle, duration, strokeWidth;
    private int viewWidth, viewHeight;
    private boolean animated;

    private Point center;

    public UFOLoyaltyView(Context context) {
        // This constructor reads no attributes, so colours and text sizes stay 0 and animated
        // stays false.
        super(context);
        center = new Point();
        valueText = "";
        spendText = "";
        earnText = "";
        duration = 0;
        viewWidth = 0;
        viewHeight = 0;
        valueBounds = new Rect();
        spendBounds = new Rect();
        earnBounds = new Rect();
        arcRect = new RectF();
        initPaints();
    }

    public UFOLoyaltyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        center = new Point();
        valueText = "";
        spendText = "";
        earnText = "";
        duration = 0;
        viewWidth = 0;
        viewHeight = 0;
        valueBounds = new Rect();
        spendBounds = new Rect();
        earnBounds = new Rect();
        arcRect = new RectF();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UFOLoyaltyView);
        // Each colour falls back to a colour resource when the attribute is unset.
        spendTextColor = a.getColor(6, getResources().getColor(R.color.GC11));
        valueTextColor =  a.getColor(8, getResources().getColor(R.color.GC05));
        ringColor = a.getColor(4, getResources().getColor(R.color.GC04));
        lineColor = a.getColor(3, getResources().getColor(R.color.GC63));
        // Text size defaults of 15 and 18 are raw pixels, since getDimension returns its default
        // unchanged.
        smallTextSize = a.getDimension(7, 15);
        largeTextSize =  a.getDimension(9, 18);
        // A missing string attribute becomes an empty string, which keeps getTextBounds and
        // drawText in onDraw from getting null.
        spendText = a.getString(5) != null ? a.getString(5) : "";
        earnText = a.getString(1) != null ? a.getString(1) : "";
        animated = a.getBoolean(2, false);
        duration =  a.getInteger(0,0);
        initPaints();
        a.recycle();
    }

    public UFOLoyaltyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        center = new Point();
        valueText = "";
        spendText = "";
        earnText = "";
        duration = 0;
        viewWidth = 0;
        viewHeight = 0;
        valueBounds = new Rect();
        spendBounds = new Rect();
        earnBounds = new Rect();
        arcRect = new RectF();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UFOLoyaltyView);
        spendTextColor = a.getColor(6, getResources().getColor(R.color.GC11));
        valueTextColor =  a.getColor(8, getResources().getColor(R.color.GC05));
        smallTextSize = a.getDimension(7, 15);
        ringColor = a.getColor(4, getResources().getColor(R.color.GC04));
        lineColor = a.getColor(3, getResources().getColor(R.color.GC63));
        largeTextSize =  a.getDimension(9, 18);
        spendText = a.getString(5) != null ? a.getString(5) : "";
        earnText = a.getString(1) != null ? a.getString(1) : "";
        animated = a.getBoolean(2, false);
        duration =  a.getInteger(0,0);
        initPaints();
        a.recycle();
    }

    public void setProgress(float value, float balance) {
        // Inputs are in hundredths, so 2500 becomes 25.0.
        value = value / 100;
        balance = balance / 100;
        // Equal value and balance keep a full balance; otherwise the remainder is taken: value
        // 25.0 and balance 10.0 give progress 5.0.
        progress = value == balance ? balance : value % balance;

        if(animated) {
            animateSweep(balance);
            animateValueText();
        } else {
            // Both progress and balance are cut to int before scaling: progress 5.5 and balance 10
            // give 5*360/10 = 180 degrees, and a balance under 1.00 gives 0.
            sweepAngle = (int)balance > 0 ? ((int)progress*360)/(int)balance : 0;
            valueText = String.format(Locale.getDefault(), "$%.2f", progress);
            invalidate();
        }
    }

    public void setSpendAndEarn(float spend, float balance, float earn, String sign) {
        balance = balance / 100;
        earn = earn / 100;
        spend = spend / 100;
        // Progress is the remainder of spend over balance: spend 1250, balance 1000, earn 500 and
        // sign "$" give progress 2.5, "Spend $10.00" and "Earn $5.00"; the Spend line shows the
        // balance, not the spend.
        progress = spend % balance;
        spendText = String.format(Locale.getDefault(), "%s %s%.2f", "Spend", sign, balance);
        earnText = String.format(Locale.getDefault(), "%s %s%.2f", "Earn", sign, earn );
        if(animated) {
            animateSweep(balance);
            animateValueText();
        } else {
            // With progress 2.5 and balance 10 the sweep is 2.5*360/10 = 90 degrees; this branch
            // does not invalidate, so it appears on the next redraw.
            sweepAngle = balance > 0 ? (int)((progress*360)/(int)balance) : 0;
            valueText = String.format(Locale.getDefault(), "$%.2f", progress);
        }
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor =lineColor;
    }

    private void initPaints(){
        strokePaint = new Paint();
        textPaint = new Paint();
        strokePaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Thin outline at ringRadius, the inner edge of the ring band.
        strokePaint.setColor(lineColor);
        strokePaint.setStrokeWidth(5);
        canvas.drawCircle(center.x, center.y, ringRadius, strokePaint);

        strokePaint.setColor(getResources().getColor(R.color.GC64));
        strokePaint.setStrokeWidth(strokeWidth);
        // The rect is grown by half the stroke so the stroke, centred on the rect's edge, fills
        // the band from ringRadius out to ringRadius + strokeWidth, which equals innerRadius.
        arcRect.set(center.x - ringRadius - strokeWidth/2, center.y - ringRadius - strokeWidth/2,
                center.x + ringRadius + strokeWidth/2, center.y + ringRadius + strokeWidth/2);
        // Full 360-degree background track drawn before the progress arc so the arc paints over
        // it.
        canvas.drawArc(arcRect, 270, 360, false, strokePaint);

        strokePaint.setColor(ringColor);
        strokePaint.setStrokeWidth(strokeWidth);
        arcRect.set(center.x - ringRadius - strokeWidth/2, center.y - ringRadius - strokeWidth/2,
                center.x + ringRadius + strokeWidth/2, center.y + ringRadius + strokeWidth/2);
        // Progress arc from 270 degrees (top) clockwise by sweepAngle.
        canvas.drawArc(arcRect, 270, sweepAngle, false, strokePaint);

        strokePaint.setColor(lineColor);
        strokePaint.setStrokeWidth(2);
        // Thin circle at innerRadius, the outer edge of the band.
        canvas.drawCircle(center.x, center.y, innerRadius, strokePaint);

        textPaint.setTextSize(largeTextSize);
        textPaint.setColor(valueTextColor);
        textPaint.getTextBounds(valueText, 0, valueText.length(), valueBounds);
        // X is centred by subtracting half the text width; the baseline sits half the text height
        // above the centre.
        canvas.drawText(valueText, center.x - valueBounds.width()/2, center.y - valueBounds.height()/2, textPaint);

        textPaint.setTextSize(smallTextSize);
        textPaint.setColor(spendTextColor);
        textPaint.getTextBounds(spendText, 0, spendText.length(), spendBounds);
        // The spend line sits one value-text height below centre, less half its own height, and
        // keeps the small size for the earn line too.
        canvas.drawText(spendText, center.x - spendBounds.width()/2,
                center.y+valueBounds.height() - spendBounds.height()/2, textPaint);

        textPaint.getTextBounds(earnText, 0, earnText.length(), earnBounds);
        // The earn line is stacked below by adding the spend text height.
        canvas.drawText(earnText, center.x - earnBounds.width()/2,
                center.y+valueBounds.height()+spendBounds.height() - earnBounds.height()/2, textPaint);
    }

    private void animateSweep(float balance) {
        // Uses the float ratio, unlike the non-animated path in setProgress: progress 2.5 over
        // balance 10 animates from 0 to 90 degrees.
        ValueAnimator va = ValueAnimator.ofInt(0, balance > 0 ? (int) (progress * 360 / balance) : 0);
        // The duration defaults to 0 when unset, so the animator jumps to its end value.
        va.setDuration(duration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        va.start();

    }

    private void animateValueText() {
        // Runs in parallel with the sweep animation over the same duration, counting the amount up
        // from 0.00.
        ValueAnimator va = ValueAnimator.ofFloat(0, progress);
        va.setDuration(duration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float) animation.getAnimatedValue();
                valueText = String.format(Locale.getDefault(), "$%.2f", animatedValue);
                invalidate();
            }
        });
        va.start();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;
        // The band fits the shorter side less 10 pixels of margin: a 300 by 200 view gives
        // innerRadius 90, ringRadius 64 (450/7 cut to int), strokeWidth 26 and centre (150, 100).
        innerRadius = viewHeight > viewWidth ? viewWidth/2 - 10 : viewHeight/2 - 10;
        ringRadius = innerRadius * 5 / 7;
        strokeWidth = innerRadius - ringRadius;
        center.set(viewWidth /2, viewHeight /2);
    }
}
