// Stand-in for the app's REST server (ApiClient.BASE_URL; endpoints in api/ApiService.java): an HTTP
// server on 127.0.0.1 that keeps users, follows, feeds, reactions and uploaded contacts in memory,
// answers in the JSON or text the app's callers parse, works out tags, search and trending from that
// data, and writes to the Realtime Database what the app then reads there.
package aroundme.server;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestServer {
    /** The fields of the app's FeedData; the rest of what createFeed posts is not kept. */
    static final List<String> FEED_FIELDS = Arrays.asList("type", "text", "uri", "semi_uri", "metaData",
            "tagType", "allowdownload", "hide_post_location", "timestamp", "username", "userid", "realUserId",
            "sl", "location", "isads", "visibility", "mediaSize");
    static final Pattern HASHTAG = Pattern.compile("#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);
    static final int LIST_LIMIT = 20;

    private static RestServer running;

    private final HttpServer http;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> following = new HashMap<>();
    private final Map<String, Set<String>> followers = new HashMap<>();
    private final Map<String, Map<String, Object>> feeds = new LinkedHashMap<>();
    private final Map<String, GeoLocation> feedPlaces = new HashMap<>();
    private final Map<String, Map<String, Integer>> reactions = new HashMap<>();
    private final Map<String, Set<String>> contacts = new HashMap<>();

    /** Starts a server with no data on a free port and returns its base URL, for ApiClient.BASE_URL. */
    public static synchronized String start() throws IOException {
        stop();
        running = new RestServer();
        return "http://127.0.0.1:" + running.http.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    private RestServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        // The default executor serves one request at a time, so the maps need no locks.
        http.start();
    }

    /** An answer other than 200. */
    static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            List<String> r = new ArrayList<>();
            r.add(exchange.getRequestMethod());
            for (String s : exchange.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) r.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object in = text.trim().isEmpty() ? null : plain(new JsonParser().parse(text));
            answer = route(r.toArray(new String[0]), exchange.getRequestHeaders().getFirst("userId"), in,
                    exchange.getRequestHeaders().getFirst("title"), exchange.getRequestHeaders().getFirst("message"));
        } catch (Status s) {
            code = s.code;
            answer = s.getMessage();
        } catch (RuntimeException e) {
            code = 500;
            answer = String.valueOf(e);
        }
        byte[] out = (answer instanceof String ? (String) answer : new Gson().toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** r is the method followed by the decoded path segments; "*" in a pattern takes any segment. */
    static boolean is(String[] r, String... pattern) {
        if (r.length != pattern.length) return false;
        for (int i = 0; i < r.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(r[i])) return false;
        }
        return true;
    }

    private Object route(String[] r, String caller, Object in, String title, String message) {
        if (is(r, "GET", "notifyAdminOfSomething")) {
            System.out.println("notifyAdmin: " + title + ": " + message);
            return "OK";
        }
        // Every other call names its caller; the own-data calls below act on that caller.
        if (caller == null) throw new Status(401, "userId header missing");
        if (is(r, "GET", "user", "followers", "*")) return followersOf(r[3]);
        if (is(r, "GET", "user", "following", "*")) return followingOf(r[3]);
        if (is(r, "GET", "user", "feed", "*")) return feed(r[3]);
        if (is(r, "GET", "feeds", "bytags", "*")) return feedsByTag(r[3]);
        if (is(r, "GET", "user", "users", "*")) return user(r[3]);
        if (is(r, "GET", "search_online", "*")) return search(caller, r[2]);
        if (is(r, "POST", "user", "feed", "reaction", "*")) return react(caller, r[4], map(in));
        if (is(r, "POST", "user", "users", "*")) return updateUser(caller, map(in));
        if (is(r, "POST", "user", "follow", "*")) return follow(caller, str(map(in).get("userId")), true);
        if (is(r, "DELETE", "user", "follow", "*")) return follow(caller, str(map(in).get("userId")), false);
        if (is(r, "POST", "user", "feed")) return createFeed(caller, map(in));
        if (is(r, "DELETE", "user", "feed", "*")) return deleteFeed(caller, r[3]);
        if (is(r, "POST", "trendings", "*")) return trending(caller, map(in));
        if (is(r, "POST", "user", "contacts", "*")) return uploadContacts(caller, list(in));
        if (is(r, "DELETE", "user", "contacts", "*")) return deleteContacts(caller, list(in));
        if (is(r, "DELETE", "feed_comments", "*", "*")) return deleteComment(caller, r[2], r[3], map(in));
        throw new Status(404, "no such endpoint");
    }

    // ---- users and follows ----

    /** GlobalUsersListActivity reads "followerUserId" from each entry. */
    private Object followersOf(String uid) {
        List<Object> list = new ArrayList<>();
        for (String follower : set(followers, uid)) list.add(Collections.singletonMap("followerUserId", follower));
        return list;
    }

    private Object followingOf(String uid) {
        List<Object> list = new ArrayList<>();
        for (String followed : set(following, uid)) list.add(userData(followed));
        return list;
    }

    private Object user(String uid) {
        if (!users.containsKey(uid)) throw new Status(404, "no such user");
        return userData(uid);
    }

    /** A user as the app's UserWholeData: the stored fields, privacy as "privs", and follow counts. */
    private Map<String, Object> userData(String uid) {
        Map<String, Object> user = new LinkedHashMap<>(users.getOrDefault(uid, Collections.emptyMap()));
        Object privacy = user.remove("user_privacy");
        if (privacy != null) user.put("privs", privacy);
        user.put("user_id", uid);
        user.put("followers_count", set(followers, uid).size());
        user.put("following_count", set(following, uid).size());
        return user;
    }

    /** Privacy values merge into those stored; every field sent is also written to user_profile/{uid}. */
    private Object updateUser(String caller, Map<String, Object> fields) {
        Map<String, Object> user = users.computeIfAbsent(caller, k -> new LinkedHashMap<>());
        Map<String, Object> writes = new HashMap<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (e.getKey().equals("user_privacy") && e.getValue() instanceof Map) {
                Map<String, Object> privacy = map(user.computeIfAbsent("user_privacy", k -> new LinkedHashMap<>()));
                for (Map.Entry<String, Object> p : map(e.getValue()).entrySet()) {
                    privacy.put(p.getKey(), p.getValue());
                    writes.put("user_privacy/" + p.getKey(), p.getValue());
                }
            } else {
                user.put(e.getKey(), e.getValue());
                writes.put(e.getKey(), e.getValue());
            }
        }
        user.put("user_id", caller);
        writes.put("user_id", caller);
        db("user_profile/" + caller).updateChildren(writes);
        return "OK";
    }

    /**
     * The app counts the children of user_profile/{uid}/followers and reads
     * user_profile/{uid}/following as a number.
     */
    private Object follow(String caller, String target, boolean on) {
        if (target == null || (on && !users.containsKey(target))) throw new Status(404, "no such user");
        if (on) {
            set(following, caller).add(target);
            set(followers, target).add(caller);
        } else {
            set(following, caller).remove(target);
            set(followers, target).remove(caller);
        }
        db("user_profile/" + target + "/followers/" + caller).setValue(on ? Boolean.TRUE : null);
        db("user_profile/" + caller + "/following").setValue(set(following, caller).size());
        return "OK";
    }

    /** Answers the registered users, other than the caller, whose numbers are in this upload. */
    private Object uploadContacts(String caller, List<Object> uploaded) {
        Set<String> numbers = new LinkedHashSet<>();
        for (Object contact : uploaded) {
            String number = str(map(contact).get("number"));
            if (number != null) numbers.add(number);
        }
        set(contacts, caller).addAll(numbers);
        List<Object> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> u : users.entrySet()) {
            if (!u.getKey().equals(caller) && numbers.contains(str(u.getValue().get("number")))) found.add(userData(u.getKey()));
        }
        return found;
    }

    private Object deleteContacts(String caller, List<Object> numbers) {
        for (Object number : numbers) set(contacts, caller).remove(str(number));
        return "OK";
    }

    // ---- feeds ----

    /**
     * Keeps the feed and answers its new id. The app's devices find it through feed_stack/{id}
     * (followers query it by "userid") and feeds_location/{id} (GeoFire, for people nearby), then
     * fetch the feed itself from here.
     */
    private Object createFeed(String caller, Map<String, Object> posted) {
        Map<String, Object> feed = new LinkedHashMap<>();
        for (String field : FEED_FIELDS) {
            if (posted.get(field) != null) feed.put(field, posted.get(field));
        }
        feed.put("userid", caller);
        if (!(feed.get("timestamp") instanceof Number) || ((Number) feed.get("timestamp")).longValue() == 0) {
            feed.put("timestamp", System.currentTimeMillis());
        }
        Map<String, Object> latlng = posted.get("latlng") instanceof Map ? map(posted.get("latlng")) : Collections.emptyMap();
        GeoLocation place = new GeoLocation(number(latlng.get("lat")), number(latlng.get("lng")));
        String id = db("feed_stack").push().getKey();
        feeds.put(id, feed);
        feedPlaces.put(id, place);

        Map<String, Object> stack = new HashMap<>();
        stack.put("userid", caller);
        stack.put("timestamp", ServerValue.TIMESTAMP);
        if (feed.get("visibility") != null) stack.put("visibility", feed.get("visibility"));
        stack.put("replyCount", 0);
        db("feed_stack/" + id).setValue(stack);
        new GeoFire(db("feeds_location")).setLocation(id, place);
        return id;
    }

    /** A missing feed is a 400, the answer getFeed's caller reports as removed. */
    private Object feed(String id) {
        Map<String, Object> feed = feeds.get(id);
        if (feed == null) throw new Status(400, "no such feed");
        return feed;
    }

    /**
     * Only the author deletes a feed. Devices that already stored it drop their copy when a removal
     * entry (removed, oldFeedId) reaches them through feed_stack and feeds_location, as a new feed does.
     */
    private Object deleteFeed(String caller, String id) {
        Map<String, Object> feed = feeds.get(id);
        if (feed == null) throw new Status(404, "no such feed");
        if (!caller.equals(feed.get("userid"))) throw new Status(403, "not the author");
        feeds.remove(id);
        reactions.remove(id);
        GeoLocation place = feedPlaces.remove(id);
        GeoFire geoFire = new GeoFire(db("feeds_location"));
        db("feed_stack/" + id).removeValue();
        db("feed_reactions/" + id).removeValue();
        db("feeds/feed_comments/" + id).removeValue();
        geoFire.removeLocation(id);

        Map<String, Object> removal = new HashMap<>();
        removal.put("userid", caller);
        removal.put("timestamp", ServerValue.TIMESTAMP);
        removal.put("removed", true);
        removal.put("oldFeedId", id);
        String removalId = db("feed_stack").push().getKey();
        db("feed_stack/" + removalId).setValue(removal);
        geoFire.setLocation(removalId, place);
        return "OK";
    }

    /** The reaction (1 like, 0 none) is what the app reads back as reactStatus from feed_stack/{id}. */
    private Object react(String caller, String feedId, Map<String, Object> params) {
        if (!feeds.containsKey(feedId)) throw new Status(400, "no such feed");
        int like = (int) number(params.get("like"));
        reactions.computeIfAbsent(feedId, k -> new HashMap<>()).put(caller, like);
        db("feed_stack/" + feedId + "/feed_reactions/" + caller).setValue(like);
        return "OK";
    }

    /**
     * Comments live at feeds/feed_comments/{feed}/{level}/{parent}/comments/{id}, parent being the
     * feed at level 0; a comment's replies at feeds/feed_comments/{feed}/{level + 1}/{id}. The
     * comment's author ("userId") or the feed's author may delete it.
     */
    private Object deleteComment(String caller, String feedId, String commentId, Map<String, Object> params) {
        Map<String, Object> feed = feeds.get(feedId);
        if (!caller.equals(params.get("userId")) && (feed == null || !caller.equals(feed.get("userid")))) {
            throw new Status(403, "not the author");
        }
        int level = (int) number(params.get("level"));
        String parent = level == 0 ? feedId : str(params.get("replyCommentId"));
        String base = "feeds/feed_comments/" + feedId + "/";
        db(base + level + "/" + parent + "/comments/" + commentId).removeValue();
        db(base + (level + 1) + "/" + commentId).removeValue();
        return "OK";
    }

    // ---- tags, search and trending ----

    /** Lower-case hashtags without '#'. */
    static Set<String> tagsOf(Object text) {
        Set<String> tags = new LinkedHashSet<>();
        if (text == null) return tags;
        Matcher m = HASHTAG.matcher(text.toString());
        while (m.find()) tags.add(m.group(1).toLowerCase());
        return tags;
    }

    /** Tags, search and trending show only feeds open to everyone (visibility 0). */
    static boolean isPublic(Map<String, Object> feed) {
        return number(feed.get("visibility")) == 0;
    }

    private Object feedsByTag(String tag) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> f : feeds.entrySet()) {
            if (isPublic(f.getValue()) && tagsOf(f.getValue().get("text")).contains(tag.toLowerCase())) ids.add(f.getKey());
        }
        return ids;
    }

    /** Tags of the public feeds that pass the filter, most used first, as {tag_text, tag_count}. */
    private List<Map<String, Object>> tagCounts(Predicate<Map<String, Object>> filter) {
        Map<String, Integer> counts = new HashMap<>();
        for (Map<String, Object> feed : feeds.values()) {
            if (!isPublic(feed) || !filter.test(feed)) continue;
            for (String tag : tagsOf(feed.get("text"))) counts.merge(tag, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : sorted) {
            Map<String, Object> tag = new LinkedHashMap<>();
            tag.put("tag_text", e.getKey());
            tag.put("tag_count", e.getValue());
            list.add(tag);
        }
        return list;
    }

    /** SearchSuggestions reads tagsList ({tag_text, tag_count}), userList and feedsList (ids). */
    private Object search(String caller, String query) {
        String q = query.toLowerCase().replace("#", "").trim();
        List<Object> tags = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> feedIds = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Map<String, Object> tag : tagCounts(feed -> true)) {
                if (tags.size() < LIST_LIMIT && tag.get("tag_text").toString().contains(q)) tags.add(tag);
            }
            for (Map.Entry<String, Map<String, Object>> u : users.entrySet()) {
                Object name = u.getValue().get("user_name");
                if (userIds.size() < LIST_LIMIT && !u.getKey().equals(caller) && name != null && name.toString().toLowerCase().contains(q)) {
                    userIds.add(u.getKey());
                }
            }
            for (Map.Entry<String, Map<String, Object>> f : feeds.entrySet()) {
                Object text = f.getValue().get("text");
                if (feedIds.size() < LIST_LIMIT && isPublic(f.getValue()) && text != null && text.toString().toLowerCase().contains(q)) {
                    feedIds.add(f.getKey());
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tagsList", tags);
        result.put("userList", userIds);
        result.put("feedsList", feedIds);
        return result;
    }

    /**
     * TrendingRepository reads trendingTags (countryCircle: feeds of users in the country sent,
     * friendsCircle: of users the caller follows, nearbyCircle: posted at the caller's place),
     * trendingUserIds ({userId}, most followed first) and trendingFeedIds ({feed_feedID}, most liked first).
     */
    private Object trending(String caller, Map<String, Object> params) {
        Map<String, Object> me = users.getOrDefault(caller, Collections.emptyMap());
        Object country = params.get("country_iso") != null ? params.get("country_iso") : me.get("country_iso");
        Object place = me.get("location");
        Set<String> followed = set(following, caller);

        Map<String, Object> circles = new LinkedHashMap<>();
        circles.put("countryCircle", tagCounts(feed -> country != null
                && country.equals(users.getOrDefault(str(feed.get("userid")), Collections.emptyMap()).get("country_iso"))));
        circles.put("friendsCircle", tagCounts(feed -> followed.contains(str(feed.get("userid")))));
        circles.put("nearbyCircle", tagCounts(feed -> place != null && place.equals(feed.get("location"))));

        List<String> userIds = new ArrayList<>(users.keySet());
        userIds.remove(caller);
        userIds.sort((a, b) -> set(followers, b).size() - set(followers, a).size());
        List<Object> trendingUsers = new ArrayList<>();
        for (String uid : userIds.subList(0, Math.min(LIST_LIMIT, userIds.size()))) {
            trendingUsers.add(Collections.singletonMap("userId", uid));
        }

        List<String> feedIds = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> f : feeds.entrySet()) {
            if (isPublic(f.getValue())) feedIds.add(f.getKey());
        }
        Collections.reverse(feedIds);
        feedIds.sort((a, b) -> likes(b) - likes(a));
        List<Object> trendingFeeds = new ArrayList<>();
        for (String id : feedIds.subList(0, Math.min(LIST_LIMIT, feedIds.size()))) {
            trendingFeeds.add(Collections.singletonMap("feed_feedID", id));
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("trendingTags", circles);
        result.put("trendingUserIds", trendingUsers);
        result.put("trendingFeedIds", trendingFeeds);
        return result;
    }

    private int likes(String feedId) {
        int likes = 0;
        for (int like : reactions.getOrDefault(feedId, Collections.emptyMap()).values()) {
            if (like == 1) likes++;
        }
        return likes;
    }

    // ---- helpers ----

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    static Set<String> set(Map<String, Set<String>> sets, String key) {
        return sets.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        if (!(o instanceof Map)) throw new Status(400, "a JSON object was expected");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        if (!(o instanceof List)) throw new Status(400, "a JSON array was expected");
        return (List<Object>) o;
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    static double number(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    /** JSON as maps, lists, strings, booleans, and Long or Double numbers. */
    static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) list.add(plain(item));
            return list;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> item : e.getAsJsonObject().entrySet()) map.put(item.getKey(), plain(item.getValue()));
            return map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        String n = p.getAsString();
        return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }
}
