package com.obnerex.patron.crashreport;

import com.obnerex.patron.util.AppPreferences;

/**
 * Default uncaught exception handler.
 * Flags the crash in the app preferences and then passes the exception on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AppPreferences.getInstance().setCrashAlert(true);
        defaultHandler.uncaughtException(thread,ex);
    }
}
