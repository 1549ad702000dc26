/*
 * Builds the parameter map for the App_Launched analytics event. The static method turns a launch
 * source code into one descriptive string stored under SourceLaunched. The private constructor
 * means instances exist only inside that method.
 */
package com.ic.flurry.objects;

import com.ic.util.L;

import java.util.HashMap;
import java.util.Map;

public class EventAppLaunched {

    public static final String EVENT_NAME = "App_Launched";
    public static final int TYPE_PUSH = 1;
    public static final int TYPE_MANUAL = 0;
    private static final String LAUNCH_FROM_PUSH = "Launch application from push";
    private static final String MANUAL_LAUNCH = "Manual launch application";

    private String source;

    private EventAppLaunched() {
    }

    public static Map<String, String> getArticleParams(int requestSource) {
        EventAppLaunched event = new EventAppLaunched();
        // Only 0 counts as a manual launch. Any other value, not just TYPE_PUSH, is reported as a
        // launch from push; for example, 2 gives the push text.
        if (requestSource == TYPE_MANUAL)
            event.source = MANUAL_LAUNCH;
        else {
            L.e("event.source = MANUAL_LAUNCH;");
            event.source = LAUNCH_FROM_PUSH;
        }
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("SourceLaunched", event.source);

        return articleParams;
    }
}
