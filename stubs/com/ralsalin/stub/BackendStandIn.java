// Stands in for the app's backend (api.backend.example/v1.0) and the mailing list's
// lists/subscribe call (MailChimp 2.0) and the Facebook Graph picture: a JDK HttpServer on 127.0.0.1 at a free port that keeps
// its state in memory, seeded from stubs/backend-data.json (read from the working directory).
package com.ralsalin.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendStandIn {

    private static final String DATA_FILE = "stubs/backend-data.json";
    private static final int TOKEN_LIFETIME_SECONDS = 3600;
    private static final int RANDOM_NUGGETS = 15;

    private static class User {
        int id;
        boolean registered;
        Set<Integer> favCollections = new LinkedHashSet<Integer>();
        Set<Integer> favNuggets = new TreeSet<Integer>();
        Set<Integer> secretCollections = new HashSet<Integer>();
    }

    private static class Token {
        int userId;
        long expiresAt;
    }

    private static HttpServer server;
    private static String host;

    private static Map<Integer, JsonObject> collections;
    private static Map<Integer, JsonObject> nuggets;
    private static JsonArray messages;
    private static Map<String, JsonObject> vouchers;

    private static Set<String> appTokens;
    private static Map<String, Token> userTokens;
    private static Map<String, Integer> refreshTokens;
    private static Map<Integer, User> users;
    private static Map<String, Integer> socialAccounts;
    private static List<String> subscribers;
    private static int nextUserId;

    /** Starts the stand-in (once) on a free port of 127.0.0.1; returns the base URL ending in /v1.0. */
    public static synchronized String start() throws IOException {
        return start(0);
    }

    private static synchronized String start(int port) throws IOException {
        if (server == null) {
            load();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
            host = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return host + "/v1.0";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The mailing-list endpoint (what the app appends "lists/subscribe" to). */
    public static synchronized String mailingListUrl() {
        return host + "/2.0/";
    }

    /** Stands in for the Facebook Graph host too: {id}/picture answers a picture. */
    public static synchronized String graphUrl() {
        return host + "/";
    }

    /** Emails recorded by lists/subscribe. */
    public static synchronized List<String> subscribers() {
        return new ArrayList<String>(subscribers);
    }

    /** Makes a user token expired, so the /me routes answer 401 to it. */
    public static synchronized void expireToken(String accessToken) {
        Token token = userTokens.get(accessToken);
        if (token != null) {
            token.expiresAt = 0;
        }
    }

    public static void main(String[] args) throws Exception {
        String baseUrl = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in: -Dbackend.url=" + baseUrl + " -Dmailinglist.url=" + mailingListUrl() + " -Dfacebook.graph.url=" + graphUrl());
        Thread.currentThread().join();
    }

    private static void load() throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        collections = new LinkedHashMap<Integer, JsonObject>();
        nuggets = new LinkedHashMap<Integer, JsonObject>();
        for (JsonElement element : data.getAsJsonArray("collections")) {
            JsonObject collection = element.getAsJsonObject();
            int collectionId = collection.get("id").getAsInt();
            int[] counts = new int[4];
            for (JsonElement n : collection.remove("nuggets").getAsJsonArray()) {
                JsonObject nugget = n.getAsJsonObject();
                nugget.addProperty("collectionId", collectionId);
                nuggets.put(nugget.get("id").getAsInt(), nugget);
                counts[nugget.get("visibility").getAsInt()]++;
            }
            collection.addProperty("anonymousNuggetsCount", counts[1]);
            collection.addProperty("registeredNuggetsCount", counts[2]);
            collection.addProperty("secretNuggetsCount", counts[3]);
            collections.put(collectionId, collection);
        }
        messages = data.getAsJsonArray("messages");
        vouchers = new HashMap<String, JsonObject>();
        for (JsonElement element : data.getAsJsonArray("vouchers")) {
            vouchers.put(element.getAsJsonObject().get("code").getAsString(), element.getAsJsonObject());
        }
        appTokens = new HashSet<String>();
        userTokens = new HashMap<String, Token>();
        refreshTokens = new HashMap<String, Integer>();
        users = new HashMap<Integer, User>();
        socialAccounts = new HashMap<String, Integer>();
        subscribers = new ArrayList<String>();
        nextUserId = 1;
    }

    private static class Reply {
        int status;
        byte[] body;
        String type;

        Reply(int status, String json) {
            this.status = status;
            this.body = json.getBytes(StandardCharsets.UTF_8);
            this.type = "application/json; charset=utf-8";
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (BackendStandIn.class) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (RuntimeException e) {
            reply = error(400, null, "Bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Reply route(String method, String path, String query, String authorization, String body) throws IOException {
        Matcher m;
        // Any id's picture and any image name get a 200 PNG coloured from the path's hash; the
        // Graph API's /{id}/picture answers by default with a redirect to the image instead.
        if (method.equals("GET") && path.matches("/images/[^/]+\\.png|/[^/]+/picture")) {
            Reply reply = new Reply(200, "");
            reply.body = png(path.hashCode());
            reply.type = "image/png";
            return reply;
        }
        if (method.equals("POST") && path.equals("/2.0/lists/subscribe")) {
            // No API key or list id is read or checked here; MailChimp's 2.0 lists/subscribe
            // rejects a call without a valid API key.
            List<String> email = params(body).get("email");
            if (email == null || email.get(0).isEmpty()) {
                return new Reply(400, "{\"status\":\"error\",\"name\":\"ValidationError\",\"error\":\"An email address must be given\"}");
            }
            subscribers.add(email.get(0));
            // euid and leid are just the running count of subscribers, where MailChimp hands out
            // its own ids for the member.
            return new Reply(200, "{\"email\":" + json(email.get(0)) + ",\"euid\":\"" + subscribers.size() + "\",\"leid\":\"" + subscribers.size() + "\"}");
        }
        if (!path.startsWith("/v1.0/")) {
            return error(404, null, "No such route");
        }
        path = path.substring("/v1.0".length());

        if (method.equals("GET") && path.equals("/splash-messages")) {
            return new Reply(200, messages.toString());
        }
        if (method.equals("POST") && path.equals("/authorization")) {
            String appToken = UUID.randomUUID().toString();
            appTokens.add(appToken);
            return new Reply(200, "{\"access_token\":\"" + appToken + "\",\"token_type\":\"bearer\"}");
        }

        if (!path.startsWith("/me/")) {
            // The token routes: the app token is the bearer.
            String appToken = bearer(authorization);
            if (appToken == null || !appTokens.contains(appToken)) {
                return error(401, "InvalidAppToken", "A valid app token is needed");
            }
            if (method.equals("POST") && path.equals("/users")) {
                User user = newUser();
                return new Reply(200, "{\"id\":" + user.id + "}");
            }
            if (method.equals("POST") && (m = Pattern.compile("/users/(\\d+)/token").matcher(path)).matches()) {
                User user = users.get(Integer.parseInt(m.group(1)));
                return user == null ? error(404, null, "No such user") : issueToken(user.id);
            }
            if (method.equals("POST") && path.equals("/token/refresh")) {
                // A refresh token stays good, so calls that refresh together all go on as the user.
                Integer userId = refreshTokens.get(jsonBody(body).get("refresh_token").getAsString());
                if (userId == null) {
                    return error(401, "InvalidRefreshToken", "The refresh token is not valid");
                }
                return issueToken(userId);
            }
            if (method.equals("POST") && path.equals("/login")) {
                String realm = params(query).get("realmName").get(0);
                Integer userId = socialAccounts.get(realm + ":" + jsonBody(body).get("socialId").getAsString());
                return userId == null ? error(404, null, "No account is registered with this " + realm + " id") : issueToken(userId);
            }
            return error(404, null, "No such route");
        }

        // The /me routes: the user token is the bearer.
        String accessToken = bearer(authorization);
        if (accessToken == null) {
            return error(401, "MissingToken", "A user token is needed");
        }
        Token token = userTokens.get(accessToken);
        if (token == null) {
            return error(401, "InvalidToken", "The user token is not valid");
        }
        if (token.expiresAt < System.currentTimeMillis()) {
            return error(401, "TokenExpired", "The user token has expired");
        }
        User user = users.get(token.userId);

        if (method.equals("POST") && path.equals("/me/register")) {
            String realm = params(query).get("realmName").get(0);
            String key = realm + ":" + jsonBody(body).get(realm + "Id").getAsString();
            Integer userId = socialAccounts.get(key);
            if (userId == null) {
                // A new account takes over the calling user, unless that one has an account already.
                User owner = user.registered ? newUser() : user;
                owner.registered = true;
                userId = owner.id;
                socialAccounts.put(key, userId);
            }
            return new Reply(200, "{\"id\":" + userId + "}");
        }
        if (method.equals("GET") && path.equals("/me/collections")) {
            JsonArray result = new JsonArray();
            for (int id : user.favCollections) {
                result.add(collectionFor(user, id));
            }
            return new Reply(200, result.toString());
        }
        if ((m = Pattern.compile("/me/collections/(\\d+)").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (!collections.containsKey(id)) {
                return error(404, null, "No such collection");
            }
            if (method.equals("POST")) {
                user.favCollections.add(id);
                return new Reply(200, "");
            }
            if (method.equals("DELETE")) {
                user.favCollections.remove(id);
                return new Reply(200, "");
            }
        }
        if (method.equals("GET") && path.equals("/me/collections-pool")) {
            List<String> tags = params(query).get("tag");
            JsonArray result = new JsonArray();
            for (JsonObject collection : collections.values()) {
                // The user's favourite and voucher-unlocked collections are in the pool whatever their tags.
                int id = collection.get("id").getAsInt();
                boolean matches = tags == null || user.favCollections.contains(id) || user.secretCollections.contains(id);
                for (JsonElement tag : collection.getAsJsonArray("tags")) {
                    matches |= tags != null && tags.contains(tag.getAsString());
                }
                if (matches) {
                    result.add(collectionFor(user, id));
                }
            }
            return new Reply(200, result.toString());
        }
        if (method.equals("GET") && path.equals("/me/collections-pool/random")) {
            List<Integer> ids = new ArrayList<Integer>(nuggets.keySet());
            Collections.shuffle(ids);
            JsonArray result = new JsonArray();
            for (int id : ids.subList(0, Math.min(RANDOM_NUGGETS, ids.size()))) {
                result.add(nuggetFor(user, id));
            }
            return new Reply(200, result.toString());
        }
        if (method.equals("GET") && (m = Pattern.compile("/me/collections-pool/(\\d+)").matcher(path)).matches()) {
            int collectionId = Integer.parseInt(m.group(1));
            if (!collections.containsKey(collectionId)) {
                return error(404, null, "No such collection");
            }
            JsonArray result = new JsonArray();
            for (JsonObject nugget : nuggets.values()) {
                if (nugget.get("collectionId").getAsInt() == collectionId) {
                    result.add(nuggetFor(user, nugget.get("id").getAsInt()));
                }
            }
            return new Reply(200, result.toString());
        }
        if (method.equals("GET") && path.equals("/me/nuggets")) {
            JsonArray result = new JsonArray();
            for (int id : user.favNuggets) {
                result.add(nuggetFor(user, id));
            }
            return new Reply(200, result.toString());
        }
        if (method.equals("POST") && path.equals("/me/nuggets")) {
            JsonArray preferences = jsonBody(body).getAsJsonArray("userNuggetPreferences");
            for (JsonElement preference : preferences) {
                if (!nuggets.containsKey(Integer.parseInt(preference.getAsJsonObject().get("nuggetId").getAsString()))) {
                    return error(404, null, "No such nugget");
                }
            }
            for (JsonElement preference : preferences) {
                int id = Integer.parseInt(preference.getAsJsonObject().get("nuggetId").getAsString());
                if (Boolean.parseBoolean(preference.getAsJsonObject().get("like").getAsString())) {
                    user.favNuggets.add(id);
                } else {
                    user.favNuggets.remove(id);
                }
            }
            return new Reply(200, "");
        }
        if ((m = Pattern.compile("/me/nuggets/(\\d+)").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (!nuggets.containsKey(id)) {
                return error(404, null, "No such nugget");
            }
            if (method.equals("POST")) {
                user.favNuggets.add(id);
                return new Reply(200, "");
            }
            if (method.equals("DELETE")) {
                user.favNuggets.remove(id);
                return new Reply(200, "");
            }
        }
        if (method.equals("POST") && (m = Pattern.compile("/me/vouchers/(.*)").matcher(path)).matches()) {
            JsonObject voucher = vouchers.get(m.group(1));
            if (voucher == null) {
                return error(404, null, "This code is not a valid secret code");
            }
            JsonArray result = new JsonArray();
            for (JsonElement id : voucher.getAsJsonArray("collections")) {
                user.secretCollections.add(id.getAsInt());
                result.add(collectionFor(user, id.getAsInt()));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("message", voucher.get("message").getAsString());
            answer.add("nuggetCollections", result);
            return new Reply(200, answer.toString());
        }
        return error(404, null, "No such route");
    }

    private static User newUser() {
        User user = new User();
        user.id = nextUserId++;
        users.put(user.id, user);
        return user;
    }

    private static Reply issueToken(int userId) {
        Token token = new Token();
        token.userId = userId;
        token.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L;
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        userTokens.put(accessToken, token);
        refreshTokens.put(refreshToken, userId);
        return new Reply(200, "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken
                + "\",\"expires_in\":" + TOKEN_LIFETIME_SECONDS + ",\"token_type\":\"bearer\"}");
    }

    // A collection as the user sees it: 3 when a voucher unlocked it, 2 when registered, else 1.
    private static JsonObject collectionFor(User user, int id) {
        JsonObject collection = collections.get(id).deepCopy();
        collection.addProperty("imageUrl", host + "/images/collection-" + id + ".png");
        collection.addProperty("userCollectionStatus", user.secretCollections.contains(id) ? 3 : user.registered ? 2 : 1);
        return collection;
    }

    private static JsonObject nuggetFor(User user, int id) {
        JsonObject nugget = nuggets.get(id).deepCopy();
        nugget.addProperty("imageUrl", host + "/images/nugget-" + id + ".png");
        nugget.add("nuggetCollection", collectionFor(user, nugget.remove("collectionId").getAsInt()));
        return nugget;
    }

    private static Reply error(int status, String code, String text) {
        JsonObject error = new JsonObject();
        if (code != null) {
            error.addProperty("Code", code);
        }
        error.addProperty("Text", text);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return new Reply(status, errors.toString());
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static JsonObject jsonBody(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String json(String value) {
        return new Gson().toJson(value);
    }

    // Form or query parameters; a name may come more than once (tag=a&tag=b).
    private static Map<String, List<String>> params(String encoded) throws IOException {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                String name = URLDecoder.decode(parts[0], "UTF-8");
                if (!params.containsKey(name)) {
                    params.put(name, new ArrayList<String>());
                }
                params.get(name).add(parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return params;
    }

    // A 32x32 PNG of one colour.
    private static byte[] png(int seed) throws IOException {
        int size = 32;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < size; y++) {
            deflater.write(0);
            for (int x = 0; x < size; x++) {
                deflater.write(seed >> 16);
                deflater.write(seed >> 8);
                deflater.write(seed);
            }
        }
        deflater.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(size);
        ihdr.writeInt(size);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
