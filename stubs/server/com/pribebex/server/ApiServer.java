/*
 * Stand-in for the app's API server, which can't be had here: a small in-memory replacement for
 * tests and the start command.
 *
 * Every request is a form POST; the caller is known by the oauth_token in the OAuth Authorization
 * header (signatures are not checked). Every reply is a JSON object.
 */
package com.pribebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** Paths (after /APP/Whisper/, or "Users/...") that need a signed-in caller. */
    private static final Set<String> SIGNED_IN = new HashSet<String>(Arrays.asList("me",
            "updatePassword", "updateEmail", "verifyEmail", "post", "respond", "like", "unlike",
            "delete", "Users/registerGCMRegistrationID", "Users/unregisterGCMRegistrationID"));
    private static final Pattern TOKEN = Pattern.compile("(?:^|[\\s,])oauth_token=\"([^\"]*)\"");

    private static class User {
        String email, password, pushId;
        boolean emailConfirmed;
    }

    private static class Reply {
        String id, handle, content;
        User owner;
        Date posted = new Date();
    }

    private static class Post {
        String id, content, lang, latitude, longitude;
        User owner;
        Date posted = new Date();
        Set<User> likers = new HashSet<User>();
        List<Reply> responses = new ArrayList<Reply>();
        Map<User, String> handles = new HashMap<User, String>();
    }

    private final HttpServer server;
    private final String host;
    private final List<User> users = new ArrayList<User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, Post> whispers = new LinkedHashMap<String, Post>();
    private int nextWhisperId = 1;
    private int nextResponseId = 1;

    private ApiServer(HttpServer server) {
        this.server = server;
        this.host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static ApiServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            final ApiServer api = new ApiServer(http);
            http.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    api.serve(exchange);
                }
            });
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            System.setProperty("com.pribebex.android.api.host", api.host);
            return api;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in API server", e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String pushIdOf(String email) {
        User user = userByEmail(email);
        return user == null ? null : user.pushId;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            Map<String, String> params = parseForm(readBody(exchange.getRequestBody()));
            String token = tokenOf(exchange.getRequestHeaders().getFirst("Authorization"));
            reply = dispatch(exchange.getRequestURI().getPath(), token, params);
            if (reply == null) {
                status = 404;
                reply = error("not found");
            }
        } catch (Exception e) {
            status = 500;
            reply = error("server error: " + e);
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JSONObject dispatch(String path, String token, Map<String, String> p) {
        User me = token.isEmpty() ? null : tokens.get(token);
        String action = path.startsWith("/APP/Whisper/") ? path.substring(13)
                : path.startsWith("/APP/Users/") ? "Users/" + path.substring(11) : "";

        if (action.equals("register") || action.equals("login")) {
            User user = userByEmail(p.get("email"));
            if (action.equals("register")) {
                if (p.get("email").trim().isEmpty() || p.get("password").isEmpty()) {
                    return error("Email and password are required");
                }
                if (user != null) {
                    return error("This email address is already taken");
                }
                user = new User();
                user.email = p.get("email").trim();
                user.password = p.get("password");
                users.add(user);
            } else if (user == null || !user.password.equals(p.get("password"))) {
                return error("Wrong email or password");
            }
            String newToken = UUID.randomUUID().toString();
            tokens.put(newToken, user);
            return json("user", userJson(user), "token", newToken,
                    "token_secret", UUID.randomUUID().toString());
        }
        if (action.equals("getWhisper")) {
            Post post = whispers.get(p.get("plurk_id"));
            if (post == null) {
                return error("Whisper not found");
            }
            JSONArray responses = new JSONArray();
            for (Reply r : post.responses) {
                responses.put(responseJson(r, me));
            }
            return json("whisper", whisperJson(post, me), "responses", responses);
        }
        if (action.equals("getWhispers")) {
            return getWhispers(p, me);
        }
        if (!SIGNED_IN.contains(action)) {
            return null;
        }
        if (me == null) {
            return error("Please sign in");
        }

        if (action.equals("me")) {
            return userJson(me);
        } else if (action.equals("updatePassword")) {
            if (!me.password.equals(p.get("old_password"))) {
                return error("Old password is wrong");
            }
            if (p.get("new_password").isEmpty()) {
                return error("New password is empty");
            }
            me.password = p.get("new_password");
        } else if (action.equals("updateEmail")) {
            String email = p.get("email").trim();
            User other = userByEmail(email);
            if (email.isEmpty()) {
                return error("Email is empty");
            }
            if (other != null && other != me) {
                return error("This email address is already taken");
            }
            me.email = email;
            me.emailConfirmed = false;
        } else if (action.equals("verifyEmail")) {
            if (!me.email.equalsIgnoreCase(p.get("email").trim())) {
                return error("This is not your email address");
            }
            me.emailConfirmed = true; // the link is taken as followed at once
        } else if (action.equals("post")) {
            if (p.get("content").trim().isEmpty()) {
                return error("Content is empty");
            }
            Post post = new Post();
            post.id = String.valueOf(nextWhisperId++);
            post.owner = me;
            post.content = p.get("content");
            post.lang = p.get("language");
            post.latitude = p.get("latitude");
            post.longitude = p.get("longitude");
            whispers.put(post.id, post);
            return whisperJson(post, me);
        } else if (action.equals("Users/registerGCMRegistrationID")) {
            me.pushId = p.get("reg_id");
        } else if (action.equals("Users/unregisterGCMRegistrationID")) {
            if (p.get("reg_id").equals(me.pushId)) {
                me.pushId = null;
            }
        } else {
            // respond, like, unlike, delete: all about one whisper
            Post post = whispers.get(p.get("plurk_id"));
            if (post == null) {
                return error("Whisper not found");
            }
            if (action.equals("respond")) {
                if (p.get("content").trim().isEmpty()) {
                    return error("Content is empty");
                }
                Reply r = new Reply();
                r.id = String.valueOf(nextResponseId++);
                r.owner = me;
                r.handle = handleOf(post, me);
                r.content = p.get("content");
                post.responses.add(r);
                return responseJson(r, me);
            } else if (action.equals("like")) {
                post.likers.add(me);
            } else if (action.equals("unlike")) {
                post.likers.remove(me);
            } else if (p.get("response_id").isEmpty()) {
                if (post.owner != me) {
                    return error("You can only delete your own whisper");
                }
                whispers.remove(post.id);
            } else {
                Reply target = null;
                for (Reply r : post.responses) {
                    if (r.id.equals(p.get("response_id"))) {
                        target = r;
                    }
                }
                if (target == null || target.owner != me) {
                    return error("You can only delete your own response");
                }
                post.responses.remove(target);
            }
        }
        return json("success_text", "ok");
    }

    private JSONObject getWhispers(Map<String, String> p, User me) {
        String locale = p.get("locale");
        int offset = toInt(p.get("offset"), 0);
        int limit = toInt(p.get("limit"), 20);
        List<Post> matching = new ArrayList<Post>();
        for (Post post : whispers.values()) {
            if (locale.isEmpty() || post.lang.isEmpty() || post.lang.equals(locale)) {
                matching.add(0, post); // newest first
            }
        }
        int from = Math.max(0, Math.min(offset, matching.size()));
        int to = Math.max(from, Math.min(from + Math.max(limit, 0), matching.size()));
        List<Post> slice = new ArrayList<Post>(matching.subList(from, to));
        // Oldest first: the app's Timeline.merge puts each item it receives at the top.
        Collections.reverse(slice);
        JSONArray list = new JSONArray();
        for (Post post : slice) {
            list.put(whisperJson(post, me));
        }
        if (offset == 0 && !slice.isEmpty()) {
            return json("whispers", list, "ad", json("content",
                    "Pribebex: whisper what you can't say out loud.", "url", host + "/about"));
        }
        return json("whispers", list);
    }

    private JSONObject whisperJson(Post post, User me) {
        return json("plurk_id", post.id, "content", post.content, "lang", post.lang,
                "posted", format(post.posted), "response_count", post.responses.size(),
                "favorite_count", post.likers.size(), "is_liked", post.likers.contains(me),
                "my_whisper", me != null && post.owner == me,
                "url", host + "/p/" + post.id, "source", "new");
    }

    private static JSONObject responseJson(Reply r, User me) {
        return json("id", r.id, "handle", r.handle, "content", r.content,
                "posted", format(r.posted), "my_response", me != null && r.owner == me);
    }

    private static JSONObject userJson(User user) {
        return json("email", user.email, "email_confirmed", user.emailConfirmed);
    }

    private static JSONObject error(String text) {
        return json("error_text", text);
    }

    /** A JSON object from key, value pairs. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    /** The owner shows as "Author"; everyone else gets a number in order of first reply. */
    private static String handleOf(Post post, User user) {
        if (user == post.owner) {
            return "Author";
        }
        String handle = post.handles.get(user);
        if (handle == null) {
            handle = "Anonymous " + (post.handles.size() + 1);
            post.handles.put(user, handle);
        }
        return handle;
    }

    private User userByEmail(String email) {
        for (User user : users) {
            if (email != null && user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private static String format(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String tokenOf(String header) throws Exception {
        if (header == null) {
            return "";
        }
        Matcher m = TOKEN.matcher(header);
        return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : "";
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /** Missing parameters read as "" so handlers need no null checks. */
    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> params = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                String value = super.get(key);
                return value == null ? "" : value;
            }
        };
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
