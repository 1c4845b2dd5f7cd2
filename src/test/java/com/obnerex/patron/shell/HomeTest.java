package com.obnerex.patron.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.HomeToolbarListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obnerex.patron.shell.LiveUpdatesTest.nextScreen;
import static com.obnerex.patron.shell.LiveUpdatesTest.passTime;
import static com.obnerex.patron.shell.LiveUpdatesTest.shownView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-4 and 6: the start, the tabs' back stacks, the drawer, About, the guide. */
public class HomeTest extends PatronTestBase {

    @After
    public void closeHome() {
        new LiveUpdatesTest().closeHome();
    }

    /** A second launcher start on the running task finishes at once instead of stacking another home. */
    @Test
    public void secondLauncherStartDoesNotStackAnotherHome() throws Exception {
        giveLocation(37.7793, -122.4193);
        LiveUpdatesTest.running = launch();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(LiveUpdatesTest.running.get().getClass(), intent);
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertTrue(controller.get().isFinishing());
        assertFalse(LiveUpdatesTest.running.get().isFinishing());
    }

    /**
     * Back: closes the drawer first, else pops the current tab's own stack, else moves the app to
     * the background; each tab keeps its stack while another is shown.
     */
    @Test
    public void backClosesDrawerThenPopsTheTabThenLeaves() throws Exception {
        Activity home = LiveUpdatesTest.signedInHome();
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(R.id.tab_host);
        ListView venues = (ListView) shownView(home, R.id.list_merchant);
        venues.performItemClick(null, 1, 1);
        waitUntil("the venue's details", () -> shownView(home, R.id.list_merchant) == null);

        tabs.setCurrentTab(3);
        settle(200);
        home.onBackPressed();
        assertTrue(moved(home));
        tabs.setCurrentTab(1);
        settle(200);
        assertEquals(null, shownView(home, R.id.list_merchant));

        ((HomeToolbarListener) home).resetHome();
        drawFrames(home);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.layout_drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        home.onBackPressed();
        drawFrames(home);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(null, shownView(home, R.id.list_merchant));

        home.onBackPressed();
        waitUntil("the venue list again", () -> shownView(home, R.id.list_merchant) != null);
        home.onBackPressed();
        assertTrue(moved(home));
    }

    /** The profile button opens the drawer: name, phone, the rows; My orders says "no order"; About shows the version and opens the terms. */
    @Test
    public void drawerShowsTheProfileAndOpensItsScreens() throws Exception {
        Activity home = LiveUpdatesTest.signedInHome();
        ((HomeToolbarListener) home).resetHome();
        drawFrames(home);
        View drawer = home.findViewById(R.id.layout_drawer_profile);
        assertTrue(shownTexts(drawer).containsAll(Arrays.asList("Alice Diner", "+14155550100")));
        ListView rows = (ListView) home.findViewById(R.id.list_menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.text_menu)).getText().toString());
        }
        assertEquals(Arrays.asList("Payment", "My orders", "Order history", app().getString(R.string.text_dietary_restrictions),
                "Settings", "Report a problem", "About"), titles);

        rows.performItemClick(null, 1, 0);
        AlertDialog noOrder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alert_title_no_order), shadowOf(noOrder).getTitle().toString());

        UFODisplayType[] opened = {UFODisplayType.EPayment, null, UFODisplayType.EOrdersHistory, UFODisplayType.EAllergies,
                UFODisplayType.ESettings, null, UFODisplayType.EAbout};
        Intent about = null;
        for (int i = 0; i < opened.length; i++) {
            if (opened[i] != null) {
                rows.performItemClick(null, i, 0);
                Intent next = nextScreen(home);
                assertEquals(opened[i].getCode(), next.getIntExtra("EXTRA_DISPLAY_TYPE", 0));
                about = next;
            }
        }
        Activity aboutScreen = Robolectric.buildActivity(UFODisplayActivity.class, about).setup().get();
        assertTrue(shownTexts(aboutScreen.getWindow().getDecorView()).contains("Version 1.0"));
        shownView(aboutScreen, R.id.text_notice).performClick();
        Intent terms = shadowOf(aboutScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Uri.parse("http://www.ordering-app.example/terms-of-service/"), terms.getData());
    }

    /** The guide: three pages with their indicator; the last page's Start closes it. */
    @Test
    public void guidePagesEndWithStart() throws Exception {
        giveLocation(37.7793, -122.4193);
        LiveUpdatesTest.running = launch();
        Activity guide = Robolectric.buildActivity(UFODisplayActivity.class,
                UFODisplayActivity.createIntent(LiveUpdatesTest.running.get(), UFODisplayType.EGuide)).setup().get();
        ViewPager pages = (ViewPager) guide.findViewById(R.id.pager_images);
        assertEquals(3, pages.getAdapter().getCount());
        assertTrue(guide.findViewById(R.id.paging_indicator).isShown());
        assertFalse(guide.findViewById(R.id.btn_start).isShown());
        pages.setCurrentItem(1);
        assertFalse(guide.findViewById(R.id.btn_start).isShown());
        pages.setCurrentItem(2);
        assertTrue(guide.findViewById(R.id.btn_start).isShown());
        assertFalse(guide.findViewById(R.id.paging_indicator).isShown());
        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(guide.isFinishing());
    }

    /** Draws frames for a second, as the screen would: the drawer slides on its draws. */
    private static void drawFrames(Activity home) throws Exception {
        for (int i = 0; i < 20; i++) {
            passTime(50);
            home.findViewById(R.id.layout_drawer).computeScroll();
        }
    }

    private static boolean moved(Activity home) {
        return shadowOf(home).isTaskMovedToBack();
    }
}
