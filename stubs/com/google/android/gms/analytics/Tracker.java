// Stand-in for Google Analytics' Tracker: send(hit); nothing is recorded.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
    }
}
