package com.obnerex.patron.venue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.data.UFOLoadStatus;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.UFOBookingType;
import com.obnerex.patron.util.AppPreferences;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the venue and menu tests: a fixed clock, finding shown views, signing in, opening a venue. */
abstract class VenueTestBase extends PatronTestBase {

    /** Wednesday 17 June 2026, 4 pm in San Francisco: every seeded venue is open, the croissant's afternoon price applies. */
    static final long WEDNESDAY_4PM = 1781737200000L;

    /** Shadows PatronTestBase.startBackend: the stand-in's clock (and so the app's) starts at WEDNESDAY_4PM. */
    @BeforeClass
    public static void startBackend() throws Exception {
        System.setProperty("backend.now", Long.toString(WEDNESDAY_4PM));
        PatronTestBase.startBackend();
    }

    /** The first shown view with this id under root (hidden fragments keep views with the same ids). */
    static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    static List<String> texts(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    /** Builds the activity the given one started last. */
    static Activity opened(Activity from) throws Exception {
        return openedController(from).get();
    }

    static ActivityController<? extends Activity> openedController(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next.getComponent() == null) {   // e.g. the location permission request
            next = shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup();
    }

    /** The added fragment of this class, searched through the child fragment managers. */
    static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        return find(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), cls);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f) && f.isVisible()) {
                return cls.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), cls) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Starts the app near the venues and signs in on the Welcome screen a first run opens; returns home. */
    static ActivityController<? extends Activity> signedInHome() throws Exception {
        giveLocation(37.7793, -122.4193);
        ActivityController<? extends Activity> controller = launch();
        Activity home = controller.get();
        if (AppPreferences.getInstance().getAccount() != null && AppPreferences.getInstance().getAccount().isEffective()) {
            if (BookingManager.getInstance().getLineItemCount() > 0) {   // a basket an earlier test of this JVM left
                BookingManager.getInstance().postEvent(UFOBookingType.EResetLineItems, null);
                waitUntil("the basket emptied", () -> BookingManager.getInstance().getLineItemCount() == 0);
            }
            return controller;   // signed in by an earlier test of this JVM (the account lives in the app's singletons)
        }
        awaitTokenCheck();
        final Activity welcome = opened(home);
        ((EditText) shown(welcome, R.id.edit_email)).setText(EMAIL);
        shown(welcome, R.id.btn_next).performClick();
        waitUntil("the password step", () -> shown(welcome, R.id.edit_password) != null);
        ((EditText) shown(welcome, R.id.edit_password)).setText(PASSWORD);
        shown(welcome, R.id.btn_next).performClick();
        waitUntil("signed in", welcome::isFinishing);
        // The favourite venues load 3 s after sign-in; a test ending earlier would drop that delayed
        // request and leave them loading for the next tests of this JVM.
        waitUntil("the favourite venues", () -> DataHelpers.getInstance().getFavoriteMerchantsStatus() == UFOLoadStatus.EComplete);
        return controller;
    }

    /** The rows of the shown venue list, as their first text (a group title or a venue name). */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = rowTexts(list.getAdapter().getView(i, null, list));
            if (!row.isEmpty()) {
                rows.add(row.get(0));
            }
        }
        return rows;
    }

    /** The visible texts of a list row (not attached to a window, so isShown does not apply). */
    static List<String> rowTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(rowTexts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Taps the shown text, through the nearest view that takes clicks (a list row, a button). */
    static void tap(Activity activity, String text) {
        View view = shownText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError(text + " is not shown in " + texts(activity));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View shownText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shownText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the nearby venues on the Merchants tab and taps the named one. */
    static void openVenue(Activity home, String name) throws Exception {
        final ListView list = (ListView) shown(home, R.id.list_merchant);
        waitUntil("the venues", () -> rows(list).contains(name));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowTexts(list.getAdapter().getView(i, null, list)).contains(name)) {
                list.performItemClick(null, i, 0);
            }
        }
        waitUntil("the details of " + name, () -> shown(home, R.id.text_hour_content) != null || shown(home, R.id.layout_hour_content) != null);
    }

    /**
     * A finger's pull down the refresh layout. The spinner's move to its place ends the pull with a
     * refresh, but Robolectric runs the move without telling the spinner its end: told here.
     */
    static void pull(View swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 50 + 60 * i, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, 650, 0));
        settle(300);
        for (int i = 0; ((SwipeRefreshLayout) swipe).isRefreshing() && i < ((ViewGroup) swipe).getChildCount(); i++) {
            View spinner = ((ViewGroup) swipe).getChildAt(i);
            if (spinner.getClass().getSimpleName().equals("CircleImageView")) {
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(spinner);
            }
        }
    }

    /** Whether the stand-in served a request ending so since the given count of requests. */
    static boolean servedSince(int count, String request) {
        for (String served : backend.Backend.served.subList(count, backend.Backend.served.size())) {
            if (served.endsWith(request)) {
                return true;
            }
        }
        return false;
    }
}
