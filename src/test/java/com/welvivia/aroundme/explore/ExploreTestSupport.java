package com.welvivia.aroundme.explore;

import com.google.gson.Gson;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.api.ApiClient;
import com.welvivia.aroundme.api.ServerRequests;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Seeds the REST replacement with what the real server would hold, as its callers send it. */
final class ExploreTestSupport {

    private ExploreTestSupport() {
    }

    /** Sends one request as caller and returns the answer's text. */
    static String rest(String method, String path, String caller, String json) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(ApiClient.BASE_URL + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("userId", caller);
        if (json != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (http.getResponseCode() != 200) throw new IOException(method + " " + path + ": " + http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A registered user with a name and, when given, privacy fields (a JSON object's members). */
    static void user(String uid, String name, String privacy) throws IOException {
        rest("POST", "user/users/" + uid, uid, "{\"user_name\":\"" + name + "\",\"img_url\":\"null\""
                + (privacy == null ? "" : ",\"user_privacy\":{" + privacy + "}") + "}");
    }

    /** A public post by uid; answers its id. */
    static String post(String uid, String text) throws IOException {
        return post(uid, text, 48.85, 2.35);
    }

    /** A public text post by uid placed at lat, lng, as ServerRequests.createFeed sends the app's FeedData; answers its id. */
    static String post(String uid, String text, double lat, double lng) throws IOException {
        FeedData feed = new FeedData();
        feed.text = text;
        feed.username = uid;
        feed.realUserId = feed.userid = uid;
        Map<String, Object> posted = feed.getChatObjectAsMap(false);
        posted.put("latlng", ServerRequests.buildParams("lat", lat, "lng", lng));
        return rest("POST", "user/feed", uid, new Gson().toJson(posted));
    }
}
