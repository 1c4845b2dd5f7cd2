/*
 * Keeps a clock anchored to the first server time it receives and moves it forward using the
 * device's monotonic elapsed time, so later changes to the wall clock do not shift it. Once
 * synced, it posts itself through DelayedMessenger to fire at the next minute boundary and then
 * every 60 seconds. Each time it fires, it broadcasts EUpdateUI.
 */
package com.obnerex.patron.helpers;

import android.os.SystemClock;

import com.obnerex.patron.broadcast.BroadcastSender;
import com.obnerex.patron.broadcast.UFOBroadcastType;

import java.util.Calendar;
import java.util.Date;

public class UFORealTimeHelper implements EventCallback {

    private static volatile UFORealTimeHelper instance = null;

    /**
     * The elapsedRealtime reading taken at the moment of the sync; each later time is
     * baseTimeMillis plus the elapsed time since this reading.
     */
    private long elapsedRealtimeAtSync = 0;
    private long baseTimeMillis = 0;

    private UFORealTimeHelper() {
    }

    public static UFORealTimeHelper getInstance() {
        if (instance == null) {
            synchronized (UFORealTimeHelper.class) {
                if (instance == null) {
                    instance = new UFORealTimeHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Only the first non-null date is used. A baseTimeMillis of 0 means not yet synced, and once
     * it is set, later calls are ignored.
     */
    public void setServerTime(Date date) {
        if (date != null ) {
            if(this.baseTimeMillis == 0) {
                this.baseTimeMillis = date.getTime();
                this.elapsedRealtimeAtSync = SystemClock.elapsedRealtime();
                this.scheduleNextMinute();
            }
        }
    }

    private void scheduleNextMinute() {
        Date currentDate = this.getCurrentDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // For example, a synced time of 10:15:42 gives 60 - 42 = 18, so the first update fires
        // after 18000 ms.
        int currentSeconds = calendar.get(Calendar.SECOND);
        int nextMinute = 60 - currentSeconds;
        DelayedMessenger.getInstance().postCallback(this, ExecuteType.EUpdateUI.getValue(), ExecuteType.EUpdateUI, nextMinute * 1000);
    }

    public Date getCurrentDate() {
        // Before any sync, both fields are 0, so the result is simply the time since boot, read as
        // epoch milliseconds.
        long currentTimeMillis = this.baseTimeMillis + (SystemClock.elapsedRealtime() - this.elapsedRealtimeAtSync);
        return new Date(currentTimeMillis);
    }

    public long getCurrentTimeMillis(){
        return this.baseTimeMillis + (SystemClock.elapsedRealtime() - this.elapsedRealtimeAtSync);
    }

    // region EventCallback
    @Override
    public void onEvent(int i, Object object) {
        // The broadcast goes out on every callback. The update is rescheduled only when the
        // payload is an ExecuteType, which is what this class posts, and that keeps the 60-second
        // cycle going.
        BroadcastSender.getInstance().send(UFOBroadcastType.EUpdateUI, "");
        if (object != null && object instanceof ExecuteType) {
            this.scheduleUpdate();
        }
    }

    private void scheduleUpdate() {
        // Each update is posted a fixed 60 s after the previous callback ran, so the ticks can
        // drift from the minute boundary by however late each callback is delivered.
        DelayedMessenger.getInstance().postCallback(this, ExecuteType.EUpdateUI.getValue(), ExecuteType.EUpdateUI, 60 * 1000);
    }

    private enum ExecuteType {
        /**
         * The same code serves as the message code and, through this constant, as the payload
         * passed back to onEvent.
         */
        EUpdateUI(0x203),
        ENone(255);

        int value;

        ExecuteType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
