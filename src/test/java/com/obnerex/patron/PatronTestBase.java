package com.obnerex.patron;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obnerex.patron.data.UFOLoadStatus;
import com.obnerex.patron.helpers.DataHelpers;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does, against the stand-in backend (stubs/backend), started once for
 * the test JVM (each test class runs in its own JVM, see the pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PatronTestBase {

    /** The seeded account of the stand-in backend (stubs/backend/seed.json). */
    protected static final String EMAIL = "alice@example.com";
    protected static final String PASSWORD = "patron123";

    @BeforeClass
    public static void startBackend() throws Exception {
        if (System.getProperty("patron.server") == null) {
            System.setProperty("patron.server", backend.Backend.start(0));
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants location and gives a fix near the seeded venues. */
    protected static void giveLocation(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
    }

    /** Starts the launcher activity from its MAIN/LAUNCHER intent, visible and focused. */
    protected static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        placeTabIndicators(controller.get().getWindow().getDecorView());
        controller.windowFocusChanged(true);
        return controller;
    }

    /**
     * Home's start-up asks the backend whether the stored token holds, signed in or not, and a
     * refusal signs out whoever is signed in when it comes back. A test that signs in right after
     * launch waits for that answer first, as a user signs in on a home that has loaded.
     */
    protected static void awaitTokenCheck() throws Exception {
        final java.lang.reflect.Field status = DataHelpers.class.getDeclaredField("userDataStatus");
        status.setAccessible(true);
        waitUntil("the start-up token check", () -> backend.Backend.served.contains("GET /api/v9/users/verifytoken")
                && status.get(DataHelpers.getInstance()) != UFOLoadStatus.ELoading);
    }

    /**
     * Robolectric's TabHost shadow adds each tab's indicator to the TabHost itself instead of its
     * TabWidget; moves them where a device has them (the app reads the badges from the TabWidget,
     * and a click on an indicator then selects its tab).
     */
    protected static void placeTabIndicators(View root) {
        TabWidget tabs = (TabWidget) root.findViewById(android.R.id.tabs);
        if (tabs == null || tabs.getChildCount() > 0) {
            return;
        }
        ViewGroup host = (ViewGroup) tabs.getParent().getParent();
        List<View> indicators = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) != tabs.getParent()) {
                indicators.add(host.getChildAt(i));
            }
        }
        for (View indicator : indicators) {
            host.removeView(indicator);
            indicator.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tabs.addView(indicator);
        }
    }

    /**
     * Runs the main looper until the condition holds, while the app's background threads talk to
     * the backend. Robolectric's clock stands still unless moved: each round moves it on as much
     * as real time passed, so the app's delayed work runs when it would on a device.
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for: " + what);
    }

    /** Lets queued work run for a while, for checks that something does not happen. */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Calls the stand-in backend's REST API as a user (token) or signed out; answers the reply's JSON (an error reply too). */
    protected static JSONObject backend(String method, String path, JSONObject body, String token) throws Exception {
        Request.Builder request = new Request.Builder().url(System.getProperty("patron.server") + "/api/v9/" + path)
                .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body.toString()));
        request.header("X-Patron-POS-Access-Token", token != null ? token : "demo-user");
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
