/*
 * Draws a rounded-rectangle drop shadow into a bitmap and installs it as the background of this
 * FrameLayout. The constructors read the shadow attributes, then pad the layout by blur radius
 * plus offset so that children sit inside the shadowed area. When the size changes, or layout runs
 * while shadowDirty is set, updateShadowBackground renders a new bitmap at the view's size through
 * createShadowBitmap and sets it as the background. shadowDirty is cleared before each rebuild.
 * invalidateOnSizeChanged decides whether a resize rebuilds a background that already exists.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obnerex.patron.R;

/**
 * Provides ability to draw a shadow around a view. The shadow is drawn into a bitmap
 * that is set as the background of this layout.
 */
public class ShadowLayout extends FrameLayout {

    /**
     * Shadow geometry in pixels and the shadow colour, filled by readAttributes; they feed both
     * the padding set in initAttributes and every bitmap made by createShadowBitmap.
     */
    private float cornerRadius;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;

    /**
     * Specifies wheter the shadow is invalidated when size of the layout changes
     */
    private boolean invalidateOnSizeChanged = true;

    /**
     * Specifies wheter the shadow is invalidated on the next size change
     */
    private boolean shadowDirty = false;

    public ShadowLayout(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ShadowLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#getSuggestedMinimumWidth()
     */
    @Override
    protected int getSuggestedMinimumWidth() {

        // Returning 0 stops the background bitmap, which is as large as the view, from raising the
        // minimum size; View would otherwise take the background drawable's minimum size, and the
        // view could not shrink below its last size.
        return 0;
    }

    /*
    * (non-Javadoc)
    * @see android.view.View#getSuggestedMinimumHeight()
   */
    @Override
    protected int getSuggestedMinimumHeight() {

        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
   */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        // A rebuild needs a non-empty size, because Bitmap.createBitmap rejects a zero width or
        // height. It also needs one of three things: no background yet, rebuild on every resize
        // allowed, or a rebuild pending. With invalidateOnSizeChanged false, a view growing from
        // 100x50 to 200x50 keeps its first bitmap, scaled by the drawable to the new bounds.
        if (w > 0 && h > 0 && (this.getBackground() == null || invalidateOnSizeChanged || shadowDirty)) {
            // Cleared first, so the onLayout that follows in the same pass does not render the
            // bitmap a second time.
            shadowDirty = false;
            updateShadowBackground(w, h);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
    */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        // Handles a pending rebuild that onSizeChanged did not take because the size stayed the
        // same; the size comes from the layout bounds.
        if (shadowDirty) {
            shadowDirty = false;
            updateShadowBackground(right - left, bottom - top);
        }
    }

    /**
     * Specifies wheter the shadow is invalidated when size of the layout changes
     */
    public void setInvalidateShadowOnSizeChanged(final boolean invalidateShadowOnSizeChanged) {

        // Takes effect at the next onSizeChanged; the current background is not rebuilt.
        invalidateOnSizeChanged = invalidateShadowOnSizeChanged;
    }

    /**
     * Reads shadow attributes from the view XML definition and applies them to this
     * view. Also sets initial padding to this view.
     */
    private void initAttributes(final Context context, final AttributeSet attrs) {

        readAttributes(context, attrs);

        // Each side gets blur radius plus the absolute offset, truncated to int, on both sides
        // whatever the offset's sign. For example, radius 8.5 and dx -3 give 11 px left and right.
        final int xPadding = (int) (shadowRadius + Math.abs(shadowDx));
        final int yPadding = (int) (shadowRadius + Math.abs(shadowDy));

        setPadding(xPadding, yPadding, xPadding, yPadding);
    }

    private void updateShadowBackground(final int w,
                                        final int h) {

        final Bitmap bitmap = createShadowBitmap(
            w,
            h,
            cornerRadius,
            shadowRadius,
            shadowDx,
            shadowDy,
            shadowColor,
            0
        );

        final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

        // Either call replaces the old background; getBackground() is then non-null, which
        // onSizeChanged checks before later rebuilds.
        if (Build.VERSION.SDK_INT <= 16) {
            setBackgroundDrawable(bitmapDrawable);
        } else {
            setBackground(bitmapDrawable);
        }
    }

    private void readAttributes(final Context context, final AttributeSet attrs) {

        final TypedArray a = obtainAttributes(
            context,
            attrs,
            R.styleable.shadow_layout
        );

        if (a != null) {

            try {

                // The indices are positions in R.styleable.shadow_layout: 0 corner radius, 1 dx, 2
                // dy, 3 colour, 4 shadow radius. Reordering that array changes which value lands
                // in which field.
                cornerRadius = a.getDimension(0,
                    getResources().getDimension(R.dimen.default_radius));
                // The blur radius falls back to the same default_radius dimension as the corner
                // radius.
                shadowRadius = a.getDimension(4, getResources().getDimension(R.dimen.default_radius));
                shadowDx = a.getDimension(1, 0f);
                shadowDy = a.getDimension(2, 0f);
                shadowColor = a.getColor(3, getResources().getColor(R.color.GC27));

            } finally {
                // In finally, so the TypedArray is recycled even if one of the lookups throws.
                a.recycle();
            }
        }
    }

    private TypedArray obtainAttributes(final Context context,
                                        final AttributeSet attrs,
                                        final int[] styledAttrsDeclaration) {

        return context.obtainStyledAttributes(attrs, styledAttrsDeclaration, 0, 0);
    }

    private Bitmap createShadowBitmap(final int w,
                                      final int h,
                                      final float cornerRadius,
                                      final float shadowRadius,
                                      final float dx,
                                      final float dy,
                                      final int shadowColor,
                                      final int fillColor) {

        // ALPHA_8 stores only an alpha value per pixel, so the hue of shadowColor is not kept in
        // the bitmap, only its coverage.
        final Bitmap output = Bitmap.createBitmap(
            w,
            h,
            Bitmap.Config.ALPHA_8
        );
        final Canvas canvas = new Canvas(output);

        // Inset by the blur radius on every side so the blur fits in the bitmap; w 200, h 100 and
        // radius 10 give 10,10,190,90.
        final RectF shadowRect = new RectF(
            shadowRadius,
            shadowRadius,
            w - shadowRadius,
            h - shadowRadius
        );

        // Either sign of dy insets top and bottom by |dy|, so the shifted shadow still fits. With
        // dy 4 the example becomes 10,14,190,86. The layer is drawn 4 px lower, so its blurred
        // bottom reaches 86 + 4 + 10 = 100, exactly h.
        if (dy > 0) {

            shadowRect.top += dy;
            shadowRect.bottom -= dy;
        } else if (dy < 0) {

            shadowRect.top += Math.abs(dy);
            shadowRect.bottom -= Math.abs(dy);
        }

        // Same inset for dx on left and right, so a shadow shifted either way stays inside the
        // bitmap's width.
        if (dx > 0) {

            shadowRect.left += dx;
            shadowRect.right -= dx;
        } else if (dx < 0) {

            shadowRect.left += Math.abs(dx);
            shadowRect.right -= Math.abs(dx);
        }

        final Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);

        shadowPaint.setColor(fillColor);
        shadowPaint.setStyle(Paint.Style.FILL);

        // In the layout editor preview no shadow layer is set, so only the fill is drawn there.
        if (!isInEditMode()) {
            shadowPaint.setShadowLayer(
                shadowRadius,
                dx,
                dy,
                shadowColor
            );
        }
        // The same corner radius is used on both axes, giving circular corners.
        canvas.drawRoundRect(
            shadowRect,
            cornerRadius,
            cornerRadius,
            shadowPaint
        );

        return output;
    }
}
