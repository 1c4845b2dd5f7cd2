/*
 * Builds the two custom views from attribute sets under Robolectric and checks that each attribute
 * a layout sets ends up in the right place. For the loyalty view, each value is read back from a
 * private field by reflection. For the flow layout, the test measures and lays out two children
 * and then checks the vertical gap between the two rows.
 */
package com.obnerex.patron.app;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.obnerex.patron.R;
import com.obnerex.patron.ui.common.UFOFlowLayout;
import com.obnerex.patron.ui.common.UFOLoyaltyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** The custom views read each attribute a layout sets from the index its styleable gives it. */
@RunWith(RobolectricTestRunner.class)
public class StyleableTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own set-up activity
     * to use as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loyaltyViewReadsEachAttribute() throws Exception {
        // Each attribute gets a value no other attribute has, so reading one attribute through
        // another's index changes a value and fails an assertion. The colours differ only in their
        // last byte, and the sizes are 11 and 22.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lv_duration, "700")
                .addAttribute(R.attr.lv_earnText, "Earn")
                .addAttribute(R.attr.lv_isAnimated, "true")
                .addAttribute(R.attr.lv_lineColor, "#FF000001")
                .addAttribute(R.attr.lv_ringColor, "#FF000002")
                .addAttribute(R.attr.lv_spendText, "Spend")
                .addAttribute(R.attr.lv_spendTextColor, "#FF000003")
                .addAttribute(R.attr.lv_spendTextSize, "11px")
                .addAttribute(R.attr.lv_valueTextColor, "#FF000004")
                .addAttribute(R.attr.lv_valueTextSize, "22px")
                .build();
        UFOLoyaltyView view = new UFOLoyaltyView(activity, attrs);

        // The literals are boxed before comparison, so the field's type must match too: 700
        // becomes an Integer, 11f a Float and true a Boolean. A long or double field would fail
        // even if it held the same number.
        assertEquals(700, field(view, "duration"));
        assertEquals("Earn", field(view, "earnText"));
        assertEquals(true, field(view, "animated"));
        // 0xFF000001 is a negative int, which shows that colours are stored as plain ints with
        // their alpha byte.
        assertEquals(0xFF000001, field(view, "lineColor"));
        assertEquals(0xFF000002, field(view, "ringColor"));
        assertEquals("Spend", field(view, "spendText"));
        assertEquals(0xFF000003, field(view, "spendTextColor"));
        // A "px" dimension is not scaled by density, so 11px reads back as 11f. The spend text
        // size is kept in the field named smallTextSize, and the value text size in largeTextSize.
        assertEquals(11f, field(view, "smallTextSize"));
        assertEquals(0xFF000004, field(view, "valueTextColor"));
        assertEquals(22f, field(view, "largeTextSize"));
    }

    @Test
    public void flowLayoutSpacesWrappedRows() {
        UFOFlowLayout flow = new UFOFlowLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fl_spacing, "10px").build());
        View first = new View(activity);
        View second = new View(activity);
        // The two 80-wide children cannot share the exact 100-wide row, since 80 + 80 = 160 even
        // before any spacing. The second child therefore wraps onto a second row.
        flow.addView(first, new UFOFlowLayout.LayoutParams(80, 30));
        flow.addView(second, new UFOFlowLayout.LayoutParams(80, 30));
        // An UNSPECIFIED height lets the layout grow to as many rows as it needs. measure must
        // come before layout so that getMeasuredHeight has a value.
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());

        // If the first row starts at 0, the first child's bottom is 30, so the second row must
        // start at 40, which is 10px of spacing.
        assertEquals(first.getBottom() + 10, second.getTop());
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so each name
     * must be declared directly on the view's class. setAccessible allows private fields to be
     * read, and primitive values come back boxed.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
