// Stand-in for the member API server the app talks to, used by the tests and the start command.
// It keeps every member, token and card in memory (fresh from memberapi/seed.json on each start)
// and computes each answer from that state and the request. Only the JDK HTTP server and Gson.
package memberapi;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class ApiServer {
    static { System.setProperty("java.awt.headless", "true"); }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern IMG = Pattern.compile("^/img/([A-Za-z0-9_-]{1,80})\\.png$");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    /** Keys whose string values name an image on this server and are turned into full URLs. */
    private static final Set<String> IMAGE_KEYS = Set.of("front_image", "image", "qr_code", "coffee_card_image", "member_id_card", "url");
    /** Profile keys in the order of model/Profile.kt. */
    private static final String[] PROFILE_KEYS = {"id", "first_name", "middle_name", "last_name", "contact_no",
            "date_of_birth", "validate_id", "email", "title", "facebook_id", "known_as", "gender", "phone", "password",
            "country_code", "member_id", "physical_address_id", "postal_address_id", "identity", "created_at",
            "updated_at"};

    /** One member: password, profile fields (JSON tree) and owned lists. */
    private static final class Member {
        String password;
        JsonObject profile;
        JsonArray vouchers = new JsonArray(), stampCards = new JsonArray(), rewards = new JsonArray(), memberCards = new JsonArray();
        int id() { return profile.get("id").getAsInt(); }
        String email() { return str(profile, "email"); }
    }

    /** A reply: HTTP status plus JSON body. */
    private record Reply(int status, JsonObject body) {}

    private final Object lock = new Object();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Member> tokens = new HashMap<>();
    private final Map<Integer, JsonObject> programmes = new LinkedHashMap<>();
    private final Map<Integer, String> countries = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextStampCardId = 1;

    private final HttpServer server;
    private final ExecutorService executor;

    private ApiServer(int port) throws IOException {
        loadSeed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 with state fresh from the seed; port 0 picks a free port. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start member API stand-in on port " + port, e);
        }
    }

    /** "http://127.0.0.1:PORT/api" */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api"; }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8080;
        ApiServer api = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(api::stop));
        System.out.println(api.baseUrl());
        Thread.currentThread().join();
    }


    private void loadSeed() throws IOException {
        JsonObject seed;
        try (Reader r = new InputStreamReader(ApiServer.class.getResourceAsStream("/memberapi/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("countries")) {
            JsonObject c = e.getAsJsonObject();
            countries.put(c.get("id").getAsInt(), str(c, "name"));
        }
        for (JsonElement e : seed.getAsJsonArray("programmes")) programmes.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            Member member = new Member();
            member.password = str(m, "password");
            member.profile = m.getAsJsonObject("profile");
            member.vouchers = m.getAsJsonArray("vouchers");
            member.stampCards = m.getAsJsonArray("stamp_cards");
            member.rewards = m.getAsJsonArray("rewards");
            member.memberCards = m.getAsJsonArray("member_cards");
            for (JsonElement c : member.stampCards) nextStampCardId = Math.max(nextStampCardId, c.getAsJsonObject().get("id").getAsInt() + 1);
            members.add(member);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            var img = IMG.matcher(path);
            if (img.matches() && method.equals("GET")) {
                byte[] png = image(img.group(1));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                return;
            }
            Reply reply;
            try {
                reply = route(method, path, ex);
            } catch (RuntimeException e) {
                reply = new Reply(500, failed("Server error: " + e));
            }
            byte[] body = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, HttpExchange ex) throws IOException {
        String route = switch (path) {
            case "/api/members/sign-up", "/api/members/login", "/api/members/send-reset-email",
                    "/api/members/update-password", "/api/members/update-personal-profile",
                    "/api/members/get-coffee-card-log", "/api/members/delete-member-coffee-card",
                    "/api/members/add-member-coffee-card" -> "POST";
            case "/api/get-all-country-list-mb", "/api/members/get-member-vouchers",
                    "/api/members/get-coffee-card-list", "/api/members/get-rewards-list",
                    "/api/members/get-member-cards" -> "GET";
            default -> null;
        };
        if (route == null) return new Reply(404, failed("Not found: " + path));
        if (!route.equals(method)) return new Reply(405, failed("Method " + method + " is not allowed for " + path));
        Map<String, String> p = params(ex);
        String token = bearer(ex);
        String base = "http://127.0.0.1:" + port() + "/img/";
        synchronized (lock) {
            switch (path) {
                case "/api/members/sign-up": return signUp(p);
                case "/api/members/login": return login(p);
                case "/api/members/send-reset-email": return resetEmail(p);
                case "/api/get-all-country-list-mb": return countryList();
                default: break;
            }
            Member m = token == null ? null : tokens.get(token);
            if (m == null) {
                boolean jsonPost = path.endsWith("/update-password") || path.endsWith("/update-personal-profile");
                return jsonPost ? unauthorised() : new Reply(200, failed("Unauthenticated."));
            }
            switch (path) {
                case "/api/members/update-password": return updatePassword(m, p);
                case "/api/members/update-personal-profile": return updateProfile(m, token, p);
                case "/api/members/get-member-vouchers": return ok(urls(m.vouchers, base), "Vouchers retrieved");
                case "/api/members/get-rewards-list": return ok(urls(m.rewards, base), "Rewards retrieved");
                case "/api/members/get-member-cards": return ok(memberCards(m, base), "Member cards retrieved");
                case "/api/members/get-coffee-card-list": return ok(stampCards(m, base), "Cards retrieved");
                case "/api/members/get-coffee-card-log": return stampLog(m, p);
                case "/api/members/delete-member-coffee-card": return deleteStampCard(m, p);
                case "/api/members/add-member-coffee-card": return addStampCard(m, p);
                default: return new Reply(404, failed("Not found: " + path));
            }
        }
    }


    private Reply signUp(Map<String, String> p) {
        Errors err = new Errors();
        String first = p.getOrDefault("first_name", "").trim(), last = p.getOrDefault("last_name", "").trim();
        String email = p.getOrDefault("email", "").trim(), pw = p.getOrDefault("password", "");
        if (first.isEmpty()) err.add("first_name", "The first name field is required.");
        if (last.isEmpty()) err.add("last_name", "The last name field is required.");
        checkEmail(err, email, null);
        if (pw.isEmpty()) err.add("password", "The password field is required.");
        else if (!pw.equals(p.getOrDefault("password_confirmation", ""))) err.add("password", "The password confirmation does not match.");
        if (!err.isEmpty()) return err.reply();
        int id = members.stream().mapToInt(Member::id).max().orElse(0) + 1;
        String now = LocalDateTime.now().format(STAMP);
        JsonObject profile = new JsonObject();
        for (String k : PROFILE_KEYS) profile.addProperty(k, ""); // keeps Profile.kt key order
        for (String k : new String[]{"facebook_id", "known_as", "password", "physical_address_id", "postal_address_id", "identity"}) profile.add(k, JsonNull.INSTANCE);
        profile.addProperty("id", id);
        profile.addProperty("first_name", first);
        profile.addProperty("last_name", last);
        profile.addProperty("validate_id", String.valueOf(10000000 + id));
        profile.addProperty("email", email);
        profile.addProperty("member_id", String.format("M-%06d", id));
        profile.addProperty("created_at", now);
        profile.addProperty("updated_at", now);
        JsonObject address = new JsonObject();
        for (String k : new String[]{"address1", "address2", "city", "postal_code"}) address.addProperty(k, "");
        address.addProperty("country_id", 0);
        profile.add("physical_address", address);
        Member m = new Member();
        m.password = pw;
        m.profile = profile;
        members.add(m);
        return ok(loginData(m, newToken(m)), "Registration successful. You can now log in.");
    }

    private Reply login(Map<String, String> p) {
        Errors err = new Errors();
        String email = p.getOrDefault("email", "").trim(), pw = p.getOrDefault("password", "");
        if (email.isEmpty()) err.add("email", "The email field is required.");
        if (pw.isEmpty()) err.add("password", "The password field is required.");
        if (!err.isEmpty()) return err.reply();
        Member m = byEmail(email);
        if (m == null || !m.password.equals(pw)) {
            return err.add("email", "These credentials do not match our records.").reply();
        }
        return ok(loginData(m, newToken(m)), "Login successful");
    }

    private Reply resetEmail(Map<String, String> p) {
        Errors err = new Errors();
        String email = p.getOrDefault("email", "").trim();
        if (email.isEmpty()) err.add("email", "The email field is required.");
        else if (!EMAIL.matcher(email).matches()) err.add("email", "The email must be a valid email address.");
        else if (byEmail(email) == null) err.add("email", "We can't find a user with that email address.");
        if (!err.isEmpty()) return err.reply();
        // Nothing is mailed here: the reply only says that a reset link was sent, so no link ever
        // reaches the member.
        return ok(null, "We have emailed a password reset link to " + byEmail(email).email() + ".");
    }

    private Reply updatePassword(Member m, Map<String, String> p) {
        Errors err = new Errors();
        String current = p.getOrDefault("current_password", ""), pw = p.getOrDefault("password", "");
        if (current.isEmpty()) err.add("current_password", "The current password field is required.");
        else if (!current.equals(m.password)) err.add("current_password", "The current password is incorrect.");
        if (pw.isEmpty()) err.add("password", "The password field is required.");
        else if (!pw.equals(p.getOrDefault("password_confirmation", ""))) err.add("password", "The password confirmation does not match.");
        if (!err.isEmpty()) return err.reply();
        m.password = pw;
        touch(m);
        return ok(null, "Password changed successfully");
    }

    private Reply updateProfile(Member m, String token, Map<String, String> p) {
        Errors err = new Errors();
        JsonObject changes = new JsonObject(), addr = new JsonObject();
        for (String k : new String[]{"first_name", "last_name"}) {
            if (p.containsKey(k)) {
                String v = p.get(k).trim();
                if (v.isEmpty()) err.add(k, "The " + k.replace('_', ' ') + " field is required.");
                else changes.addProperty(k, v);
            }
        }
        if (p.containsKey("email")) {
            String email = p.get("email").trim();
            if (checkEmail(err, email, m)) changes.addProperty("email", email);
        }
        String dob = p.getOrDefault("date_of_birth", "").trim();
        if (!dob.isEmpty()) {
            LocalDate d = parseDate(dob);
            if (d == null) err.add("date_of_birth", "The date of birth is not a valid date.");
            else if (d.isAfter(LocalDate.now())) err.add("date_of_birth", "The date of birth must be a date before today.");
            else changes.addProperty("date_of_birth", d.format(YMD));
        }
        for (String k : new String[]{"contact_no", "country_code"}) if (p.containsKey(k)) changes.addProperty(k, p.get(k).trim());
        if (p.containsKey("gender") && !p.get("gender").isBlank()) {
            changes.addProperty("gender", p.get("gender").trim().toLowerCase(Locale.ROOT));
        }
        String country = p.getOrDefault("country", "").trim();
        if (!country.isEmpty() && !country.equals("0")) {
            Integer cid = null;
            try { cid = Integer.valueOf(country); } catch (NumberFormatException ignored) { }
            if (cid == null || !countries.containsKey(cid)) err.add("country", "The selected country is invalid.");
            else addr.addProperty("country_id", cid);
        }
        if (p.containsKey("address")) addr.addProperty("address1", p.get("address").trim());
        for (String k : new String[]{"postal_code", "city"}) if (p.containsKey(k)) addr.addProperty(k, p.get(k).trim());
        if (!err.isEmpty()) return err.reply();
        for (var e : changes.entrySet()) m.profile.add(e.getKey(), e.getValue());
        JsonObject pa = m.profile.getAsJsonObject("physical_address");
        for (var e : addr.entrySet()) pa.add(e.getKey(), e.getValue());
        touch(m);
        return ok(loginData(m, token), "Profile updated successfully");
    }

    private Reply countryList() {
        JsonObject data = new JsonObject();
        countries.forEach((id, name) -> data.addProperty(String.valueOf(id), name));
        return ok(data, "Countries retrieved");
    }


    private JsonArray stampCards(Member m, String base) {
        JsonArray out = new JsonArray();
        for (JsonElement e : m.stampCards) {
            JsonObject c = e.getAsJsonObject();
            JsonObject prog = programmes.get(c.get("programme_id").getAsInt());
            JsonObject item = new JsonObject();
            item.addProperty("id", c.get("id").getAsInt());
            item.addProperty("code", str(c, "code"));
            item.addProperty("name", str(prog, "card_name"));
            item.addProperty("coffee_card_id", prog.get("id").getAsInt());
            item.addProperty("coffee_card_image", base + str(prog, "image") + ".png");
            item.addProperty("qr_code", base + "qr-stampcard-" + c.get("id").getAsInt() + ".png");
            int stamps = 0;
            for (JsonElement l : c.getAsJsonArray("log")) stamps += l.getAsJsonObject().get("stamp_added").getAsInt();
            item.addProperty("total_stamps", stamps);
            JsonObject card = new JsonObject();
            card.addProperty("id", prog.get("id").getAsInt());
            card.addProperty("card_name", str(prog, "card_name"));
            card.addProperty("code", str(prog, "code"));
            card.add("organization", orgObject(prog));
            item.add("coffee_card", card);
            out.add(item);
        }
        return out;
    }

    private Reply stampLog(Member m, Map<String, String> p) {
        JsonObject card = ownedCard(m, p.getOrDefault("member_coffee_card_id", ""));
        if (card == null) return cardNotFound(p);
        JsonObject prog = programmes.get(card.get("programme_id").getAsInt());
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement l : card.getAsJsonArray("log")) entries.add(l.getAsJsonObject());
        entries.sort(Comparator.comparing(l -> str(l, "stamp_added_time")));
        JsonArray out = new JsonArray();
        for (JsonObject l : entries) {
            JsonObject item = new JsonObject();
            item.addProperty("stamp_added", l.get("stamp_added").getAsInt());
            item.addProperty("stamp_added_time", str(l, "stamp_added_time"));
            item.add("organization", orgObject(prog));
            out.add(item);
        }
        return ok(out, "Card log retrieved");
    }

    private Reply deleteStampCard(Member m, Map<String, String> p) {
        JsonObject card = ownedCard(m, p.getOrDefault("member_coffee_card_id", ""));
        if (card == null) return cardNotFound(p);
        m.stampCards.remove(card);
        return ok(null, "Card deleted successfully");
    }

    private Reply addStampCard(Member m, Map<String, String> p) {
        String code = p.getOrDefault("code", "").trim();
        if (code.isEmpty()) return new Reply(200, failed("The code field is required."));
        JsonObject prog = programmes.values().stream()
                .filter(g -> str(g, "code").equalsIgnoreCase(code)).findFirst().orElse(null);
        if (prog == null) return new Reply(200, failed("Invalid card code"));
        int id = nextStampCardId++;
        JsonObject card = new JsonObject();
        card.addProperty("id", id);
        card.addProperty("programme_id", prog.get("id").getAsInt());
        card.addProperty("code", String.format("%s-%04d", str(prog, "code").toUpperCase(Locale.ROOT), id));
        card.add("log", new JsonArray());
        m.stampCards.add(card);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        return ok(data, str(prog, "card_name") + " added successfully");
    }

    private JsonArray memberCards(Member m, String base) {
        JsonArray out = urls(m.memberCards, base);
        for (JsonElement e : out) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("first_name", str(m.profile, "first_name"));
            c.addProperty("last_name", str(m.profile, "last_name"));
            if (!c.has("validate_id") || c.get("validate_id").isJsonNull()) c.add("validate_id", m.profile.get("validate_id"));
        }
        return out;
    }

    private static JsonObject ownedCard(Member m, String rawId) {
        int id;
        try { id = Integer.parseInt(rawId.trim()); } catch (NumberFormatException e) { return null; }
        for (JsonElement e : m.stampCards) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private static Reply cardNotFound(Map<String, String> p) {
        String raw = p.getOrDefault("member_coffee_card_id", "").trim();
        return new Reply(200, failed(raw.isEmpty() ? "The member coffee card id field is required." : "Card not found."));
    }

    private static JsonObject orgObject(JsonObject prog) {
        JsonObject org = new JsonObject();
        org.addProperty("name", str(prog, "organization"));
        return org;
    }


    /** Collects field errors, replied as HTTP 422 {"errors":{field:[messages]}}. */
    private static final class Errors {
        final JsonObject errors = new JsonObject();
        Errors add(String field, String message) {
            if (!errors.has(field)) errors.add(field, new JsonArray());
            errors.getAsJsonArray(field).add(message);
            return this;
        }
        boolean isEmpty() { return errors.size() == 0; }
        Reply reply() {
            JsonObject body = failed("The given data was invalid.");
            body.add("errors", errors);
            return new Reply(422, body);
        }
    }

    private static Reply unauthorised() {
        JsonObject body = failed("Unauthenticated.");
        body.add("errors", new Errors().add("token", "Unauthenticated.").errors);
        return new Reply(401, body);
    }

    /** Validates an email for sign-up (owner null) or profile update; true when acceptable. */
    private boolean checkEmail(Errors err, String email, Member owner) {
        if (email.isEmpty()) { err.add("email", "The email field is required."); return false; }
        if (!EMAIL.matcher(email).matches()) { err.add("email", "The email must be a valid email address."); return false; }
        Member other = byEmail(email);
        if (other != null && other != owner) { err.add("email", "The email has already been taken."); return false; }
        return true;
    }

    private Member byEmail(String email) {
        for (Member m : members) if (m.email().equalsIgnoreCase(email.trim())) return m;
        return null;
    }

    private String newToken(Member m) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(60);
        for (int i = 0; i < 60; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        tokens.put(sb.toString(), m);
        return sb.toString();
    }

    private static void touch(Member m) { m.profile.addProperty("updated_at", LocalDateTime.now().format(STAMP)); }

    /** {"profile":{...every Profile.kt field...},"api_token":token}; the password is never echoed. */
    private static JsonObject loginData(Member m, String token) {
        JsonObject profile = new JsonObject();
        for (String k : PROFILE_KEYS) {
            JsonElement v = m.profile.get(k);
            profile.add(k, k.equals("password") || v == null ? JsonNull.INSTANCE : v.deepCopy());
        }
        JsonObject src = m.profile.getAsJsonObject("physical_address"), pa = new JsonObject();
        for (String k : new String[]{"address1", "address2", "city", "postal_code"}) pa.addProperty(k, str(src, k));
        pa.addProperty("country_id", src.has("country_id") ? src.get("country_id").getAsInt() : 0);
        profile.add("physical_address", pa);
        JsonObject data = new JsonObject();
        data.add("profile", profile);
        data.addProperty("api_token", token);
        return data;
    }

    /** Deep copy of a list with every image-name field turned into a URL on this server. */
    private static JsonArray urls(JsonArray list, String base) {
        JsonArray copy = list.deepCopy();
        for (JsonElement e : copy) expand(e, base);
        return copy;
    }

    private static void expand(JsonElement e, String base) {
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        for (String key : new ArrayList<>(o.keySet())) {
            JsonElement v = o.get(key);
            if (v.isJsonObject()) expand(v, base);
            else if (IMAGE_KEYS.contains(key) && v.isJsonPrimitive() && !v.getAsString().startsWith("http")) {
                o.addProperty(key, base + v.getAsString() + ".png");
            }
        }
    }

    private static LocalDate parseDate(String s) {
        for (DateTimeFormatter f : new DateTimeFormatter[]{DMY, YMD}) {
            try { return LocalDate.parse(s, f); } catch (DateTimeParseException ignored) { }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static JsonObject envelope(String status) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", status);
        JsonObject body = new JsonObject();
        body.add("_metadata", meta);
        return body;
    }

    private static JsonObject failed(String message) {
        JsonObject body = envelope("failed");
        body.addProperty("message", message);
        return body;
    }

    private static Reply ok(JsonElement data, String message) {
        JsonObject body = envelope("passed");
        body.add("data", data == null ? JsonNull.INSTANCE : data);
        body.addProperty("message", message);
        return new Reply(200, body);
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String t = h.substring(7).trim();
        return t.isEmpty() ? null : t;
    }

    /** Query string plus body, the body read as JSON object or as a url-encoded form. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), out);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (body.startsWith("{") && !type.contains("x-www-form-urlencoded")) {
            try {
                for (var e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (v.isJsonPrimitive()) out.put(e.getKey(), v.getAsString());
                }
                return out;
            } catch (RuntimeException ignored) {
                // not JSON after all: fall through to form parsing
            }
        }
        form(body, out);
        return out;
    }

    private static void form(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
    }

    /** 160x100 PNG: one rounded rectangle (or circle) whose hue comes from the name's hash. */
    private static byte[] image(String name) throws IOException {
        // Each picture is drawn on request from its name alone, with no stored image. The hue is
        // the name's hash modulo 360 degrees, so the same name always gets the same colours.
        int h = name.hashCode();
        float hue = ((h & 0x7fffffff) % 360) / 360f;
        BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.15f, 0.97f));
        g.fillRect(0, 0, 160, 100);
        g.setColor(Color.getHSBColor(hue, 0.85f, 0.75f));
        // Names starting with qr- get a plain filled circle. The stamp-card qr_code URLs built in
        // stampCards therefore lead to a circle, not a code that a scanner can read.
        if (name.startsWith("qr-")) g.fillOval(40, 10, 80, 80);
        else g.fillRoundRect(12, 12, 136, 76, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
