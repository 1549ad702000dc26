/*
 * Builds the parameter map for the Request_Selected event. The static method maps a source code to
 * one of two descriptive strings under SourceSelected. The private constructor means instances
 * exist only inside that method.
 */
package com.ic.flurry.objects;

import com.ic.util.L;

import java.util.HashMap;
import java.util.Map;

public class EventRequestSelected {

    public static final String EVENT_NAME = "Request_Selected";
    public static final int TYPE_PUSH = 1;
    public static final int TYPE_MARKER = 0;
    private static final String SELECT_FROM_PUSH = "Request opened from push";
    private static final String SELECT_FROM_MARKER = "Request opened from marker";

    private String sourceSelected;

    private EventRequestSelected() {
    }

    public static Map<String, String> getArticleParams(int requestSource) {
        EventRequestSelected event = new EventRequestSelected();
        // Only 0, TYPE_MARKER, gives the marker text. Any other value, not just TYPE_PUSH, is
        // reported as opened from push; for example, 5 gives the push text.
        if (requestSource == TYPE_MARKER){
            event.sourceSelected = SELECT_FROM_MARKER;
            L.e("sssssssssssssss");}
        else
            event.sourceSelected = SELECT_FROM_PUSH;

        Map<String, String> articleParams = new HashMap<String, String>();

        articleParams.put("SourceSelected", event.sourceSelected);
        L.e("ccccccvvv");

        return articleParams;
    }

}
