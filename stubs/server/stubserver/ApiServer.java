/*
 * Stand-in for the app's own REST server, the one network/ServerApiManagerClass calls at
 * api_server_url (/api/v1/...). It serves the clips, subtitles and tags of stubs/data/clips.json and
 * keeps users, tokens, free plays, bookmarks, watch history, stages, ratings and quiz results in
 * memory. Run alone from the repo root with `java -cp <classes>:<android-all jar, for org.json>
 * stubserver.ApiServer [port]` (default 18089).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ApiServer {
    static final int FREE_PLAYS = 3;
    static final int FEED_TOP = 0, FEED_TAG = 1, FEED_QUIZ = 2, FEED_ITEM = 3, FEED_SPACE = 999;

    static class Tag { int id; String title; }

    static class Sub { int id, videoId; double vpos, vend; String ko, kovb, global; JSONArray dicts; }

    static class Clip {
        int id, levels; String url, title, desc, date; double start, end;
        List<String> tags = new ArrayList<>(); List<Sub> subs = new ArrayList<>(); Sub focus;
    }

    static class User {
        String account, type, nickname, token, paid = "", paidExpire = "";
        int trials = FREE_PLAYS;
        Map<String, String> device = new HashMap<>();
        List<Integer> bookmarks = new ArrayList<>(), history = new ArrayList<>();   // newest first
        Map<Integer, Integer> stages = new HashMap<>(), ratings = new HashMap<>();
        List<int[]> quiz = new ArrayList<>();                                        // oldest first
        List<String> quizDates = new ArrayList<>();
    }

    /** An answer other than 200: status and message. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final Map<Integer, ApiServer> running = new HashMap<>();

    private final int port;
    private final HttpServer http;
    private final List<Tag> tags = new ArrayList<>();
    private final List<Clip> clips = new ArrayList<>();
    private final Map<Integer, Sub> subs = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();    // by account
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Object[]> answers = new LinkedHashMap<>();   // test hook: request start -> {status, body}

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        start(port);
        System.out.println("stub server on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already running there. */
    public static synchronized ApiServer start(int port) {
        ApiServer server = running.get(port);
        if (server == null) {
            server = new ApiServer(port);
            running.put(port, server);
        }
        return server;
    }

    private ApiServer(int port) {
        this.port = port;
        reset();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public void stop() {
        synchronized (ApiServer.class) {
            running.remove(port);
        }
        http.stop(0);
    }

    /** Drops all users and what they did, and reloads the data file. */
    public synchronized void reset() {
        String path = System.getProperty("stubserver.data", "stubs/data/clips.json");
        tags.clear(); clips.clear(); subs.clear(); users.clear(); tokens.clear(); answers.clear();
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            JSONArray tagArray = data.getJSONArray("tags");
            for (int i = 0; i < tagArray.length(); i++) {
                Tag tag = new Tag();
                tag.id = tagArray.getJSONObject(i).getInt("id");
                tag.title = tagArray.getJSONObject(i).getString("title");
                tags.add(tag);
            }
            JSONArray clipArray = data.getJSONArray("clips");
            for (int i = 0; i < clipArray.length(); i++) {
                JSONObject o = clipArray.getJSONObject(i);
                Clip c = new Clip();
                c.id = o.getInt("id"); c.url = o.getString("url"); c.title = o.getString("title");
                c.desc = o.getString("desc"); c.start = o.getDouble("start"); c.end = o.getDouble("end");
                c.levels = o.getInt("levels"); c.date = o.getString("date");
                for (int j = 0; j < o.getJSONArray("tags").length(); j++) c.tags.add(o.getJSONArray("tags").getString(j));
                JSONArray subArray = o.getJSONArray("subs");
                for (int j = 0; j < subArray.length(); j++) {
                    JSONObject so = subArray.getJSONObject(j);
                    Sub s = new Sub();
                    s.id = so.getInt("id"); s.videoId = c.id; s.vpos = so.getDouble("vpos"); s.vend = so.getDouble("vend");
                    s.ko = so.getString("ko"); s.kovb = so.getString("kovb"); s.global = so.getString("global");
                    s.dicts = so.getJSONArray("dicts");
                    c.subs.add(s);
                    subs.put(s.id, s);
                    if (s.id == o.getInt("focus")) c.focus = s;
                }
                if (c.focus == null) throw new IllegalStateException("clip " + c.id + ": focus is not one of its lines");
                clips.add(c);
            }
            clips.sort(Comparator.comparingInt(c -> c.id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(path + ": " + e.getMessage(), e);
        }
    }

    // ---- Test hooks: only a test's own call uses these. ----

    /** Makes the account paid ("Purchased") until expire, given as yyyy-MM-dd'T'HH:mm:ss. */
    public synchronized void markPaid(String account, String expire) {
        User u = known(account);
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").parse(expire);   // the app's own parse would crash on anything else
        u.paid = "Purchased";
        u.paidExpire = expire;
    }

    /**
     * Answers every request that starts with request ("GET /api/v1/tags?page=1": method, path and
     * query) with status and body instead of serving it, until reset() or a null body; status 0
     * drops the connection unanswered.
     */
    public synchronized void answer(String request, int status, String body) {
        if (body == null) answers.remove(request); else answers.put(request, new Object[] {status, body});
    }

    /** Joins the account as POST /api/v1/join does and returns its token. */
    public synchronized String join(String account, String nickname, String type) {
        User u = users.get(account);
        if (u == null) {
            u = new User();
            u.account = account; u.nickname = nickname == null ? "" : nickname; u.type = type == null ? "" : type;
            users.put(account, u);
            newToken(u);
        }
        return u.token;
    }

    /** The form of the account's last POST /api/v1/personal/devices (push_key, device_uid, ...). */
    public synchronized Map<String, String> device(String account) { return new HashMap<>(known(account).device); }

    public synchronized int stage(String account, int videoId) { return known(account).stages.getOrDefault(videoId, 0); }

    public synchronized int rating(String account, int videoId) { return known(account).ratings.getOrDefault(videoId, 0); }

    /** Watched clip ids, newest first. */
    public synchronized List<Integer> history(String account) { return new ArrayList<>(known(account).history); }

    /** Bookmarked clip ids, newest first. */
    public synchronized List<Integer> bookmarks(String account) { return new ArrayList<>(known(account).bookmarks); }

    /** The account's last quiz results, as GET /api/v1/quiz/stats/last answers them. */
    public synchronized JSONArray quizStats(String account, int count) throws JSONException {
        return stats(known(account), count);
    }

    private User known(String account) {
        User u = users.get(account);
        if (u == null) throw new IllegalArgumentException("no user " + account);
        return u;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        String request = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        Object[] answer = null;
        synchronized (this) {
            for (Map.Entry<String, Object[]> e : answers.entrySet()) if (request.startsWith(e.getKey())) answer = e.getValue();
        }
        if (answer != null && (int) answer[0] == 0) {
            ex.close();
            return;
        }
        try {
            Map<String, List<String>> params = parse(ex.getRequestURI().getRawQuery());
            if (!ex.getRequestMethod().equals("GET")) {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                parse(form).forEach((k, v) -> params.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
            }
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) path.add(s);
            String token = ex.getRequestHeaders().getFirst("Authorization");
            if (answer != null) {
                status = (int) answer[0];
                body = (String) answer[1];
            } else synchronized (this) {
                body = route(ex.getRequestMethod(), path, params, token == null ? null : tokens.get(token)).toString();
            }
        } catch (Fail e) {
            status = e.status;
            body = e.getMessage() == null ? "{}" : "{\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    private Object route(String method, List<String> path, Map<String, List<String>> q, User u) throws JSONException {
        if (path.size() < 3 || !path.get(0).equals("api") || !path.get(1).equals("v1")) throw new Fail(404, null);
        int id = 0;
        List<String> shape = new ArrayList<>();
        for (String s : path.subList(2, path.size())) {
            if (s.matches("\\d{1,9}")) { id = Integer.parseInt(s); shape.add("{id}"); } else shape.add(s);
        }
        switch (method + " " + String.join("/", shape)) {
            case "GET token": {
                User known = users.get(text(q, "account"));
                if (known == null) throw new Fail(404, "not joined");
                return account(known);
            }
            case "PATCH token": {
                User known = users.get(text(q, "account"));
                if (known == null) throw new Fail(404, "not joined");
                newToken(known);
                return account(known);
            }
            case "POST join": {
                String account = text(q, "account");
                if (account == null || account.isEmpty()) throw new Fail(400, "account is required");
                return new JSONObject().put("token", join(account, text(q, "nickname"), text(q, "type")));
            }
            case "POST personal/devices":
                need(u).device.clear();
                q.forEach((k, v) -> u.device.put(k, v.get(0)));
                return new JSONObject().put("success", true);
            case "GET tag/top": {
                List<Tag> top = new ArrayList<>(tags);
                top.sort(Comparator.comparingInt((Tag t) -> -tagged(t).size()).thenComparingInt(t -> t.id));
                JSONArray array = new JSONArray();
                for (Tag t : top.subList(0, Math.min(5, top.size()))) array.put(tag(t));
                return new JSONObject().put("_embedded", new JSONObject().put("tags", array));
            }
            case "GET tag":
            case "GET tag/search": {
                String keyword = shape.contains("search") ? lower(text(q, "keyword")) : "";
                List<JSONObject> found = new ArrayList<>();
                for (Tag t : tags) if (t.title.toLowerCase().contains(keyword)) found.add(tag(t));
                return page("tags", found, q);
            }
            case "GET tag/{id}/videos": {
                for (Tag t : tags) if (t.id == id) return page("videos", videos(tagged(t), u), q);
                throw new Fail(404, null);
            }
            case "GET video/search": {
                String keyword = lower(text(q, "keyword"));
                List<Clip> found = new ArrayList<>();
                for (Clip c : clips) if (matches(c, keyword)) found.add(c);
                return page("videos", videos(found, u), q);
            }
            case "GET video/{id}":
                return video(clip(id), u);
            case "GET video/{id}/permission":
                return permission(clip(id), u);
            case "POST video/{id}/bookmark": {
                Clip c = clip(id);
                String val = text(q, "val");
                if (!"true".equals(val) && !"false".equals(val)) throw new Fail(400, "val must be true or false");
                need(u).bookmarks.remove((Integer) c.id);
                if (val.equals("true")) u.bookmarks.add(0, c.id);
                return new JSONObject().put("marked", u.bookmarks.contains(c.id));
            }
            case "POST video/{id}/stage": {
                Clip c = clip(id);
                int val = value(q, 1, 3), stage = Math.max(need(u).stages.getOrDefault(c.id, 0), val);
                u.stages.put(c.id, stage);
                if (val == 1) watched(c, u);
                return new JSONObject().put("stage", stage);
            }
            case "POST video/{id}/rating": {
                Clip c = clip(id);
                int rating = value(q, 1, 5);
                need(u).ratings.put(c.id, rating);
                return new JSONObject().put("rating", rating);
            }
            case "GET subtitle/{id}": {
                JSONArray lines = new JSONArray();
                for (Sub s : clip(id).subs) lines.put(sub(s));
                return lines;
            }
            case "GET recommend/next":
                return recommend(clip(idOf(text(q, "videoId"))), u);
            case "GET personal/bookmarks":
                return page("videos", videos(clipsOf(need(u).bookmarks), u), q);
            case "GET personal/activities":
                return page("videos", videos(clipsOf(need(u).history), u), q);
            case "POST quiz":
                return quiz(need(u), q);
            case "GET quiz/stats/last":
                return stats(need(u), number(q, "count", 10));
            case "GET feed/main":
                return feed(false, q, u);
            case "GET feed/date":
                return feed(true, q, u);
            default:
                throw new Fail(404, null);
        }
    }

    // ---- Parameters ----

    private static String text(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static List<String> list(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key + "[]");
        return v != null ? v : q.getOrDefault(key, Collections.emptyList());
    }

    private static int number(Map<String, List<String>> q, String key, int otherwise) {
        String v = text(q, key);
        return v == null || v.isEmpty() ? otherwise : idOf(v);
    }

    private static int idOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + s);
        }
    }

    private static int value(Map<String, List<String>> q, int min, int max) {
        int v = number(q, "val", -1);
        if (v < min || v > max) throw new Fail(400, "val must be " + min + ".." + max);
        return v;
    }

    private static String lower(String s) { return s == null ? "" : s.trim().toLowerCase(); }

    private static User need(User u) {
        if (u == null) throw new Fail(401, "unknown token");
        return u;
    }

    // ---- Data ----

    private Clip clip(int id) {
        for (Clip c : clips) if (c.id == id) return c;
        throw new Fail(404, null);
    }

    private List<Clip> clipsOf(List<Integer> ids) {
        List<Clip> list = new ArrayList<>();
        for (int id : ids) list.add(clip(id));
        return list;
    }

    private List<Clip> tagged(Tag tag) {
        List<Clip> list = new ArrayList<>();
        for (Clip c : clips) if (c.tags.contains(tag.title)) list.add(c);
        return list;
    }

    private static boolean matches(Clip c, String keyword) {
        if (c.title.toLowerCase().contains(keyword)) return true;
        for (String t : c.tags) if (t.toLowerCase().contains(keyword)) return true;
        for (Sub s : c.subs) {
            if (s.ko.contains(keyword) || s.kovb.toLowerCase().contains(keyword) || s.global.toLowerCase().contains(keyword)) return true;
        }
        return false;
    }

    private void newToken(User u) {
        if (u.token != null) tokens.remove(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u);
    }

    // ---- JSON ----

    private static JSONObject account(User u) throws JSONException {
        JSONObject o = new JSONObject().put("paid", paid(u) ? u.paid : "");
        if (paid(u)) o.put("paidExpire", u.paidExpire);
        return o.put("token", u.token).put("nickname", u.nickname);
    }

    private static JSONObject tag(Tag t) throws JSONException {
        return new JSONObject().put("id", t.id).put("title", t.title).put("link", "/api/v1/tag/" + t.id + "/videos");
    }

    private static JSONObject sub(Sub s) throws JSONException {
        return new JSONObject().put("id", s.id).put("videoId", s.videoId).put("vpos", s.vpos).put("vend", s.vend)
                .put("ko", s.ko).put("kovb", s.kovb).put("global", s.global).put("dicts", s.dicts);
    }

    private static JSONObject video(Clip c, User u) throws JSONException {
        return new JSONObject().put("id", c.id).put("type", "youtube").put("url", c.url).put("title", c.title)
                .put("desc", c.desc).put("thumbUrl", "https://img.youtube.com/vi/" + c.url + "/0.jpg")
                .put("start", c.start).put("end", c.end).put("length", (int) Math.round(c.end - c.start))
                .put("levels", c.levels).put("available", true)
                .put("bookmark", u != null && u.bookmarks.contains(c.id))
                .put("stage", u == null ? 0 : u.stages.getOrDefault(c.id, 0))
                .put("rating", u == null ? 0 : u.ratings.getOrDefault(c.id, 0))
                .put("tags", new JSONArray(c.tags)).put("focusSub", sub(c.focus))
                .put("_links", new JSONObject().put("subtitle", new JSONObject().put("href", "/api/v1/subtitle/" + c.id)));
    }

    private static List<JSONObject> videos(List<Clip> list, User u) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Clip c : list) out.add(video(c, u));
        return out;
    }

    private static JSONObject page(String name, List<JSONObject> all, Map<String, List<String>> q) throws JSONException {
        int size = number(q, "size", 10), number = number(q, "page", 0);
        if (size < 1 || number < 0) throw new Fail(400, "bad page or size");
        JSONArray items = new JSONArray();
        for (long i = (long) number * size; i < Math.min(all.size(), (long) (number + 1) * size); i++) items.put(all.get((int) i));
        return new JSONObject().put("_embedded", new JSONObject().put(name, items))
                .put("page", new JSONObject().put("size", size).put("totalElements", all.size())
                        .put("totalPages", (all.size() + size - 1) / size).put("number", number));
    }

    // ---- Rules ----

    /** A purchase counts until its expiry has passed, as a subscription that ran out. */
    private static boolean paid(User u) {
        return u.paid.equals("Purchased") && LocalDateTime.parse(u.paidExpire).isAfter(LocalDateTime.now());
    }

    /** Only reports; the watch is recorded when Step 1 opens the clip (its stage post). */
    private static JSONObject permission(Clip c, User u) throws JSONException {
        if (u == null) return new JSONObject().put("watch", false).put("remainTrial", 0).put("alreadyViewed", false);
        boolean viewed = u.history.contains(c.id);
        return new JSONObject().put("watch", paid(u) || viewed || u.trials > 0).put("remainTrial", u.trials).put("alreadyViewed", viewed);
    }

    /** Puts the clip first in history; an unpaid user's first view of it takes a free play. */
    private static void watched(Clip c, User u) {
        if (!paid(u) && !u.history.contains(c.id) && u.trials > 0) u.trials--;
        u.history.remove((Integer) c.id);
        u.history.add(0, c.id);
    }

    /** Other clips, those sharing the most tags with the given one first. */
    private JSONArray recommend(Clip of, User u) throws JSONException {
        List<Clip> others = new ArrayList<>(clips);
        others.remove(of);
        others.sort(Comparator.comparingInt((Clip c) -> -shared(c, of)).thenComparingInt(c -> c.id));
        return new JSONArray(videos(others, u));
    }

    private static int shared(Clip a, Clip b) {
        int n = 0;
        for (String t : a.tags) if (b.tags.contains(t)) n++;
        return n;
    }

    /** Scores each answer as the result screen does: right when it equals the sentence's ko exactly. */
    private JSONObject quiz(User u, Map<String, List<String>> q) throws JSONException {
        List<String> answers = list(q, "answer"), ids = list(q, "subtitleId");
        if (answers.isEmpty() || answers.size() != ids.size()) throw new Fail(400, "answer[] and subtitleId[] must pair up");
        int correct = 0;
        for (int i = 0; i < answers.size(); i++) {
            Sub s = subs.get(idOf(ids.get(i)));
            if (s == null) throw new Fail(400, "unknown subtitleId " + ids.get(i));
            if (s.ko.equals(answers.get(i))) correct++;
        }
        u.quiz.add(new int[] {correct, answers.size()});
        u.quizDates.add(LocalDate.now().toString());
        return new JSONObject().put("success", true);
    }

    /** Newest first: the result screen reverses the array and draws its last bar in the highlight colour. */
    private static JSONArray stats(User u, int count) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = u.quiz.size() - 1; i >= 0 && out.length() < count; i--) {
            out.put(new JSONObject().put("correct", u.quiz.get(i)[0]).put("total", u.quiz.get(i)[1]).put("date", u.quizDates.get(i)));
        }
        return out;
    }

    /** Feed rows: top carousel, the daily quiz, then a row per tag with single-clip rows between. */
    private JSONObject feed(boolean byDate, Map<String, List<String>> q, User u) throws JSONException {
        List<Clip> order = new ArrayList<>(clips);
        if (byDate) order.sort(Comparator.comparing((Clip c) -> c.date).reversed());
        List<Clip> daily = new ArrayList<>();
        int first = (int) (LocalDate.now().toEpochDay() % clips.size());
        for (int i = 0; i < Math.min(3, clips.size()); i++) daily.add(clips.get((first + i) % clips.size()));
        List<JSONObject> rows = new ArrayList<>();
        rows.add(row(FEED_TOP, "", order.subList(0, Math.min(5, order.size())), u));
        rows.add(row(FEED_QUIZ, "Daily quiz", keep(order, daily), u));
        rows.add(row(FEED_SPACE, "", Collections.emptyList(), u));
        for (int i = 0; i < tags.size(); i++) {
            rows.add(row(FEED_TAG, tags.get(i).title, keep(order, tagged(tags.get(i))), u));
            if (i % 2 == 1) {
                Clip c = order.get((i / 2) % order.size());
                rows.add(row(FEED_ITEM, c.title, Collections.singletonList(c), u));
            }
        }
        rows.add(row(FEED_SPACE, "", Collections.emptyList(), u));
        return page("feeds", rows, q);
    }

    private static List<Clip> keep(List<Clip> order, List<Clip> wanted) {
        List<Clip> list = new ArrayList<>(order);
        list.retainAll(wanted);
        return list;
    }

    private static JSONObject row(int type, String title, List<Clip> list, User u) throws JSONException {
        return new JSONObject().put("type", type).put("title", title).put("videos", new JSONArray(videos(list, u)));
    }
}
