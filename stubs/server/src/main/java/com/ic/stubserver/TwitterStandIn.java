// Replacement server for the app's backend (stand-in, not the real service): Twitter's API as twitter4j 4.0.7
// calls it (OAuth 1.0a sign-in, verify_credentials, users/show, followers/list, update_with_media, direct
// messages) for the one account that com.ic.stubs.StubAccount describes. Signatures are not checked.
package com.ic.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ic.stubs.StubAccount;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TwitterStandIn {
    private static final String REST = "/twitter/1.1/";
    private static final String PROFILE_IMAGES = "/twitter/profile_images/";
    private static final String CREATED_AT = "Mon Jan 05 09:30:00 +0000 2015";
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Images images;
    /** request token -> {secret, callback, verifier}. */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    private final List<JsonObject> tweets = new ArrayList<>();
    private final List<JsonObject> directMessages = new ArrayList<>();
    private long nextId = 1000;

    TwitterStandIn(Images images) {
        this.images = images;
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = ReplacementServer.readBody(exchange);
        Map<String, String> params = Geocoder.query(exchange.getRequestURI().getRawQuery());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(Geocoder.query(new String(body, StandardCharsets.UTF_8)));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher matcher = HEADER_PARAM.matcher(authorization);
            while (matcher.find()) {
                params.put(matcher.group(1), Geocoder.query("v=" + matcher.group(2)).get("v"));
            }
        }
        if (path.startsWith(PROFILE_IMAGES)) {
            profileImage(exchange, path);
            return;
        }
        switch (path) {
            case "/twitter/oauth/request_token":
                requestToken(exchange, params);
                return;
            case "/twitter/oauth/authenticate":
            case "/twitter/oauth/authorize":
                authorize(exchange, params);
                return;
            case "/twitter/oauth/access_token":
                accessToken(exchange, params);
                return;
            default:
                break;
        }
        if (!path.startsWith(REST)) {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        String token = params.get("oauth_token");
        // Any token that starts with the account id and a dash is accepted, even one accessToken
        // never issued, whereas Twitter accepts only tokens it handed out.
        if (token == null || !token.startsWith(account("id") + "-")) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        switch (path.substring(REST.length())) {
            case "account/verify_credentials.json":
                json(exchange, me());
                return;
            case "users/show.json":
                JsonObject user = findUser(params.get("user_id"), params.get("screen_name"));
                if (user == null) {
                    error(exchange, 404, 50, "User not found.");
                } else {
                    json(exchange, user);
                }
                return;
            case "followers/list.json":
                followers(exchange, params);
                return;
            case "statuses/update_with_media.json":
                updateWithMedia(exchange, body, contentType);
                return;
            case "direct_messages/events/new.json":
                directMessage(exchange, body);
                return;
            default:
                error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    // ---- OAuth 1.0a ----

    private void requestToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = "req" + UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        // Request tokens stay in memory until accessToken uses one and never expire, unlike
        // Twitter's, which lapse when not exchanged.
        requestTokens.put(token, new String[] {secret, params.get("oauth_callback"), null});
        text(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    /**
     * The sign-in page. There is no one to press "Authorize", so it authorizes at once and redirects to the app's
     * callback with oauth_verifier (or shows the PIN for "oob").
     */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String[] request = requestTokens.get(params.get("oauth_token"));
        if (request == null) {
            text(exchange, 401, "Invalid request token");
            return;
        }
        request[2] = UUID.randomUUID().toString().replace("-", "");
        String callback = request[1];
        if (callback == null || "oob".equals(callback)) {
            byte[] page = ("<html><body>PIN: <code>" + request[2] + "</code></body></html>").getBytes(StandardCharsets.UTF_8);
            ReplacementServer.send(exchange, 200, "text/html; charset=utf-8", page);
            return;
        }
        String location = callback + (callback.contains("?") ? "&" : "?") + "oauth_token="
                + encode(params.get("oauth_token")) + "&oauth_verifier=" + request[2];
        exchange.getResponseHeaders().set("Location", location);
        byte[] page = ("<html><body><a href=\"" + location + "\">Continue</a></body></html>").getBytes(StandardCharsets.UTF_8);
        ReplacementServer.send(exchange, 302, "text/html; charset=utf-8", page);
    }

    private void accessToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String[] request = requestTokens.get(params.get("oauth_token"));
        if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))) {
            text(exchange, 401, "Invalid request token or verifier");
            return;
        }
        requestTokens.remove(params.get("oauth_token"));
        String token = account("id") + "-" + UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        text(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + account("id")
                + "&screen_name=" + encode(account("screen_name")));
    }

    // ---- REST ----

    private static String account(String key) {
        String value = StubAccount.get("twitter." + key);
        return value == null ? "" : value;
    }

    private JsonObject me() {
        JsonObject user = user(account("id"), account("screen_name"), account("name"));
        user.addProperty("location", account("location"));
        user.addProperty("followers_count", followerEntries().size());
        user.addProperty("statuses_count", tweets.size());
        return user;
    }

    /** Followers come from the optional key twitter.followers: "id|Name,id|Name" (none when absent). */
    private static List<String[]> followerEntries() {
        List<String[]> followers = new ArrayList<>();
        for (String entry : account("followers").split(",")) {
            String[] parts = entry.trim().split("\\|");
            if (parts.length >= 2) {
                followers.add(parts);
            }
        }
        return followers;
    }

    private static JsonObject follower(String[] entry) {
        // Followers' screen names are made from their display names, lowercased with all but a-z,
        // 0-9 and underscore dropped, so "Ann Lee" becomes "annlee", rather than kept apart from
        // the name as on Twitter.
        return user(entry[0], entry[1].toLowerCase().replaceAll("[^a-z0-9_]", ""), entry[1]);
    }

    private JsonObject findUser(String id, String screenName) {
        if (account("id").equals(id) || account("screen_name").equalsIgnoreCase(String.valueOf(screenName))) {
            return me();
        }
        for (String[] entry : followerEntries()) {
            JsonObject follower = follower(entry);
            if (entry[0].equals(id) || follower.get("screen_name").getAsString().equalsIgnoreCase(String.valueOf(screenName))) {
                return follower;
            }
        }
        return null;
    }

    /** The picture a user's profile shows: twitter.image for the account, the optional third field for followers. */
    private static String imageSource(String id) {
        if (account("id").equals(id) && !account("image").isEmpty()) {
            return account("image");
        }
        for (String[] entry : followerEntries()) {
            if (entry[0].equals(id) && entry.length > 2) {
                return entry[2];
            }
        }
        return Images.DEFAULT_AVATAR;
    }

    /**
     * Serves .../profile_images/ID/photo_normal.ext and .../photo.ext (the name getOriginalProfileImageURL makes)
     * from the picture behind imageSource (a path on this server; anything else gets the default avatar).
     */
    private void profileImage(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.substring(PROFILE_IMAGES.length()).split("/");
        String source = imageSource(parts[0]);
        if (source.startsWith(ReplacementServer.BASE)) {
            source = source.substring(ReplacementServer.BASE.length());
        }
        byte[] data = images.get(source);
        if (data == null) {
            source = Images.DEFAULT_AVATAR;
            data = images.get(source);
        }
        ReplacementServer.send(exchange, 200, Images.contentType(source), data);
    }

    private static JsonObject user(String id, String screenName, String name) {
        String source = imageSource(id);
        String file = source.substring(source.lastIndexOf('/') + 1);
        String image = ReplacementServer.BASE + PROFILE_IMAGES + id + "/photo_normal"
                + (file.contains(".") ? file.substring(file.lastIndexOf('.')) : ".png");
        JsonObject user = new JsonObject();
        user.addProperty("id", Long.parseLong(id));
        user.addProperty("id_str", id);
        user.addProperty("name", name);
        user.addProperty("screen_name", screenName);
        user.addProperty("location", "");
        user.addProperty("description", "");
        user.addProperty("protected", false);
        user.addProperty("verified", false);
        // Counts are fixed at zero here (me overrides two of them), and every user and tweet
        // shares the one fixed created_at.
        user.addProperty("followers_count", 0);
        user.addProperty("friends_count", 0);
        user.addProperty("statuses_count", 0);
        user.addProperty("created_at", CREATED_AT);
        user.addProperty("profile_image_url", image);
        user.addProperty("profile_image_url_https", image);
        user.addProperty("default_profile_image", false);
        user.addProperty("lang", "en");
        return user;
    }

    /** Pages through the followers; cursor -1 is the first page, 0 means no more. */
    private void followers(HttpExchange exchange, Map<String, String> params) throws IOException {
        // Only the signed-in account has followers here: any other user_id gets an empty page
        // rather than that user's followers, and screen_name is ignored.
        List<String[]> all = account("id").equals(params.get("user_id")) || params.get("user_id") == null
                ? followerEntries() : new ArrayList<>();
        int count = params.get("count") == null ? 20 : Integer.parseInt(params.get("count"));
        long cursor = params.get("cursor") == null ? -1 : Long.parseLong(params.get("cursor"));
        // Cursors are plain list indexes, not Twitter's opaque values: with three followers and
        // count 2, cursor -1 gives entries 0 and 1 with next_cursor 2, then cursor 2 gives entry 2
        // with next_cursor 0 and previous_cursor -2.
        int from = cursor <= 0 ? 0 : (int) cursor;
        int to = Math.min(all.size(), from + count);
        JsonArray users = new JsonArray();
        for (int i = from; i < to; i++) {
            users.add(follower(all.get(i)));
        }
        JsonObject page = new JsonObject();
        page.add("users", users);
        page.addProperty("next_cursor", to < all.size() ? to : 0);
        page.addProperty("next_cursor_str", String.valueOf(to < all.size() ? to : 0));
        page.addProperty("previous_cursor", from == 0 ? 0 : -from);
        page.addProperty("previous_cursor_str", String.valueOf(from == 0 ? 0 : -from));
        json(exchange, page);
    }

    /** multipart/form-data with "status" and "media[]" parts; the picture is kept and served like the others. */
    private void updateWithMedia(HttpExchange exchange, byte[] body, String contentType) throws IOException {
        String text = part(body, contentType, "status");
        String media = part(body, contentType, "media[]");
        if (text == null || media == null) {
            error(exchange, 400, 38, "status and media[] parameters are missing.");
            return;
        }
        JsonObject tweet = new JsonObject();
        long id = nextId++;
        tweet.addProperty("id", id);
        tweet.addProperty("id_str", String.valueOf(id));
        tweet.addProperty("created_at", CREATED_AT);
        tweet.addProperty("text", text);
        tweet.addProperty("source", "stand-in");
        // The media part is saved under a .jpg name whatever its format, and media_path is a field
        // of this stub only, whereas Twitter describes media under entities instead.
        tweet.addProperty("media_path", images.put("tweet", String.valueOf(id), "jpg", media.getBytes(StandardCharsets.ISO_8859_1)));
        tweet.add("user", me());
        tweets.add(tweet);
        json(exchange, tweet);
    }

    /** The body of one multipart part (ISO-8859-1 text, so binary parts keep their bytes); text parts as UTF-8. */
    private static String part(byte[] body, String contentType, String name) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int at = all.indexOf("name=\"" + name + "\"");
        if (at < 0) {
            return null;
        }
        int start = all.indexOf("\r\n\r\n", at) + 4;
        int end = all.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) {
            return null;
        }
        String raw = all.substring(start, end);
        return "status".equals(name) ? new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : raw;
    }

    private void directMessage(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject create;
        String recipient;
        String text;
        try {
            create = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("event").getAsJsonObject("message_create");
            recipient = create.getAsJsonObject("target").get("recipient_id").getAsString();
            text = create.getAsJsonObject("message_data").get("text").getAsString();
        } catch (RuntimeException e) {
            error(exchange, 400, 214, "Event parameters are missing or invalid.");
            return;
        }
        if (findUser(recipient, null) == null || recipient.equals(account("id"))) {
            error(exchange, 403, 108, "Cannot find specified user.");
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("text", text);
        JsonObject entities = new JsonObject();
        // The entity lists are always empty, even when the text holds hashtags, mentions or links
        // that Twitter would list here.
        for (String kind : new String[] {"hashtags", "symbols", "user_mentions", "urls"}) {
            entities.add(kind, new JsonArray());
        }
        data.add("entities", entities);
        JsonObject target = new JsonObject();
        target.addProperty("recipient_id", recipient);
        JsonObject messageCreate = new JsonObject();
        messageCreate.add("target", target);
        messageCreate.addProperty("sender_id", account("id"));
        messageCreate.add("message_data", data);
        JsonObject event = new JsonObject();
        event.addProperty("type", "message_create");
        event.addProperty("id", String.valueOf(nextId++));
        event.addProperty("created_timestamp", String.valueOf(System.currentTimeMillis()));
        event.add("message_create", messageCreate);
        // Sent messages are kept, but no endpoint here lists them back.
        directMessages.add(event);
        JsonObject reply = new JsonObject();
        reply.add("event", event);
        json(exchange, reply);
    }

    // ---- replies ----

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void text(HttpExchange exchange, int code, String text) throws IOException {
        ReplacementServer.send(exchange, code, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, JsonObject reply) throws IOException {
        ReplacementServer.send(exchange, 200, "application/json; charset=utf-8",
                ReplacementServer.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject reply = new JsonObject();
        reply.add("errors", errors);
        ReplacementServer.send(exchange, status, "application/json; charset=utf-8",
                ReplacementServer.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }
}
