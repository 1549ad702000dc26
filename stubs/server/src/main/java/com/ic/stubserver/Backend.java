// Replacement server for the app's backend (stand-in, not the real service): the in-memory store and the rules
// behind every /api/ endpoint that com.ic.web.Requester calls (accounts, users and requests near a point,
// responses, media and folders, friends, chat, history, settings).
package com.ic.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

final class Backend {
    /** Status codes (HTTP is always 200; the app reads status.Code and shows status.Message). */
    static final int BAD_TOKEN = 1, BAD_INPUT = 2, NOT_FOUND = 3, WRONG_PASSWORD = 4, CONFLICT = 5, FORBIDDEN = 6;

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int NEW_USER_KARMA = 50;
    private static final double DEFAULT_RADIUS = 500;
    private static final int DEFAULT_REQUEST_MINUTES = 60;
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
            "user/auth", "user/login", "user/geo", "user/set", "user/get", "user/nearest", "user/history",
            "request/get", "request/my", "request/nearest", "request/send", "request/accept", "request/response",
            "request/report", "request/report_req", "request/completed", "response/list", "response/get",
            "media/my", "media/get", "media/send", "media/delete", "media/my_folders", "media/my_request",
            "media/my_friend", "message/send", "message/list", "friend/invite", "friend/invite_message",
            "friend/invite_social", "friend/accept", "friend/list", "settings/get", "settings/set"));

    static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class User {
        int ui;
        String fi, ti, gi, username, login, pass, email, address, avatar = "", registered, pushId, deviceId;
        int karma = NEW_USER_KARMA, fulfilled, ratingCount;
        double ratingSum;
        Double lat, lon;
        int tag = 1, locVisibility = 0, minKarma = 0, apns = 1, minRating = 0;
        final Set<Integer> friends = new LinkedHashSet<>();
        final Set<Integer> hiddenMedia = new HashSet<>();
        final List<JsonObject> history = new ArrayList<>();

        double rating() {
            return ratingCount == 0 ? 0 : ratingSum / ratingCount;
        }
    }

    private static final class Req {
        int ri, creatorUi, type, karma, competes;
        double lat, lon, minRating;
        String start, end, message, street, city, full, image;
        final List<Integer> acceptors = new ArrayList<>();
        final List<Integer> responders = new ArrayList<>();
    }

    private static final class Media {
        int mi, authorUi, ri, type;
        double lat, lon;
        String url, previewUrl, timestamp, time, street, city, full;
    }

    private static final class Response {
        int si, ri, completerUi, mi;
        String when, caption;
        boolean reviewed;
    }

    private static final class Message {
        int mi, fromUi, toUi;
        String text, time;
    }

    private static final class Share {
        int fromUi, toUi, mi;
        String time;
    }

    private final Images images;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Req> requests = new LinkedHashMap<>();
    private final Map<Integer, Media> media = new LinkedHashMap<>();
    private final Map<Integer, Response> responses = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Share> shares = new ArrayList<>();
    /** inviter UI -> (invited UI -> message). */
    private final Map<Integer, Map<Integer, String>> invites = new HashMap<>();
    /** Reports and social invitations are only recorded. */
    private final List<JsonObject> records = new ArrayList<>();
    private int nextUi = 1, nextRi = 1, nextMi = 1, nextSi = 1, nextMessage = 1;

    Backend(Images images) {
        this.images = images;
    }

    boolean knows(String action) {
        return ACTIONS.contains(action);
    }

    synchronized JsonObject handle(String action, JsonObject in) throws Fail {
        switch (action) {
            case "user/auth":
                return auth(in);
            case "user/login":
                return login(in);
            case "user/nearest":
                // Demo mode: the map asks without a login too.
                return userNearest(in, callerOrNull(in));
            case "request/nearest":
                return requestNearest(in, callerOrNull(in));
            default:
                break;
        }
        User me = callerOrNull(in);
        if (me == null) {
            throw new Fail(BAD_TOKEN, "Invalid token");
        }
        switch (action) {
            case "user/geo":
                return geo(in, me);
            case "user/set":
                return userSet(in, me);
            case "user/get":
                return userGet(in, me);
            case "user/history":
                return userHistory(in, me);
            case "settings/get":
                return settingsGet(me);
            case "settings/set":
                return settingsSet(in, me);
            case "request/send":
                return requestSend(in, me);
            case "request/get":
                return requestGet(in, me);
            case "request/my":
                return requestMy(me);
            case "request/accept":
                return requestAccept(in, me);
            case "request/response":
                return requestResponse(in, me);
            case "request/report":
                return report(in, me, responses.get(id(in, "SI")) != null, "SI", "message");
            case "request/report_req":
                return report(in, me, requests.containsKey(id(in, "RI")), "RI", "Message");
            case "request/completed":
                return requestCompleted(in, me);
            case "response/list":
                return responseList(me);
            case "response/get":
                return responseGet(in, me);
            case "media/get":
                return mediaGet(in, me);
            case "media/send":
                return mediaSend(in, me);
            case "media/delete":
                return mediaDelete(in, me);
            case "media/my":
                return mediaMy(me);
            case "media/my_folders":
                return mediaMyFolders(me);
            case "media/my_request":
                return mediaMyRequest(in, me);
            case "media/my_friend":
                return mediaMyFriend(in, me);
            case "message/send":
                return messageSend(in, me);
            case "message/list":
                return messageList(in, me);
            case "friend/invite":
                return friendInvite(in, me);
            case "friend/invite_message":
                return friendInviteMessage(in, me);
            case "friend/accept":
                return friendAccept(in, me);
            case "friend/list":
                return friendList(me);
            case "friend/invite_social":
                return record(in, me, "social_invite", "FI", "TI", "GI", "Email");
            default:
                throw new Fail(NOT_FOUND, "Unknown action " + action);
        }
    }

    // ---- accounts ----

    /** E-mail registration (login + pass) or social sign-in by FI/TI/GI; creates the user when new. */
    private JsonObject auth(JsonObject in) throws Fail {
        String fi = str(in, "FI"), ti = str(in, "TI"), gi = str(in, "GI");
        String login = str(in, "login"), pass = str(in, "pass");
        User user;
        if (!empty(fi)) {
            user = find(u -> fi.equals(u.fi));
        } else if (!empty(ti)) {
            user = find(u -> ti.equals(u.ti));
        } else if (!empty(gi)) {
            user = find(u -> gi.equals(u.gi));
        } else {
            if (empty(login) || empty(pass)) {
                throw new Fail(BAD_INPUT, "User name and password are required");
            }
            user = byLogin(login);
            if (user != null && !pass.equals(user.pass)) {
                throw new Fail(CONFLICT, "This user name is already taken");
            }
        }
        if (user == null) {
            byte[] avatar = image(str(in, "avatar"));
            user = new User();
            user.ui = nextUi++;
            user.fi = emptyToNull(fi);
            user.ti = emptyToNull(ti);
            user.gi = emptyToNull(gi);
            user.login = emptyToNull(login);
            user.pass = emptyToNull(pass);
            user.username = firstNonEmpty(str(in, "username"), login, "User " + user.ui);
            user.email = str(in, "email");
            user.address = str(in, "address");
            user.registered = now();
            if (avatar != null) {
                user.avatar = images.put("avatar", String.valueOf(user.ui), "jpg", avatar);
            }
            users.put(user.ui, user);
            event(user, 1, String.valueOf(NEW_USER_KARMA));
        }
        device(in, user);
        return token(user);
    }

    private JsonObject login(JsonObject in) throws Fail {
        String login = str(in, "login"), pass = str(in, "pass");
        User user = empty(login) ? null : byLogin(login);
        if (user == null || user.pass == null || !user.pass.equals(pass)) {
            throw new Fail(WRONG_PASSWORD, "Wrong login or password");
        }
        device(in, user);
        return token(user);
    }

    private JsonObject token(User user) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, user.ui);
        JsonObject out = new JsonObject();
        out.addProperty("T", t);
        return out;
    }

    private static void device(JsonObject in, User user) {
        if (!empty(str(in, "pushID"))) {
            user.pushId = str(in, "pushID");
        }
        if (!empty(str(in, "deviceID"))) {
            user.deviceId = str(in, "deviceID");
        }
    }

    private User callerOrNull(JsonObject in) {
        Integer ui = tokens.get(str(in, "T"));
        return ui == null ? null : users.get(ui);
    }

    /** Changes only the fields sent; everything is checked before anything changes. */
    private JsonObject userSet(JsonObject in, User me) throws Fail {
        String login = str(in, "login");
        if (!empty(login) && byLogin(login) != null && byLogin(login) != me) {
            throw new Fail(CONFLICT, "This user name is already taken");
        }
        String fi = str(in, "FI"), ti = str(in, "TI"), gi = str(in, "GI");
        if (!empty(fi) && find(u -> u != me && fi.equals(u.fi)) != null
                || !empty(ti) && find(u -> u != me && ti.equals(u.ti)) != null
                || !empty(gi) && find(u -> u != me && gi.equals(u.gi)) != null) {
            throw new Fail(CONFLICT, "This account is already linked to another user");
        }
        String pass = str(in, "pass");
        if (pass != null && me.pass != null && !me.pass.equals(str(in, "pass_old"))) {
            throw new Fail(WRONG_PASSWORD, "The old password is wrong");
        }
        byte[] avatar = image(str(in, "avatar"));
        if (!empty(str(in, "username"))) {
            me.username = str(in, "username");
        }
        if (!empty(login)) {
            me.login = login;
        }
        if (str(in, "email") != null) {
            me.email = str(in, "email");
        }
        if (str(in, "address") != null) {
            me.address = str(in, "address");
        }
        if (!empty(fi)) {
            me.fi = fi;
        }
        if (!empty(ti)) {
            me.ti = ti;
        }
        if (!empty(gi)) {
            me.gi = gi;
        }
        if (pass != null) {
            me.pass = pass;
        }
        if (avatar != null) {
            me.avatar = images.put("avatar", String.valueOf(me.ui), "jpg", avatar);
        }
        device(in, me);
        return new JsonObject();
    }

    private JsonObject userGet(JsonObject in, User me) throws Fail {
        User user = empty(str(in, "UI")) ? me : user(id(in, "UI"));
        return userJson(user, user == me);
    }

    private JsonObject geo(JsonObject in, User me) throws Fail {
        JsonObject location = required(in, "location");
        me.lat = dbl(location, "Lat");
        me.lon = dbl(location, "Lon");
        return new JsonObject();
    }

    private JsonObject userHistory(JsonObject in, User me) throws Fail {
        User user = empty(str(in, "UI")) ? me : user(id(in, "UI"));
        JsonArray history = new JsonArray();
        for (int i = user.history.size() - 1; i >= 0; i--) {
            history.add(user.history.get(i));
        }
        return reply("history", history);
    }

    private JsonObject settingsGet(User me) {
        JsonObject settings = new JsonObject();
        settings.addProperty("Tag", me.tag);
        settings.addProperty("Loc_visibility", me.locVisibility);
        settings.addProperty("Karma", me.minKarma);
        settings.addProperty("Apns", me.apns);
        settings.addProperty("Rating", me.minRating);
        return reply("settings", settings);
    }

    private JsonObject settingsSet(JsonObject in, User me) throws Fail {
        JsonObject settings = required(in, "settings");
        me.tag = integer(settings, "Tag", me.tag);
        me.locVisibility = integer(settings, "Loc_visibility", me.locVisibility);
        me.minKarma = integer(settings, "Karma", me.minKarma);
        me.apns = integer(settings, "Apns", me.apns);
        me.minRating = integer(settings, "Rating", me.minRating);
        return new JsonObject();
    }

    // ---- users near a point ----

    /** Counter present: the Counter nearest users; otherwise every user within location.radius metres. */
    private JsonObject userNearest(JsonObject in, User me) throws Fail {
        JsonObject location = required(in, "location");
        double lat = dbl(location, "Lat"), lon = dbl(location, "Lon");
        List<User> near = new ArrayList<>();
        for (User user : users.values()) {
            // Loc_visibility: 0 anyone, 1 friends only, 2 no one.
            boolean visible = user.locVisibility == 0 || user.locVisibility == 1 && me != null && user.friends.contains(me.ui);
            if (user != me && user.lat != null && visible) {
                near.add(user);
            }
        }
        near.sort(Comparator.comparingDouble(u -> distance(lat, lon, u.lat, u.lon)));
        if (in.has("Counter")) {
            int counter = Math.max(0, integer(in, "Counter", 1));
            near = near.subList(0, Math.min(counter, near.size()));
        } else {
            double radius = dbl(location, "radius");
            near.removeIf(u -> distance(lat, lon, u.lat, u.lon) > radius);
        }
        JsonArray list = new JsonArray();
        for (User user : near) {
            list.add(userJson(user, false));
        }
        return reply("users", list);
    }

    // ---- requests ----

    private JsonObject requestSend(JsonObject in, User me) throws Fail {
        JsonObject request = required(in, "request");
        JsonObject location = obj(in, "location") != null ? obj(in, "location") : required(request, "location");
        JsonObject address = obj(request, "address");
        Req q = new Req();
        q.lat = dbl(location, "Lat");
        q.lon = dbl(location, "Lon");
        double radius = location.has("radius") && dbl(location, "radius") > 0 ? dbl(location, "radius") : DEFAULT_RADIUS;
        q.creatorUi = me.ui;
        q.message = nz(str(request, "Message"));
        q.street = nz(firstNonEmpty(str(in, "Street"), str(address, "street")));
        q.city = nz(firstNonEmpty(str(in, "City"), str(address, "city")));
        q.full = nz(firstNonEmpty(str(address, "full"), str(request, "Address")));
        q.type = integer(request, "Type", 0);
        q.karma = Math.max(0, integer(request, "Karma", 0));
        q.competes = Math.max(1, integer(request, "Competes", 1));
        q.minRating = request.has("Rating") ? dbl(request, "Rating") : 0;
        Instant start = empty(str(request, "Start")) ? Instant.now() : parseDate(str(request, "Start"), "Start");
        Instant end = empty(str(request, "End"))
                ? start.plus(Duration.ofMinutes(DEFAULT_REQUEST_MINUTES)) : parseDate(str(request, "End"), "End");
        if (!end.isAfter(Instant.now())) {
            throw new Fail(BAD_INPUT, "The request must end in the future");
        }
        q.start = format(start);
        q.end = format(end);
        byte[] picture = image(str(request, "RequestImage"));
        q.ri = nextRi++;
        if (picture != null) {
            q.image = images.put("request", String.valueOf(q.ri), "jpg", picture);
        }
        requests.put(q.ri, q);
        // The users a push would reach: near the place, with pushes on, and asking no more than this offers.
        int receivers = 0;
        for (User user : users.values()) {
            if (user != me && user.lat != null && distance(q.lat, q.lon, user.lat, user.lon) <= radius
                    && user.apns != 0 && q.karma >= user.minKarma && me.rating() >= user.minRating) {
                receivers++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("recievers", receivers);
        out.addProperty("RI", q.ri);
        return out;
    }

    /** Active requests within location.radius metres, the caller's own included, nearest first. */
    private JsonObject requestNearest(JsonObject in, User me) throws Fail {
        JsonObject location = required(in, "location");
        double lat = dbl(location, "Lat"), lon = dbl(location, "Lon");
        double radius = location.has("radius") ? dbl(location, "radius") : DEFAULT_RADIUS;
        List<Req> near = new ArrayList<>();
        for (Req q : requests.values()) {
            if (active(q) && distance(lat, lon, q.lat, q.lon) <= radius) {
                near.add(q);
            }
        }
        near.sort(Comparator.comparingDouble(q -> distance(lat, lon, q.lat, q.lon)));
        JsonArray list = new JsonArray();
        for (Req q : near) {
            list.add(requestJson(q, lat, lon));
        }
        return reply("requests", list);
    }

    private JsonObject requestGet(JsonObject in, User me) throws Fail {
        Req q = request(id(in, "RI"));
        return me.lat == null ? requestJson(q, q.lat, q.lon) : requestJson(q, me.lat, me.lon);
    }

    private JsonObject requestMy(User me) {
        JsonArray list = new JsonArray();
        List<Req> mine = new ArrayList<>();
        for (Req q : requests.values()) {
            if (q.creatorUi == me.ui) {
                mine.add(0, q);
            }
        }
        for (Req q : mine) {
            JsonArray responders = new JsonArray();
            for (int ui : q.responders) {
                responders.add(userJson(users.get(ui), false));
            }
            JsonObject item = new JsonObject();
            item.add("request", requestJson(q, q.lat, q.lon));
            item.add("responders", responders);
            list.add(item);
        }
        return reply("requests", list);
    }

    /** accepted: 0 accepted now, 1 taken by others (or over), 2 already accepted by the caller. */
    private JsonObject requestAccept(JsonObject in, User me) throws Fail {
        Req q = request(id(in, "RI"));
        if (q.creatorUi == me.ui) {
            throw new Fail(FORBIDDEN, "You cannot answer your own request");
        }
        int accepted;
        if (q.acceptors.contains(me.ui)) {
            accepted = 2;
        } else if (!active(q) || q.acceptors.size() >= q.competes) {
            accepted = 1;
        } else {
            q.acceptors.add(me.ui);
            accepted = 0;
        }
        JsonObject out = new JsonObject();
        out.addProperty("awarded", 0);
        out.addProperty("accepted", accepted);
        return out;
    }

    /** Stores the photo or video, makes a response for the creator and pays the request's karma. */
    private JsonObject requestResponse(JsonObject in, User me) throws Fail {
        Req q = request(id(in, "RI"));
        if (q.creatorUi == me.ui) {
            throw new Fail(FORBIDDEN, "You cannot answer your own request");
        }
        if (q.responders.contains(me.ui)) {
            throw new Fail(CONFLICT, "You have already answered this request");
        }
        if (!q.acceptors.contains(me.ui) && (!active(q) || q.acceptors.size() >= q.competes)) {
            throw new Fail(FORBIDDEN, "This request has been already accepted");
        }
        byte[] content = image(str(in, "content"));
        if (content == null) {
            throw new Fail(BAD_INPUT, "The response has no content");
        }
        Media m = new Media();
        m.mi = nextMi++;
        m.type = integer(in, "Type", q.type);
        String ext = nz(str(in, "ContentType")).toLowerCase().replaceAll("[^a-z0-9]", "");
        if (ext.isEmpty() || ext.length() > 4) {
            ext = m.type == 0 ? "jpg" : "mp4";
        }
        m.url = images.put("media", String.valueOf(m.mi), ext, content);
        m.previewUrl = m.type == 0 ? m.url : images.put("media", m.mi + "-preview", "png", Images.videoPreview());
        m.authorUi = me.ui;
        m.ri = q.ri;
        m.lat = q.lat;
        m.lon = q.lon;
        String timestamp = str(in, "Timestamp");
        m.timestamp = empty(timestamp) ? "" : format(parseDate(timestamp, "Timestamp"));
        m.time = now();
        m.street = nz(str(in, "Street"));
        m.city = nz(str(in, "City"));
        m.full = nz(str(in, "Address"));
        media.put(m.mi, m);
        Response response = new Response();
        response.si = nextSi++;
        response.ri = q.ri;
        response.completerUi = me.ui;
        response.mi = m.mi;
        response.when = m.time;
        response.caption = str(in, "Caption");
        responses.put(response.si, response);
        if (!q.acceptors.contains(me.ui)) {
            q.acceptors.add(me.ui);
        }
        q.responders.add(me.ui);
        me.karma += q.karma;
        if (q.karma > 0) {
            event(me, 1, String.valueOf(q.karma));
        }
        JsonObject out = new JsonObject();
        out.addProperty("awarded", q.karma);
        return out;
    }

    /** The creator rates a response: folded into the completer's rating, fulfilled + 1, history, off the list, karma awarded. */
    private JsonObject requestCompleted(JsonObject in, User me) throws Fail {
        Response response = responses.get(id(in, "SI"));
        if (response == null) {
            throw new Fail(NOT_FOUND, "Response not found");
        }
        Req q = requests.get(response.ri);
        if (q.creatorUi != me.ui) {
            throw new Fail(FORBIDDEN, "Only the author of the request can rate its answers");
        }
        if (response.reviewed) {
            throw new Fail(CONFLICT, "This answer has already been rated");
        }
        int rating = integer(in, "rating", 0);
        if (rating < 1 || rating > 5) {
            throw new Fail(BAD_INPUT, "The rating must be from 1 to 5");
        }
        response.reviewed = true;
        User completer = users.get(response.completerUi);
        completer.ratingSum += rating;
        completer.ratingCount++;
        completer.fulfilled++;
        event(completer, 0, completer.username, me.username);
        event(me, 0, completer.username, me.username);
        // The rater is awarded the request's karma too (the app adds it locally and says "earned").
        me.karma += q.karma;
        if (q.karma > 0) {
            event(me, 1, String.valueOf(q.karma));
        }
        JsonObject out = new JsonObject();
        out.addProperty("awarded", q.karma);
        return out;
    }

    private JsonObject responseList(User me) {
        JsonArray list = new JsonArray();
        for (Response response : responses.values()) {
            if (!response.reviewed && requests.get(response.ri).creatorUi == me.ui) {
                list.add(responseJson(response));
            }
        }
        return reply("responses", list);
    }

    private JsonObject responseGet(JsonObject in, User me) throws Fail {
        Response response = responses.get(id(in, "SI"));
        if (response == null) {
            throw new Fail(NOT_FOUND, "Response not found");
        }
        if (requests.get(response.ri).creatorUi != me.ui && response.completerUi != me.ui) {
            throw new Fail(FORBIDDEN, "This answer is not yours");
        }
        return reply("response", responseJson(response));
    }

    private JsonObject report(JsonObject in, User me, boolean exists, String idKey, String messageKey) throws Fail {
        if (!exists) {
            throw new Fail(NOT_FOUND, "Nothing to report with this " + idKey);
        }
        return record(in, me, "report", idKey, messageKey);
    }

    private JsonObject record(JsonObject in, User me, String kind, String... keys) {
        JsonObject record = new JsonObject();
        record.addProperty("kind", kind);
        record.addProperty("by", me.ui);
        record.addProperty("time", now());
        for (String key : keys) {
            record.addProperty(key, str(in, key));
        }
        records.add(record);
        return new JsonObject();
    }

    // ---- media ----

    /** Media the user may see: own answers, answers to own requests, and media shared with them. */
    private boolean canSee(User me, Media m) {
        if (m.authorUi == me.ui || requests.get(m.ri).creatorUi == me.ui) {
            return true;
        }
        for (Share share : shares) {
            if (share.mi == m.mi && share.toUi == me.ui) {
                return true;
            }
        }
        return false;
    }

    private Media visibleMedia(JsonObject in, User me) throws Fail {
        Media m = media.get(id(in, "MI"));
        if (m == null || !canSee(me, m)) {
            throw new Fail(NOT_FOUND, "Media not found");
        }
        return m;
    }

    private JsonObject mediaGet(JsonObject in, User me) throws Fail {
        Media m = visibleMedia(in, me);
        JsonObject full = mediaShortJson(m);
        full.add("AuthorID", userJson(users.get(m.authorUi), false));
        return reply("media", full);
    }

    /** Shares a media item the caller can see with user UI (it shows up in their folder for the caller). */
    private JsonObject mediaSend(JsonObject in, User me) throws Fail {
        Media m = visibleMedia(in, me);
        User to = user(id(in, "UI"));
        if (to == me) {
            throw new Fail(BAD_INPUT, "You cannot send media to yourself");
        }
        shares.removeIf(s -> s.fromUi == me.ui && s.toUi == to.ui && s.mi == m.mi);
        Share share = new Share();
        share.fromUi = me.ui;
        share.toUi = to.ui;
        share.mi = m.mi;
        share.time = now();
        shares.add(share);
        to.hiddenMedia.remove(m.mi);
        return new JsonObject();
    }

    private JsonObject mediaDelete(JsonObject in, User me) throws Fail {
        me.hiddenMedia.add(visibleMedia(in, me).mi);
        return new JsonObject();
    }

    private JsonObject mediaMy(User me) {
        JsonArray list = new JsonArray();
        List<Media> all = new ArrayList<>(media.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Media m = all.get(i);
            if (canSee(me, m) && !me.hiddenMedia.contains(m.mi)) {
                JsonObject info = new JsonObject();
                info.addProperty("MI", String.valueOf(m.mi));
                info.addProperty("url", m.url);
                info.addProperty("mediaType", m.type);
                info.addProperty("AuthorID", String.valueOf(m.authorUi));
                info.addProperty("UserName", users.get(m.authorUi).username);
                info.addProperty("Active", active(requests.get(m.ri)));
                info.addProperty("timestamp", m.timestamp);
                info.addProperty("address", m.full);
                list.add(info);
            }
        }
        return reply("medias", list);
    }

    /** One folder per friend who shared media with the caller and one per own request with answers. */
    private JsonObject mediaMyFolders(User me) {
        List<JsonObject> folders = new ArrayList<>();
        Map<Integer, List<Share>> bySender = new LinkedHashMap<>();
        for (Share share : shares) {
            if (share.toUi == me.ui && !me.hiddenMedia.contains(share.mi)) {
                bySender.computeIfAbsent(share.fromUi, k -> new ArrayList<>()).add(share);
            }
        }
        for (Map.Entry<Integer, List<Share>> entry : bySender.entrySet()) {
            List<Share> list = entry.getValue();
            Share newest = list.get(list.size() - 1);
            Set<Integer> distinct = new HashSet<>();
            list.forEach(s -> distinct.add(s.mi));
            User friend = users.get(entry.getKey());
            JsonObject folder = mediaObjectJson(media.get(newest.mi), newest.time);
            folder.addProperty("folderType", "friend");
            folder.addProperty("folderID", friend.ui);
            folder.addProperty("userUI", friend.ui);
            folder.addProperty("userName", friend.username);
            folder.addProperty("active", true);
            folder.addProperty("count", distinct.size());
            folders.add(folder);
        }
        for (Req q : requests.values()) {
            if (q.creatorUi != me.ui) {
                continue;
            }
            List<Media> answers = requestMedia(q, me);
            if (answers.isEmpty()) {
                continue;
            }
            Media newest = answers.get(answers.size() - 1);
            JsonObject folder = mediaObjectJson(newest, newest.time);
            folder.addProperty("folderType", "request");
            folder.addProperty("folderID", q.ri);
            folder.addProperty("Type", q.type);
            folder.add("address", address(q.street, q.city, q.full));
            // The app shows an opened folder's grid only while its active is true (else an empty text):
            // a listed folder has answers to show, even once the request itself is over.
            folder.addProperty("active", true);
            folder.addProperty("competes", q.competes);
            folder.addProperty("count", answers.size());
            folders.add(folder);
        }
        folders.sort(Comparator.comparing((JsonObject f) -> f.get("time").getAsString()).reversed());
        JsonArray list = new JsonArray();
        folders.forEach(list::add);
        return reply("folders", list);
    }

    private List<Media> requestMedia(Req q, User me) {
        List<Media> answers = new ArrayList<>();
        for (Media m : media.values()) {
            if (m.ri == q.ri && !me.hiddenMedia.contains(m.mi)) {
                answers.add(m);
            }
        }
        return answers;
    }

    private JsonObject mediaMyRequest(JsonObject in, User me) throws Fail {
        Req q = request(id(in, "RI"));
        if (q.creatorUi != me.ui) {
            throw new Fail(FORBIDDEN, "This request is not yours");
        }
        JsonArray list = new JsonArray();
        for (Media m : requestMedia(q, me)) {
            list.add(mediaObjectJson(m, m.time));
        }
        return reply("requestMedia", list);
    }

    private JsonObject mediaMyFriend(JsonObject in, User me) throws Fail {
        User friend = user(id(in, "friendUI"));
        Map<Integer, Share> latest = new LinkedHashMap<>();
        for (Share share : shares) {
            if (share.fromUi == friend.ui && share.toUi == me.ui && !me.hiddenMedia.contains(share.mi)) {
                latest.put(share.mi, share);
            }
        }
        JsonArray list = new JsonArray();
        for (Share share : latest.values()) {
            list.add(mediaObjectJson(media.get(share.mi), share.time));
        }
        return reply("friendMedia", list);
    }

    // ---- friends and messages ----

    private JsonObject friendInvite(JsonObject in, User me) throws Fail {
        User to = user(id(in, "ToUI"));
        if (to == me) {
            throw new Fail(BAD_INPUT, "You cannot invite yourself");
        }
        if (me.friends.contains(to.ui)) {
            throw new Fail(CONFLICT, "You are already friends");
        }
        invites.computeIfAbsent(me.ui, k -> new HashMap<>()).put(to.ui, nz(str(in, "message")));
        return new JsonObject();
    }

    private String invite(int fromUi, User to) throws Fail {
        Map<Integer, String> sent = invites.get(fromUi);
        if (sent == null || !sent.containsKey(to.ui)) {
            throw new Fail(NOT_FOUND, "There is no invitation from this user");
        }
        return sent.get(to.ui);
    }

    private JsonObject friendInviteMessage(JsonObject in, User me) throws Fail {
        User from = user(id(in, "FromUI"));
        JsonObject invite = new JsonObject();
        invite.addProperty("invite_message", invite(from.ui, me));
        invite.add("inviter_info", userJson(from, false));
        return reply("from_invite", invite);
    }

    private JsonObject friendAccept(JsonObject in, User me) throws Fail {
        User from = user(id(in, "FromUI"));
        invite(from.ui, me);
        invites.get(from.ui).remove(me.ui);
        if (invites.containsKey(me.ui)) {
            invites.get(me.ui).remove(from.ui);
        }
        from.friends.add(me.ui);
        me.friends.add(from.ui);
        return new JsonObject();
    }

    private JsonObject friendList(User me) {
        List<User> friends = new ArrayList<>();
        me.friends.forEach(ui -> friends.add(users.get(ui)));
        friends.sort(Comparator.comparing(u -> u.username.toLowerCase()));
        JsonArray list = new JsonArray();
        friends.forEach(u -> list.add(userJson(u, false)));
        return reply("friends", list);
    }

    private JsonObject messageSend(JsonObject in, User me) throws Fail {
        User to = user(id(in, "ToUI"));
        if (to == me) {
            throw new Fail(BAD_INPUT, "You cannot write to yourself");
        }
        if (empty(str(in, "message"))) {
            throw new Fail(BAD_INPUT, "The message is empty");
        }
        Message message = new Message();
        message.mi = nextMessage++;
        message.fromUi = me.ui;
        message.toUi = to.ui;
        message.text = str(in, "message");
        message.time = now();
        messages.add(message);
        return new JsonObject();
    }

    /** The conversation with InterlocutorUI, oldest first, from message FromMI on; Messagetype 1 = the caller's. */
    private JsonObject messageList(JsonObject in, User me) throws Fail {
        User other = user(id(in, "InterlocutorUI"));
        int from = integer(in, "FromMI", 0);
        JsonArray list = new JsonArray();
        for (Message message : messages) {
            boolean mine = message.fromUi == me.ui && message.toUi == other.ui;
            boolean theirs = message.fromUi == other.ui && message.toUi == me.ui;
            if ((mine || theirs) && message.mi >= from) {
                JsonObject item = new JsonObject();
                item.addProperty("CreateDate", message.time);
                item.add("user", userJson(mine ? me : other, mine));
                item.addProperty("Message", message.text);
                item.addProperty("MI", String.valueOf(message.mi));
                item.addProperty("Messagetype", mine ? 1 : 2);
                list.add(item);
            }
        }
        return reply("messages", list);
    }

    // ---- JSON shapes ----

    private JsonObject userJson(User user, boolean self) {
        JsonObject o = new JsonObject();
        o.addProperty("UI", String.valueOf(user.ui));
        o.addProperty("FI", user.fi);
        o.addProperty("TI", user.ti);
        o.addProperty("GI", user.gi);
        o.addProperty("Username", user.username);
        if (self) {
            o.addProperty("Login", user.login);
            o.addProperty("Email", user.email);
            // Not read by the app: shows its owner the GCM id this server would push to.
            o.addProperty("pushID", user.pushId);
        }
        o.addProperty("Karma", user.karma);
        if (user.lat != null) {
            o.add("located", location(user.lat, user.lon, "Lat", "Lon"));
        }
        o.addProperty("Address", nz(user.address));
        o.addProperty("Fulfilled", user.fulfilled);
        o.addProperty("Rating", user.rating());
        o.addProperty("Registered", user.registered);
        o.addProperty("avatar", user.avatar);
        return o;
    }

    private JsonObject requestJson(Req q, double fromLat, double fromLon) {
        JsonObject o = new JsonObject();
        o.addProperty("RI", String.valueOf(q.ri));
        o.addProperty("CreatorUI", String.valueOf(q.creatorUi));
        o.addProperty("Start", q.start);
        o.addProperty("End", q.end);
        o.addProperty("Message", q.message);
        o.addProperty("Address", q.full);
        o.addProperty("RequestImage", q.image);
        o.add("location", location(q.lat, q.lon, "Lat", "Lon"));
        o.add("address", address(q.street, q.city, q.full));
        o.addProperty("Type", q.type);
        o.addProperty("Karma", q.karma);
        o.addProperty("Competes", q.competes);
        o.addProperty("Rating", q.minRating);
        o.addProperty("distance", distance(fromLat, fromLon, q.lat, q.lon));
        o.add("Creator", userJson(users.get(q.creatorUi), false));
        o.addProperty("City", q.city);
        return o;
    }

    private JsonObject responseJson(Response response) {
        Req q = requests.get(response.ri);
        JsonObject o = new JsonObject();
        o.addProperty("SI", response.si);
        o.addProperty("When", response.when);
        o.add("Request", requestJson(q, q.lat, q.lon));
        o.add("Completer", userJson(users.get(response.completerUi), false));
        o.add("Media", mediaShortJson(media.get(response.mi)));
        o.addProperty("Caption", response.caption);
        return o;
    }

    private static JsonObject mediaShortJson(Media m) {
        JsonObject o = new JsonObject();
        o.addProperty("MI", String.valueOf(m.mi));
        o.addProperty("url", m.url);
        o.addProperty("Type", m.type);
        o.addProperty("previewUrl", m.previewUrl);
        o.addProperty("timestamp", m.timestamp);
        o.add("address", address(m.street, m.city, m.full));
        return o;
    }

    /** A media item as the gallery lists it; time is when it reached the caller (answer or share). */
    private JsonObject mediaObjectJson(Media m, String time) {
        User author = users.get(m.authorUi);
        JsonObject o = new JsonObject();
        o.addProperty("MI", m.mi);
        o.addProperty("Type", m.type);
        o.addProperty("url", m.url);
        o.addProperty("previewUrl", m.previewUrl);
        o.addProperty("timestamp", m.timestamp);
        o.addProperty("time", time);
        o.add("address", address(m.street, m.city, m.full));
        o.addProperty("userUI", author.ui);
        o.addProperty("userName", author.username);
        o.addProperty("active", active(requests.get(m.ri)));
        o.add("location", location(m.lat, m.lon, "lat", "lon"));
        return o;
    }

    private static JsonObject reply(String key, JsonElement value) {
        JsonObject out = new JsonObject();
        out.add(key, value);
        return out;
    }

    private static JsonObject address(String street, String city, String full) {
        JsonObject o = new JsonObject();
        o.addProperty("street", nz(street));
        o.addProperty("city", nz(city));
        o.addProperty("full", nz(full));
        return o;
    }

    private static JsonObject location(double lat, double lon, String latKey, String lonKey) {
        JsonObject o = new JsonObject();
        o.addProperty(latKey, lat);
        o.addProperty(lonKey, lon);
        return o;
    }

    private void event(User user, int type, String... data) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        JsonArray array = new JsonArray();
        for (String item : data) {
            array.add(item);
        }
        event.add("data", array);
        event.addProperty("When", now());
        user.history.add(event);
    }

    // ---- lookups and rules ----

    private boolean active(Req q) {
        return Instant.now().isBefore(parseStored(q.end)) && q.responders.size() < q.competes;
    }

    private User find(Predicate<User> test) {
        for (User user : users.values()) {
            if (test.test(user)) {
                return user;
            }
        }
        return null;
    }

    private User byLogin(String login) {
        return find(u -> u.login != null && u.login.equalsIgnoreCase(login));
    }

    private User user(int ui) throws Fail {
        User user = users.get(ui);
        if (user == null) {
            throw new Fail(NOT_FOUND, "User not found");
        }
        return user;
    }

    private Req request(int ri) throws Fail {
        Req q = requests.get(ri);
        if (q == null) {
            throw new Fail(NOT_FOUND, "Request not found");
        }
        return q;
    }

    /** Decoded base64 image, null when absent or empty; bad base64 is an input error. */
    private static byte[] image(String base64) throws Fail {
        if (empty(base64)) {
            return null;
        }
        byte[] data = Images.decode(base64);
        if (data == null || data.length == 0) {
            throw new Fail(BAD_INPUT, "The picture is not valid base64");
        }
        return data;
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String now() {
        return format(Instant.now());
    }

    private static String format(Instant instant) {
        return DATE.format(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
    }

    private static Instant parseStored(String date) {
        return LocalDateTime.parse(date, DATE).toInstant(ZoneOffset.UTC);
    }

    private static Instant parseDate(String date, String key) throws Fail {
        try {
            return parseStored(date.trim());
        } catch (DateTimeParseException e) {
            throw new Fail(BAD_INPUT, key + " must look like 2015-01-31 13:45:00");
        }
    }

    // ---- reading the request body ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonObject required(JsonObject o, String key) throws Fail {
        JsonObject value = obj(o, key);
        if (value == null) {
            throw new Fail(BAD_INPUT, key + " is missing");
        }
        return value;
    }

    private static double dbl(JsonObject o, String key) throws Fail {
        try {
            return Double.parseDouble(str(o, key));
        } catch (NullPointerException | NumberFormatException e) {
            throw new Fail(BAD_INPUT, key + " must be a number");
        }
    }

    private static int id(JsonObject o, String key) throws Fail {
        try {
            return (int) Double.parseDouble(str(o, key));
        } catch (NullPointerException | NumberFormatException e) {
            throw new Fail(BAD_INPUT, key + " must be a number");
        }
    }

    private static int integer(JsonObject o, String key, int fallback) throws Fail {
        return str(o, key) == null ? fallback : id(o, key);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String emptyToNull(String s) {
        return empty(s) ? null : s;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!empty(value)) {
                return value;
            }
        }
        return null;
    }
}
