/*
 * Drives the home activity and the UFODisplayActivity screens under Robolectric: a repeated
 * launcher start, back handling across the drawer and the tabs' stacks, the drawer's profile and
 * rows, the guide and first-run Welcome, the problem and crash reports sent as mail, and list
 * images. Tests share the launched home through LiveUpdatesTest.running and its helpers
 * (signedInHome, shownView, nextScreen, passTime), and the teardown closes it. Screens the home
 * starts are only recorded as intents, so each test builds them itself from those intents. Private
 * helpers find a list row's image, detect the placeholder, register a mail app, pull the mail
 * intent out of the chooser, read zip entries and step the drawer's slide.
 */
package com.obnerex.patron.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.HomeToolbarListener;
import com.obnerex.patron.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import backend.Backend;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.obnerex.patron.shell.LiveUpdatesTest.nextScreen;
import static com.obnerex.patron.shell.LiveUpdatesTest.passTime;
import static com.obnerex.patron.shell.LiveUpdatesTest.shownView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the tabs' back stacks, the drawer, About, the guide. */
public class HomeTest extends PatronTestBase {

    /**
     * Delegates to LiveUpdatesTest.closeHome, which closes the home kept in running, so each test
     * starts from a new launch.
     */
    @After
    public void closeHome() {
        new LiveUpdatesTest().closeHome();
    }

    /** A second launcher start on the running task finishes at once instead of stacking another home. */
    @Test
    public void secondLauncherStartDoesNotStackAnotherHome() throws Exception {
        giveLocation(37.7793, -122.4193);
        LiveUpdatesTest.running = launch();
        // The same launcher intent, built into a second instance of the running home's class.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(LiveUpdatesTest.running.get().getClass(), intent);
        // Marks the new instance as not the task's root, the case where a launcher start lands on
        // a task that is already running.
        shadowOf(controller.get()).setIsTaskRoot(false);
        // Only create() is run: the check happens while it is created, so the instance is already
        // finishing after this call.
        controller.create();
        assertTrue(controller.get().isFinishing());
        // The first home stays up.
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
        // Position 1, id 1: opening a venue replaces the list in that tab, which the wait below
        // detects by the list's absence.
        venues.performItemClick(null, 1, 1);
        waitUntil("the venue's details", () -> shownView(home, R.id.list_merchant) == null);

        // Tab 3 has nothing pushed on its own stack, so back moves the app to the background
        // instead of popping anything.
        tabs.setCurrentTab(3);
        settle(200);
        home.onBackPressed();
        assertTrue(moved(home));
        tabs.setCurrentTab(1);
        settle(200);
        // Back on tab 1, the venue's details are still shown: the tab kept its stack while another
        // tab was current.
        assertEquals(null, shownView(home, R.id.list_merchant));

        ((HomeToolbarListener) home).resetHome();
        // resetHome opens the drawer here, and the drawer slides only while frames are drawn, so
        // frames are stepped before checking it.
        drawFrames(home);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.layout_drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer; the details remain.
        home.onBackPressed();
        drawFrames(home);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(null, shownView(home, R.id.list_merchant));

        // The second back pops the details off tab 1's stack; the third, with nothing left to pop,
        // leaves.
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
        // The profile header shows the signed-in user's name and phone.
        assertTrue(shownTexts(drawer).containsAll(Arrays.asList("Alice Diner", "+14155550100")));
        ListView rows = (ListView) home.findViewById(R.id.list_menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter with no view to reuse, and its text_menu
            // label is read.
            titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.text_menu)).getText().toString());
        }
        assertEquals(Arrays.asList("Payment", "My orders", "Order history", app().getString(R.string.text_dietary_restrictions),
                "Settings", "Report a problem", "About"), titles);

        // Position 1 is My orders; with no current order it shows the "no order" dialog instead of
        // a screen.
        rows.performItemClick(null, 1, 0);
        AlertDialog noOrder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alert_title_no_order), shadowOf(noOrder).getTitle().toString());

        // Indexed like the titles above; null marks the rows that open no display screen (My
        // orders shows a dialog, Report a problem sends mail).
        UFODisplayType[] opened = {UFODisplayType.EPayment, null, UFODisplayType.EOrdersHistory, UFODisplayType.EAllergies,
                UFODisplayType.ESettings, null, UFODisplayType.EAbout};
        Intent about = null;
        for (int i = 0; i < opened.length; i++) {
            if (opened[i] != null) {
                rows.performItemClick(null, i, 0);
                Intent next = nextScreen(home);
                // Each row's intent carries its display type's code in EXTRA_DISPLAY_TYPE; 0
                // stands for a missing extra.
                assertEquals(opened[i].getCode(), next.getIntExtra("EXTRA_DISPLAY_TYPE", 0));
                // The last non-null entry is About at index 6, so after the loop this holds the
                // About intent.
                about = next;
            }
        }
        Activity aboutScreen = Robolectric.buildActivity(UFODisplayActivity.class, about).setup().get();
        assertTrue(shownTexts(aboutScreen.getWindow().getDecorView()).contains("Version 1.0"));
        // Tapping the notice starts a view intent for the terms page.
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
        // The guide is built straight from its intent, made with the running home as context.
        Activity guide = Robolectric.buildActivity(UFODisplayActivity.class,
                UFODisplayActivity.createIntent(LiveUpdatesTest.running.get(), UFODisplayType.EGuide)).setup().get();
        ViewPager pages = (ViewPager) guide.findViewById(R.id.pager_images);
        assertEquals(3, pages.getAdapter().getCount());
        assertTrue(guide.findViewById(R.id.paging_indicator).isShown());
        // Pages 0 and 1 show the indicator and hide Start; page 2 swaps them.
        assertFalse(guide.findViewById(R.id.btn_start).isShown());
        pages.setCurrentItem(1);
        assertFalse(guide.findViewById(R.id.btn_start).isShown());
        pages.setCurrentItem(2);
        assertTrue(guide.findViewById(R.id.btn_start).isShown());
        assertFalse(guide.findViewById(R.id.paging_indicator).isShown());
        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(guide.isFinishing());
    }

    /** The first run opens Welcome with Skip; Skip shows the guide, whose Start closes it back to home; a later focus opens neither again. */
    @Test
    public void firstRunWelcomeSkipShowsTheGuideOnce() throws Exception {
        // A first install: the app's start marks both seen when a config or session is kept, as
        // this JVM's singletons keep them from earlier tests.
        AppPreferences.getInstance().setHasLaunched(false);
        // Both flags are cleared so this start behaves as a first install.
        AppPreferences.getInstance().setHasGuided(false);
        giveLocation(37.7793, -122.4193);
        LiveUpdatesTest.running = launch();
        Activity home = LiveUpdatesTest.running.get();
        // The first screen the home starts must be Welcome.
        Intent first = nextScreen(home);
        assertEquals(UFODisplayType.EWelcome.getCode(), first.getIntExtra("EXTRA_DISPLAY_TYPE", 0));
        Activity welcome = Robolectric.buildActivity(UFODisplayActivity.class, first).setup().get();
        TextView skip = (TextView) shownView(welcome, R.id.btn_cancel);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        // Skip shows the guide inside the Welcome activity itself, so the wait looks for its pager
        // there.
        waitUntil("the guide", () -> shownView(welcome, R.id.pager_images) != null);
        ((ViewPager) shownView(welcome, R.id.pager_images)).setCurrentItem(2);
        shownView(welcome, R.id.btn_start).performClick();
        assertTrue(welcome.isFinishing());

        // Losing and regaining focus must not start Welcome or the guide again, because the run
        // has marked both as seen.
        LiveUpdatesTest.running.windowFocusChanged(false);
        LiveUpdatesTest.running.windowFocusChanged(true);
        assertEquals(null, nextScreen(home));
    }

    /** Report (drawer): the log and the device information zipped, offered to the mail apps with the support address. */
    @Test
    public void reportMailsTheZippedLogAndDeviceInfo() throws Exception {
        // External storage is reported as mounted for the report's files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mail app must be registered before the report so a message/rfc822 ACTION_SEND
        // resolves to it; its package is checked below.
        installMailApp();
        Activity home = LiveUpdatesTest.signedInHome();
        ((HomeToolbarListener) home).resetHome();
        drawFrames(home);
        ((ListView) home.findViewById(R.id.list_menu)).performItemClick(null, 5, 0);

        Intent mail = mailChooser(home);
        assertEquals("com.example.mail", mail.getPackage());
        assertEquals(Arrays.asList("support@mailhost.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(app().getString(R.string.text_trouble_report)));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> entries = new ArrayList<>();
        String deviceInfo = "";
        // Each entry is read to its end before the next, and only deviceinfo.txt's text is kept.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
                String text = new String(readAll(in), "UTF-8");
                if (e.getName().equals("deviceinfo.txt")) {
                    deviceInfo = text;
                }
            }
        }
        // Both the names and the order count: the log first, then the device information.
        assertEquals(Arrays.asList("patron.txt", "deviceinfo.txt"), entries);
        // The device text is the failure message, so a mismatch shows what the zip held.
        assertTrue(deviceInfo, deviceInfo.startsWith("Patron Version: 1.0") && deviceInfo.contains("OS API Level: " + Build.VERSION.SDK_INT));
    }

    /** After a crash the next start offers a crash report (OK mails it), and the start after that does not again. */
    @Test
    public void afterACrashTheNextStartOffersTheReportOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        installMailApp();
        giveLocation(37.7793, -122.4193);
        LiveUpdatesTest.running = launch();
        // An exception thrown on a new thread goes to the default uncaught-exception handler; join
        // makes sure it has run before the home is closed.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        closeHome();

        LiveUpdatesTest.running = launch();
        // The latest dialog after the second launch is the crash offer.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alert_message_crash),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent mail = mailChooser(LiveUpdatesTest.running.get());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(app().getString(R.string.text_crash_report)));
        closeHome();

        // Cleared so a dialog from the earlier launch can't be taken for a new one; null then
        // means the third start offered nothing.
        ShadowAlertDialog.reset();
        LiveUpdatesTest.running = launch();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Images through Glide: a deal's image comes from the image host; a deal or venue without one shows the placeholder. */
    @Test
    public void listImagesLoadFromTheImageHostElseThePlaceholder() throws Exception {
        Activity home = LiveUpdatesTest.signedInHome();
        ((FragmentTabHost) home.findViewById(R.id.tab_host)).setCurrentTab(0);
        // Waits for exactly three deal rows, so each title looked up below has its row.
        waitUntil("the deals", () -> shownView(home, R.id.list_deals) != null
                && ((ListView) shownView(home, R.id.list_deals)).getChildCount() == 3);
        ListView deals = (ListView) shownView(home, R.id.list_deals);
        // Both the image request reaching the host and the row's drawable no longer being the
        // placeholder are needed, since the placeholder shows first.
        waitUntil("the deal's image", () -> Backend.served.contains("GET /sample-images/res/d1.png")
                && !placeholder(image(deals, "10% off over $20", R.id.img_deal)));
        // A positive intrinsic width shows a real image was decoded.
        assertTrue(image(deals, "10% off over $20", R.id.img_deal).getDrawable().getIntrinsicWidth() > 0);
        assertTrue(placeholder(image(deals, "Free croissant", R.id.img_deal)));
        assertTrue(placeholder(image(deals, "10% off over $20", R.id.img_venue)));
    }

    /**
     * Searches only the rows currently laid out, by their deal name; a missing row throws
     * AssertionError and fails the test.
     */
    private static ImageView image(ListView list, String title, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.text_deal_name)).getText().toString())) {
                return (ImageView) row.findViewById(id);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static boolean placeholder(ImageView view) {
        // True only for a drawable made from menu_default_image; a view with no drawable counts as
        // not showing the placeholder.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == R.mipmap.menu_default_image;
    }

    /** A mail app, as a device has one, for the report's ACTION_SEND. */
    private static void installMailApp() {
        // The resolve entry needs an activityInfo with both package and class name to stand for an
        // installable app.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.mail";
        info.activityInfo.name = "com.example.mail.ComposeActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), info);
    }

    /** Waits for the report's chooser (it is started once the zip is made off the main thread); returns its mail intent. */
    private static Intent mailChooser(Activity activity) throws Exception {
        // A one-slot array lets the lambda keep the chooser between polls.
        Intent[] chooser = {null};
        waitUntil("the mail chooser", () -> {
            // Drains started intents, dropping those that are not choosers, until one is found or
            // the queue is empty; waitUntil then polls again.
            for (Intent next; chooser[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                    chooser[0] = next;
                }
            }
            return chooser[0] != null;
        });
        // The chooser wraps the mail intent in EXTRA_INTENT.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static byte[] readAll(ZipInputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at the end of the current entry, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Draws frames for a second, as the screen would: the drawer slides on its draws. */
    private static void drawFrames(Activity home) throws Exception {
        // 20 steps of 50 ms make the one second of drawing.
        for (int i = 0; i < 20; i++) {
            passTime(50);
            // computeScroll advances the drawer's slide by one frame.
            home.findViewById(R.id.layout_drawer).computeScroll();
        }
    }

    private static boolean moved(Activity home) {
        // True once the activity has moved its task to the back.
        return shadowOf(home).isTaskMovedToBack();
    }
}
