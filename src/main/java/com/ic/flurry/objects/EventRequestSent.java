/*
 * Turns a request being sent into a string map for the Request_Sent event. It reads the nested
 * request for the message, time, points and rating, and reads the city and radius from the send
 * object and its location.
 */
package com.ic.flurry.objects;

import com.ic.objects.InRequestSend;

import java.util.HashMap;
import java.util.Map;

public class EventRequestSent {

    public static final String EVENT_NAME = "Request_Sent";

    private InRequestSend inRequest;

    public EventRequestSent(InRequestSend inRequestArg) {
        inRequest = inRequestArg;
    }

    public Map<String, String> getArticleParams() {

        Map<String, String> articleParams = new HashMap<String, String>();

        // inRequest, its request and its location must all be non-null, or these lookups throw.
        articleParams.put("Message", inRequest.request.Message);
        articleParams.put("City", inRequest.City);
        // The radius comes from the location, not from the request. A value of 1.0 is sent as
        // "1.0".
        articleParams.put("Radius", Double.toString(inRequest.location.radius));
        articleParams.put("Time", inRequest.request.Start);
        articleParams.put("Points", Integer.toString(inRequest.request.Karma));
        articleParams.put("Rating", Double.toString(inRequest.request.Rating));

        return articleParams;
    }

}
