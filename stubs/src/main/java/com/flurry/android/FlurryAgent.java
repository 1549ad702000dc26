// Stand-in for the Flurry analytics SDK's FlurryAgent: keeps the events and sessions it is told of in
// memory and sends nothing. Not the real SDK.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    /** Logged events, oldest first. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    /** Sessions started and not yet ended. */
    public static int openSessions;
    public static String apiKey;

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        events.add(new Event(eventId, parameters));
    }

    public static void onStartSession(Context context, String apiKey) {
        FlurryAgent.apiKey = apiKey;
        openSessions++;
    }

    public static void onEndSession(Context context) {
        openSessions--;
    }

    public static final class Event {
        public final String name;
        public final Map<String, String> parameters;

        Event(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = parameters == null ? null : new HashMap<>(parameters);
        }
    }
}
