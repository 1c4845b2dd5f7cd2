// Stand-in for Google Analytics' HitBuilders (obfuscated d), with its EventBuilder a_2: a(category), b(action), c(label), a() = build.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {

    public static class a_2 {
        private final Map<String, String> map = new HashMap<>();

        public a_2() {
            map.put("&t", "event");
        }

        public a_2 a(String category) {
            map.put("&ec", category);
            return this;
        }

        public a_2 b(String action) {
            map.put("&ea", action);
            return this;
        }

        public a_2 c(String label) {
            map.put("&el", label);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(map);
        }
    }
}
