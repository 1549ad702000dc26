// Replacement server for the app's backend (stand-in, not the real service): Google geocoding (forward by address,
// reverse by latlng) in Google's reply shape, computed from a small table of real places shipped here.
package com.ic.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Geocoder {
    /** Farther than this from every street in the table, reverse geocoding finds nothing. */
    private static final double REVERSE_LIMIT_METRES = 50000;
    private static final int MAX_RESULTS = 5;

    /** name, state, state code, country, country code, label in addresses, lat, lng. */
    private static final String[][] CITIES = {
            {"Portland", "Oregon", "OR", "United States", "US", "USA", "45.5152", "-122.6784"},
            {"San Francisco", "California", "CA", "United States", "US", "USA", "37.7749", "-122.4194"},
            {"New York", "New York", "NY", "United States", "US", "USA", "40.7128", "-74.0060"},
            {"London", "England", "England", "United Kingdom", "GB", "UK", "51.5074", "-0.1278"},
            {"Berlin", "Berlin", "BE", "Germany", "DE", "Germany", "52.5200", "13.4050"},
    };

    /** street, city, lat, lng. */
    private static final String[][] STREETS = {
            {"SW Broadway", "Portland", "45.5189", "-122.6793"},
            {"NW 23rd Avenue", "Portland", "45.5275", "-122.6985"},
            {"SE Hawthorne Boulevard", "Portland", "45.5121", "-122.6340"},
            {"NE Alberta Street", "Portland", "45.5590", "-122.6450"},
            {"N Mississippi Avenue", "Portland", "45.5500", "-122.6757"},
            {"Market Street", "San Francisco", "37.7897", "-122.4005"},
            {"Lombard Street", "San Francisco", "37.8021", "-122.4187"},
            {"Valencia Street", "San Francisco", "37.7599", "-122.4214"},
            {"Haight Street", "San Francisco", "37.7700", "-122.4469"},
            {"Market Street & Castro Street", "San Francisco", "37.7625", "-122.4351"},
            {"Broadway", "New York", "40.7580", "-73.9855"},
            {"Fifth Avenue", "New York", "40.7637", "-73.9738"},
            {"Wall Street", "New York", "40.7060", "-74.0088"},
            {"Bleecker Street", "New York", "40.7286", "-74.0003"},
            {"Oxford Street", "London", "51.5154", "-0.1410"},
            {"Baker Street", "London", "51.5226", "-0.1571"},
            {"Abbey Road", "London", "51.5320", "-0.1779"},
            {"Whitehall", "London", "51.5045", "-0.1265"},
            {"Unter den Linden", "Berlin", "52.5170", "13.3889"},
            {"Friedrichstraße", "Berlin", "52.5203", "13.3870"},
            {"Kurfürstendamm", "Berlin", "52.5024", "13.3300"},
            {"Karl-Marx-Allee", "Berlin", "52.5180", "13.4350"},
    };

    private static final class Place {
        String street;
        String[] city;
        double lat;
        double lng;
        String formatted;
    }

    private final List<Place> places = new ArrayList<>();

    Geocoder() {
        for (String[] city : CITIES) {
            places.add(place(null, city, Double.parseDouble(city[6]), Double.parseDouble(city[7])));
        }
        for (String[] street : STREETS) {
            for (String[] city : CITIES) {
                if (city[0].equals(street[1])) {
                    places.add(place(street[0], city, Double.parseDouble(street[2]), Double.parseDouble(street[3])));
                }
            }
        }
    }

    private static Place place(String street, String[] city, double lat, double lng) {
        Place place = new Place();
        place.street = street;
        place.city = city;
        place.lat = lat;
        place.lng = lng;
        boolean us = "US".equals(city[4]);
        place.formatted = (street == null ? "" : street + ", ") + city[0] + (us ? ", " + city[2] : "") + ", " + city[5];
        return place;
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject reply = new JsonObject();
        JsonArray results = new JsonArray();
        String status;
        // The key parameter is never read, so a request with no API key or a wrong one still gets
        // results here, whereas Google's service answers REQUEST_DENIED.
        if (query.get("address") != null && !query.get("address").trim().isEmpty()) {
            for (Place place : forward(query.get("address"))) {
                results.add(json(place));
            }
            status = results.size() > 0 ? "OK" : "ZERO_RESULTS";
        } else if (query.get("latlng") != null) {
            Place place = reverse(query.get("latlng"));
            if (place == null) {
                status = "ZERO_RESULTS";
            } else {
                results.add(json(place));
                results.add(json(cityOf(place)));
                status = "OK";
            }
        } else {
            status = "INVALID_REQUEST";
        }
        reply.add("results", results);
        reply.addProperty("status", status);
        ReplacementServer.send(exchange, 200, "application/json; charset=UTF-8",
                ReplacementServer.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Places whose address holds every word typed (case-insensitive); exact match first, then shortest. */
    private List<Place> forward(String address) {
        String wanted = address.trim().toLowerCase(Locale.ROOT);
        String[] words = wanted.split("[\\s,]+");
        List<Place> found = new ArrayList<>();
        for (Place place : places) {
            String formatted = place.formatted.toLowerCase(Locale.ROOT);
            boolean all = true;
            // Matching is plain substring matching on the formatted address, so "port" finds
            // Portland but a misspelt or extra word, such as a house number or postcode, finds
            // nothing, unlike Google's service.
            for (String word : words) {
                all &= formatted.contains(word);
            }
            if (all) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparing((Place p) -> !p.formatted.equalsIgnoreCase(wanted))
                .thenComparingInt(p -> p.formatted.length()));
        return found.size() > MAX_RESULTS ? found.subList(0, MAX_RESULTS) : found;
    }

    /** The street nearest to "lat,lng", or null when none is within REVERSE_LIMIT_METRES (or the text is bad). */
    private Place reverse(String latlng) {
        String[] parts = latlng.split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            return null;
        }
        Place nearest = null;
        double best = REVERSE_LIMIT_METRES;
        for (Place place : places) {
            double distance = Backend.distance(lat, lng, place.lat, place.lng);
            if (place.street != null && distance <= best) {
                best = distance;
                nearest = place;
            }
        }
        return nearest;
    }

    private Place cityOf(Place street) {
        for (Place place : places) {
            if (place.street == null && place.city == street.city) {
                return place;
            }
        }
        return street;
    }

    private static JsonObject json(Place place) {
        JsonArray components = new JsonArray();
        if (place.street != null) {
            components.add(component(place.street, place.street, "route"));
        }
        components.add(component(place.city[0], place.city[0], "locality", "political"));
        components.add(component(place.city[1], place.city[2], "administrative_area_level_1", "political"));
        components.add(component(place.city[3], place.city[4], "country", "political"));
        // The viewport is a fixed square of 0.12 degrees around a city and 0.004 around a street,
        // not the extent of the place as Google reports it.
        double span = place.street == null ? 0.12 : 0.004;
        JsonObject viewport = new JsonObject();
        viewport.add("northeast", latLng(place.lat + span, place.lng + span));
        viewport.add("southwest", latLng(place.lat - span, place.lng - span));
        JsonObject geometry = new JsonObject();
        geometry.add("location", latLng(place.lat, place.lng));
        geometry.addProperty("location_type", place.street == null ? "APPROXIMATE" : "GEOMETRIC_CENTER");
        geometry.add("viewport", viewport);
        JsonArray types = new JsonArray();
        types.add(place.street == null ? "locality" : "route");
        if (place.street == null) {
            types.add("political");
        }
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", place.formatted);
        result.add("geometry", geometry);
        // This place_id is built from the address text, so it is not an ID that Google's other
        // APIs accept.
        result.addProperty("place_id", "stand-in:" + place.formatted);
        result.add("types", types);
        return result;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        JsonArray typeArray = new JsonArray();
        for (String type : types) {
            typeArray.add(type);
        }
        component.add("types", typeArray);
        return component;
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject point = new JsonObject();
        point.addProperty("lat", lat);
        point.addProperty("lng", lng);
        return point;
    }

    /** Splits a raw query; the app escapes only spaces, so a value that is not valid %-encoding is kept as sent. */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // kept raw
            }
            map.put(key, value);
        }
        return map;
    }
}
