/*
 * Stand-in for the web runtime (a renderer, not served by any registry): a plain replacement that
 * hands page content, scripts and JavaScript interfaces on to an android.webkit.WebView.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Boolean> sValues = new HashMap<>();

    public static void setValue(String key, boolean enabled) {
        sValues.put(key, enabled);
    }
}
