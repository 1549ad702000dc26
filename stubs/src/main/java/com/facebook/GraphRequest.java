// Stand-in for the Facebook Android SDK's GraphRequest: the "me" and "my friends" requests answer, posted
// on the main looper, with Graph-style JSON built from stub_account.properties (facebook.*). Not the real SDK.
// Like the Graph API, "me" answers only the "fields" parameter's fields, and id and name when it has none.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ic.stubs.StubAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers without any network call, unlike the Facebook SDK: both factories ignore the access
 * token that the SDK sends the request with, and executeAsync posts to the main looper a reply
 * built from local account properties.
 */
public class GraphRequest {
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (objectCallback != null) {
                        JSONObject me = only(me(), parameters.getString("fields", "id,name"));
                        objectCallback.onCompleted(me, new GraphResponse(me.toString()));
                    } else {
                        JSONArray friends = friends();
                        JSONObject body = new JSONObject().put("data", friends);
                        arrayCallback.onCompleted(friends, new GraphResponse(body.toString()));
                    }
                } catch (JSONException e) {
                    throw new FacebookException(e);
                }
            }
        });
    }

    private static JSONObject me() throws JSONException {
        return new JSONObject()
                .put("id", StubAccount.get("facebook.id"))
                .put("name", StubAccount.get("facebook.name"))
                .put("first_name", StubAccount.get("facebook.first_name"))
                .put("last_name", StubAccount.get("facebook.last_name"))
                .put("email", StubAccount.get("facebook.email"))
                .put("location", new JSONObject().put("name", StubAccount.get("facebook.location")));
    }

    private static JSONObject only(JSONObject all, String fields) throws JSONException {
        JSONObject some = new JSONObject();
        for (String field : fields.split(",")) {
            if (all.has(field.trim())) {
                some.put(field.trim(), all.get(field.trim()));
            }
        }
        return some;
    }

    /** facebook.friends holds comma-separated "id|name" entries. */
    private static JSONArray friends() throws JSONException {
        JSONArray friends = new JSONArray();
        for (String entry : StubAccount.get("facebook.friends").split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            String[] parts = entry.trim().split("\\|", 2);
            friends.put(new JSONObject().put("id", parts[0]).put("name", parts[1]));
        }
        return friends;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }
}
