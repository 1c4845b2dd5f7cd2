/*
 * Application subclass that prepares process-wide state in onCreate: it stores itself in a static
 * field, loads stored preferences, installs an uncaught-exception handler, starts log collection,
 * listens for connectivity changes and asks PaymentHelper whether payment is ready. Its static
 * helpers give other code one shared cached thread pool for background work and a main-looper
 * Handler for posting back to the UI thread. Several helpers are aliases for the same two calls.
 * The accessors that go through the instance work only after onCreate has run.
 */
package com.obnerex.patron;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.obnerex.patron.broadcast.UFONetworkBroadcastReceiver;
import com.obnerex.patron.crashreport.CrashHandler;
import com.obnerex.patron.crashreport.LogCollector;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.PaymentHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App extends Application {

    /**
     * A cached pool creates threads on demand and reuses idle ones, so submitted tasks may run at
     * the same time rather than in submission order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate; getContext throws a NullPointerException if it is called before that.
     */
    private static App instance;
    /**
     * Written only by the payments task callback, so it reads false until that task completes.
     */
    private static boolean androidPayAvailable = false;

    private Tracker tracker;

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static ExecutorService e() {
        return executor;
    }

    public static void execute(Runnable r) {
        executor.execute(r);
    }

    public static void runOnUiThread(Runnable r) {
        mainHandler.post(r);
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public static void postToMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public static void post(Runnable r) {
        runOnUiThread(r);
    }

    public static void a(Runnable r) {
        runOnUiThread(r);
    }

    public static void runDelayed(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    public static boolean isAndroidPayAvailable() {
        return androidPayAvailable;
    }

    /** The analytics tracker; none is made, and the callers skip tracking on null. */
    public Tracker getTracker() {
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The preferences must be attached before loadAll reads from them.
        AppPreferences.getInstance().setPreferences(getSharedPreferences("patron", MODE_PRIVATE));
        AppPreferences.getInstance().loadAll();
        // Installed before logging and the receiver start, so uncaught exceptions on any thread
        // from here on go to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        // The path is "log" inside the app's private files directory.
        LogCollector.getInstance().start(new File(getFilesDir(), "log").getPath());
        // The receiver is not kept in a field, so it stays registered for the life of the process.
        registerReceiver(new UFONetworkBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        PaymentHelper.isReadyToPay(PaymentHelper.createPaymentsClient(this)).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // getResult is reached only when the task succeeded, because of the short-circuit;
                // on a failed task it would throw. A failure, a null result or false all leave the
                // flag false.
                androidPayAvailable = task.isSuccessful() && Boolean.TRUE.equals(task.getResult());
            }
        });
    }
}
