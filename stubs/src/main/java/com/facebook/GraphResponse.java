// Stand-in for the Facebook Android SDK's GraphResponse: carries the raw JSON of a GraphRequest answer.
// Not the real SDK.
package com.facebook;

public class GraphResponse {
    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     * Always null: the stand-in's requests do not fail.
     */
    public FacebookRequestError getError() {
        return null;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
