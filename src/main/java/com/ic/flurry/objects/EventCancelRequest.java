/*
 * Wraps a search address into a single-entry map under Search_Address for the
 * Cancel_Request_Selected event.
 */
package com.ic.flurry.objects;

import java.util.HashMap;
import java.util.Map;

public class EventCancelRequest {

    public static final String EVENT_NAME = "Cancel_Request_Selected";

    private String searchAddress;

    public EventCancelRequest(String searchAddress) {
        this.searchAddress = searchAddress;
    }

    public Map<String, String> getArticleParams() {

        Map<String, String> articleParams = new HashMap<String, String>();

        // A null address is stored as a null value, since HashMap accepts null values.
        articleParams.put("Search_Address", searchAddress);

        return articleParams;
    }

}
