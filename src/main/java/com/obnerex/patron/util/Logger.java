/*
 * Writes debug lines tagged with the caller's file name and prefixed with the thread id and line
 * number, behind two gates. As written, isLoggable fixes logLevel at RELEASE, and only case 0
 * returns true, so log never reaches Log.d.
 */
package com.obnerex.patron.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    private static final int DEBUG = 1;
    private static final int ERROR = 2;
    private static final int RELEASE = 3;

    private static int level = DEBUG;

    private static boolean isLoggable() {
        int logLevel = RELEASE;
        switch (logLevel) {
            case 0:
                return true;
            default:
                return false;
        }
    }

    public static void log(String tag, String format) {
        if (level <= ERROR && isLoggable()) {
            // Element 3 is taken as the frame of log's caller, and both the fallback tag and the
            // line number come from it.
            StackTraceElement ele = Thread.currentThread().getStackTrace()[3];
            tag = TextUtils.isEmpty(tag) ? getFileTag(ele) : tag;
            Log.d(tag, buildPrefix(ele) + format);
        }
    }

    private static String getFileTag(StackTraceElement element) {
        String filename = element.getFileName();
        // Keeps the text before the first dot: "Foo.java" becomes "Foo".
        filename = filename.split("\\.")[0];
        return filename;
    }

    /**
     * Produces text such as "[tid: 1, ln: 42] - ", which is placed in front of the message.
     */
    private static String buildPrefix(StackTraceElement element) {
        StringBuilder sb = new StringBuilder();

        long tid = Thread.currentThread().getId();
        int line = element.getLineNumber();

        sb.append("[");
        sb.append("tid: ").append(tid);
        sb.append(", ln: ").append(line);
        sb.append("]").append(" - ");

        return sb.toString();
    }
}
