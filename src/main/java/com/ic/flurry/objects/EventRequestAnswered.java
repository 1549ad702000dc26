/*
 * Turns an answered request into a string map for the Request_Answered event. It copies the
 * requester, message, city, start time and numeric fields of the request given to the constructor.
 */
package com.ic.flurry.objects;

import com.ic.objects.RequestFullInfo;

import java.util.HashMap;
import java.util.Map;

public class EventRequestAnswered {

    public static final String EVENT_NAME = "Request_Answered";

    private RequestFullInfo requestFullInfo;

    public EventRequestAnswered(RequestFullInfo requestFullInfoArgument) {
        requestFullInfo = requestFullInfoArgument;
    }

    public Map<String, String> getArticleParams() {

        Map<String, String> articleParams = new HashMap<String, String>();

        // requestFullInfo must be non-null when this runs. String fields go in as they are, even
        // when null.
        articleParams.put("Requester", requestFullInfo.CreatorUI);
        articleParams.put("Message", requestFullInfo.Message);
        articleParams.put("City", requestFullInfo.City);
        // Numbers are converted with Double.toString or Integer.toString; a distance of 2.5
        // becomes "2.5". The distance is reported under the key Radius.
        articleParams.put("Radius", Double.toString(requestFullInfo.distance));
        articleParams.put("Time", requestFullInfo.Start);
        articleParams.put("Points", Integer.toString(requestFullInfo.Karma));
        articleParams.put("Rating", Double.toString(requestFullInfo.Rating));

        return articleParams;
    }

}
