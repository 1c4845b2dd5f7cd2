// Stand-in for Google Analytics' Tracker (obfuscated g): a(hit) = send; nothing is recorded.
package com.google.android.gms.analytics;

import java.util.Map;

public class g {

    public void a(Map<String, String> hit) {
    }
}
