// Replacement of the app's API server for this machine: serves, from memory and on 127.0.0.1 only,
// the JSON API that mobi.ixvavio.rnd.apicalls.ApiCallService calls, plus the pictures it links to.
// Tests start it in-process (start/stop, hooks below); main() runs it alone on port 8765 or the one given.
package apiserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import apiserver.Model.*;

public class ApiServer implements HttpHandler {
    /** The app's URL form: base ".../api/" + session id + "/api/<group>/<action>". */
    private static final Pattern API = Pattern.compile("/api/([^/]*)/api/([a-z-]+/[a-z-]+)");
    /** Calls that work on a session nobody has logged in on; every other call needs a user. */
    private static final Set<String> ANONYMOUS = new HashSet<>(Arrays.asList("session/login", "session/expire",
            "session/verify-payload", "session/update-android-registration", "profile/get-detected-country",
            "registration/register", "help/new-feature", "help/error-feedback", "help/abuse", "help/other-feedback",
            "help/email-password", "subscription/log-sub-data"));
    /** Profile calls that a session nobody has logged in on may make too ("start chatting"): they keep its own profile. */
    private static final Set<String> GUEST = new HashSet<>(Arrays.asList("profile/fields", "profile/update", "profile/update-location"));
    private static final String[] FEED = {"shoutout", "conversation", "interrupt", "shoutout_reply", "advert",
            "online_notice", "delivery_report"};
    /** Pimp templates: name, background, text colour. */
    private static final String[][] PIMP = {{"classic", "#1565C0", "#FFFFFF"}, {"love", "#C2185B", "#FFF8E1"},
            {"sunny", "#FFD600", "#212121"}};
    private static final Map<String, String[]> RACES = new HashMap<>(), CITIES = new HashMap<>();
    static {
        RACES.put("za", new String[]{"Black", "Coloured", "Indian", "White", "Other"});
        CITIES.put("za", new String[]{"Johannesburg", "Cape Town", "Durban", "Pretoria", "Port Elizabeth", "Bloemfontein"});
        CITIES.put("gb", new String[]{"London", "Manchester", "Birmingham", "Glasgow"});
        CITIES.put("us", new String[]{"New York", "Los Angeles", "Chicago", "Houston"});
    }
    private static final long DAY = 24 * 3600 * 1000L;
    /** A base64 RSA public key, handed out as the in-app-billing "license" (the form IabHelper reads). */
    private static final String LICENSE = newLicense();

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private final long sessionTimeout = 30 * 60 * 1000L;
    private int seq;

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> installations = new HashMap<>(); // installation id -> last username
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<Message> offlineMessages = new ArrayList<>();
    private final List<Shoutout> shoutouts = new ArrayList<>();
    private final Map<String, Picture> pictures = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> operatorItems = new LinkedHashMap<>(); // "advert:a1" -> item
    private final List<Entry> feedback = new ArrayList<>(), passwordEmails = new ArrayList<>(), subscriptionLog = new ArrayList<>();
    private final Set<String> badWords = new HashSet<>();
    private final Set<String> smsNumbers = new HashSet<>(); // sent the operator's join SMS, not registered yet

    private static String newLicense() {
        try {
            KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
            keys.initialize(2048);
            return Base64.getEncoder().encodeToString(keys.generateKeyPair().getPublic().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("API server: http://" + server.http.getAddress().getHostString() + ":" + server.getPort() + "/api/");
    }

    /** Listens on the loopback address; port 0 takes a free one (see getPort). */
    public ApiServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    // ---- Test hooks: what the real server's operator, billing and moderation would do ----

    /** Billing: the user is subscribed for 30 days with this product (null: none, the app's default module). */
    public synchronized void markSubscribed(String username, String product) {
        User u = known(username);
        u.product = product;
        u.status = "Subscribed";
        u.subscribedUntil = utc(System.currentTimeMillis() + 30 * DAY);
    }

    /** Billing: gives the user a product without subscribing them (the app picks its billing module by it). */
    public synchronized void setProduct(String username, String product) {
        known(username).product = product;
    }

    /** Puts an advert in every user's feed (once each); advertType "text" is a text link, else a banner. */
    public synchronized String addAdvert(String advertType, String href, String banner, String text) { return addOperatorItem("advert", obj("advert_type", advertType, "href", href, "banner", banner, "text", text)); }
    /** Puts an interrupt (an HTML card) in every user's feed (once each). */
    public synchronized String addInterrupt(String html, String destination, int height) { return addOperatorItem("interrupt", obj("html", html, "destination", destination, "height", height)); }
    /** Moderation: an uploaded picture becomes "approved". */
    public synchronized void approvePicture(String code) {
        pictures.get(code).approval = "approved";
    }

    /** Operator: the number sent the join SMS before registering; its registration is incomplete until it registers. */
    public synchronized void addSmsNumber(String number) {
        smsNumbers.add(phone(number));
    }

    public synchronized void expireSession(String sessionId) {
        sessions.remove(sessionId);
    }

    // ---- Read access for tests ----

    public synchronized User user(String username) { return users.get(phone(username)); }
    public synchronized List<User> users() { return new ArrayList<>(users.values()); }
    public synchronized Session session(String sessionId) { return sessions.get(sessionId); }
    public synchronized List<Conversation> conversations() { return new ArrayList<>(conversations.values()); }
    public synchronized List<Message> offlineMessages() { return new ArrayList<>(offlineMessages); }
    public synchronized List<Shoutout> shoutouts() { return new ArrayList<>(shoutouts); }
    public synchronized List<Picture> pictures() { return new ArrayList<>(pictures.values()); }
    public synchronized List<Entry> feedback() { return new ArrayList<>(feedback); }
    public synchronized List<Entry> passwordEmails() { return new ArrayList<>(passwordEmails); }
    public synchronized List<Entry> subscriptionLog() { return new ArrayList<>(subscriptionLog); }
    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Matcher api = API.matcher(path);
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : http.getAddress().getHostString() + ":" + getPort());
        int status = 200;
        Object answer = null;
        byte[] image = null;
        try {
            Map<String, String> params = params(exchange);
            synchronized (this) {
                if (api.matches()) {
                    answer = call(api.group(1), api.group(2), params, base);
                } else if (path.startsWith("/media/")) {
                    image = mediaImage(path.substring(7), params);
                } else if (path.startsWith("/pimp/")) {
                    image = pimpImage(path.substring(6), params.get("text"));
                }
            }
            if (answer == null && image == null) {
                status = 404;
                answer = obj("error", "E_UNKNOWN_METHOD");
            }
        } catch (ApiError e) {
            answer = e.answer;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = obj("error", "E_GENERAL_ERROR");
        }
        byte[] body = image != null ? image : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image == null ? "application/json; charset=utf-8"
                : image[0] == (byte) 0x89 ? "image/png" : image[0] == 'G' ? "image/gif" : "image/jpeg");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Query parameters and form-body parameters, both form-decoded. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        split(exchange.getRequestURI().getRawQuery(), params, true);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        split(new String(body.toByteArray(), StandardCharsets.UTF_8), params, false);
        return params;
    }

    private static void split(String pairs, Map<String, String> params, boolean query) {
        if (pairs == null) return;
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? null : decode(pair.substring(eq + 1));
            // a body writes a null value as the text "null"
            if (eq > 0 && (query || !"null".equals(value))) params.put(decode(pair.substring(0, eq)), value);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- The API ----

    private Map<String, Object> call(String sid, String method, Map<String, String> p, String base) throws IOException {
        long now = System.currentTimeMillis();
        if (method.equals("session/start")) {
            Session s = new Session(token(), p, now);
            sessions.put(s.id, s);
            return ok("session_id", s.id, "online_user_count", String.valueOf(onlineCount()), "server_time", utc(now));
        }
        Session s = sessions.get(sid);
        if (s == null || now - s.lastSeen > sessionTimeout) {
            sessions.remove(sid);
            throw fail("E_SESSION_EXPIRED");
        }
        s.lastSeen = now;
        User me = s.username == null ? null : users.get(s.username);
        if (me == null && GUEST.contains(method)) me = s.guest != null ? s.guest : (s.guest = new User(id("g"), null));
        if (me == null && method.equals("carousel/feed-items")) me = s.guest; // a session's guest reads the feed too
        if (me == null && !ANONYMOUS.contains(method)) throw fail("E_NOT_LOGGED_IN", "session_id", sid);
        switch (method) {
            case "session/login": {
                User u = users.get(phone(req(p, "phone_number")));
                String password = req(p, "password"), country = country(req(p, "country"));
                if (country == null) throw fail("E_INVALID_PARAMS");
                if (u == null && smsNumbers.contains(phone(p.get("phone_number")))) throw fail("E_REG_INCOMPLETE");
                if (u == null || !u.password.equals(password)) throw fail("E_INVALID_LOGIN");
                boolean wasOnline = online(u);
                s.username = u.username;
                installations.put(String.valueOf(s.device.get("installation_id")), u.username);
                if (u.country == null) u.country = country;
                if (p.containsKey("registration_id")) u.registrationId = p.get("registration_id");
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (e.getKey().startsWith("ga_")) u.campaign.put(e.getKey(), e.getValue());
                }
                if (!wasOnline) for (String buddy : u.buddies) notify(byId(buddy), "online_notice", u.id, null);
                return ok("session_id", sid, "payload", u.payload, "license", LICENSE);
            }
            case "session/expire":
                if (me != null && me.registrationId != null && me.registrationId.equals(p.get("registration_id"))) {
                    me.registrationId = null;
                }
                sessions.remove(sid);
                return ok();
            case "session/verify-payload": {
                User u = users.get(phone(req(p, "username")));
                if (u == null || !u.payload.equals(req(p, "payload"))) throw fail("E_INVALID_PARAMS");
                return ok();
            }
            case "session/update-android-registration":
                s.registrationId = req(p, "registration_id");
                if (me != null) me.registrationId = s.registrationId;
                return ok();

            case "carousel/feed-items": {
                String count = p.containsKey("count") ? p.get("count") : "7";
                if (!count.matches("\\d{1,3}")) throw fail("E_INVALID_PARAMS");
                return feed(me, Integer.parseInt(count), sid, base);
            }

            case "send/shoutout": {
                Picture attachment = ownPicture(me, p.get("attachment_id"));
                shoutouts.add(new Shoutout(id("s"), me.id, req(p, "text"), attachment == null ? null : attachment.code,
                        next(), now + DAY));
                return ok();
            }
            case "send/shoutout-reply": {
                paid(me);
                String text = req(p, "text");
                Shoutout shoutout = null;
                for (Shoutout so : shoutouts) {
                    if (so.id.equals(p.get("shoutout_id")) && so.expiresAt > now && !so.user.equals(me.id)) shoutout = so;
                }
                if (shoutout == null) throw fail("E_NOT_FOUND");
                User author = byId(shoutout.user);
                Conversation c = newConversation(author, me, true, shoutout.attachment);
                say(c, author, shoutout.text, null);
                say(c, me, text, null);
                me.seenShoutouts.add(shoutout.id);
                notify(author, "shoutout_reply", c.id, null);
                return ok();
            }
            case "send/conversation-message": {
                paid(me);
                Picture attachment = ownPicture(me, p.get("attachment_id"));
                // a picture goes with an empty text
                String text = attachment != null && p.get("text") != null ? p.get("text") : req(p, "text");
                Conversation c = openConversation(me, p.get("conversation_id"));
                User partner = byId(c.other(me.id));
                if (c.left.contains(partner.id)) throw fail("E_CONVERSATION_CLOSED");
                say(c, me, text, attachment);
                notify(partner, "conversation", c.id, null);
                return ok();
            }
            case "send/send-offline-message": {
                paid(me);
                String text = req(p, "text");
                User buddy = buddy(me, p.get("buddy_id"));
                offlineMessages.add(new Message(me.id, buddy.id, text, null, utc(now), true));
                return ok();
            }
            case "send/start-buddy-conversation": {
                paid(me);
                String text = req(p, "text");
                User buddy = buddy(me, p.get("buddy_id"));
                if (!online(buddy)) throw fail("E_PARTNER_OFFLINE");
                Conversation c = conversationWith(me, buddy);
                if (c == null) c = newConversation(me, buddy, false, null);
                say(c, me, text, ownPicture(me, p.get("attachment_id")));
                notify(buddy, "conversation", c.id, null);
                return ok();
            }
            case "send/get-pimp-previews": {
                String text = req(p, "text");
                List<Object> previews = new ArrayList<>();
                for (String[] template : PIMP) {
                    previews.add(obj("image_url", base + "/pimp/" + template[0] + "?text=" + encode(text),
                            "template_name", template[0]));
                }
                return ok("pimp_previews", previews);
            }

            case "conversation/close":
                if (!close(me, p.get("conversation_id"))) throw fail("E_NOT_FOUND");
                return ok();
            case "conversation/multiple-close":
                for (String id : req(p, "conversation_ids").split(",")) close(me, id.trim());
                return ok();
            case "conversation/get-list": {
                List<Object> list = new ArrayList<>();
                for (Conversation c : conversations.values()) {
                    if (c.has(me.id) && !c.left.contains(me.id)) list.add(conversationJson(c, me, base));
                }
                return ok("conversations", list, "poll_interval", "30", "server_time", utc(now), "have_next", "false");
            }

            case "buddy-list/get-list": {
                List<Object> items = new ArrayList<>();
                for (String id : me.buddies) items.add(buddyJson(me, byId(id), base));
                // what this user now sees of their buddies' offline messages counts as read
                for (Message m : offlineMessages) {
                    if (m.to.equals(me.id) && m.readAt == null) {
                        m.readAt = utc(now);
                        notify(byId(m.from), "delivery_report", id("d"), m);
                    }
                }
                return ok("items", items, "have_next", "false", "poll_interval", "30", "server_time", utc(now));
            }
            case "buddy-list/add-buddy": {
                Conversation c = openConversation(me, p.get("conversation_id"));
                User partner = byId(c.other(me.id));
                if (me.buddies.contains(partner.id)) throw fail("E_ALREADY_BUDDIES");
                c.requestId = id("r");
                c.requestFrom = me.id;
                notify(partner, "conversation", c.id, null);
                return ok();
            }
            case "buddy-list/accept-buddy": {
                Conversation c = conversations.get(p.get("conversation_id"));
                if (c == null || !c.has(me.id) || !req(p, "contacts_request_id").equals(c.requestId)
                        || me.id.equals(c.requestFrom)) {
                    throw fail("E_NOT_FOUND");
                }
                User from = byId(c.requestFrom);
                c.requestId = c.requestFrom = null;
                if ("true".equalsIgnoreCase(req(p, "accept"))) {
                    me.buddies.add(from.id);
                    from.buddies.add(me.id);
                    notify(from, "online_notice", me.id, null);
                }
                return ok();
            }
            case "buddy-list/remove-buddy": {
                User buddy = buddy(me, p.get("buddy_id"));
                me.buddies.remove(buddy.id);
                buddy.buddies.remove(me.id);
                return ok();
            }

            case "media/show":
            case "media/show-media": {
                String display = method.equals("media/show") ? p.get("display") : null;
                List<Object> items = new ArrayList<>();
                for (Picture pic : pictures.values()) {
                    if (pic.owner.equals(me.id) && (display == null || display.equals(pic.approval))) {
                        // the picture manager expects the profile picture first
                        items.add(pic.code.equals(me.profilePic) ? 0 : items.size(), pictureJson(pic, me, p, base));
                    }
                }
                return ok("items", items);
            }
            case "media/upload-media": {
                byte[] data = decodePicture(req(p, "picture"));
                if (data == null) throw fail("E_INVALID_PARAMS");
                Picture pic = new Picture(id("m"), me.id, data);
                pictures.put(pic.code, pic);
                return ok("items", Arrays.asList(pictureJson(pic, me, p, base)));
            }
            case "media/choose-profile-pic": {
                Picture pic = ownPicture(me, p.get("code"));
                if (pic == null) throw fail("E_NOT_FOUND");
                if (!"approved".equals(pic.approval)) throw fail("E_NOT_APPROVED");
                me.profilePic = pic.code;
                return ok();
            }
            case "media/remove-profile-pic":
                me.profilePic = null;
                return ok();
            case "media/get-profile-pic":
                if (me.profilePic == null) throw fail("E_NO_PROFILE_PIC");
                return ok(pictureJson(pictures.get(me.profilePic), me, p, base));
            case "media/delete": {
                Picture pic = ownPicture(me, p.get("code"));
                if (pic == null) throw fail("E_NOT_FOUND");
                pictures.remove(pic.code);
                if (pic.code.equals(me.profilePic)) me.profilePic = null;
                return ok();
            }

            case "help/new-feature":
            case "help/error-feedback":
            case "help/other-feedback":
            case "help/abuse":
                req(p, "message");
                feedback.add(new Entry(method.substring(5), me == null ? null : me.username, p));
                if (p.get("bad_words") != null) {
                    for (String word : p.get("bad_words").toLowerCase(Locale.ROOT).split("[\\s,;]+")) {
                        if (!word.isEmpty()) badWords.add(word);
                    }
                }
                return ok();
            case "help/email-password": {
                User u = userByEmail(req(p, "email"));
                if (u == null) throw fail("E_NOT_FOUND");
                passwordEmails.add(new Entry("email-password", u.username, p));
                return ok();
            }

            case "profile/get-profile-info":
                if (me.gender == null || me.dateOfBirth == null) throw fail("E_NO_PROFILE");
                return ok("gender", me.gender, "seeking_gender", me.seekingGender, "date_of_birth", me.dateOfBirth,
                        "race_label", me.race == null ? null : raceLabel(me.race, me.country), "country", me.country == null ? "--" : me.country, "location", me.location);
            case "profile/fields": {
                String country = p.containsKey("country_code") ? country(p.get("country_code")) : me.country;
                return ok("race_fields", fields(RACES.get(country)), "location_fields", fields(CITIES.get(country)));
            }
            case "profile/update": {
                String gender = p.get("gender"), seeking = p.get("seeking_gender"), dob = p.get("date_of_birth"), race = p.get("race");
                if (gender != null && !gender.matches("male|female")) throw fieldError("gender", "format", null);
                if (seeking != null && !seeking.matches("male|female|any")) throw fieldError("seeking_gender", "format", null);
                if (dob != null && age(dob) == null) throw fieldError("date_of_birth", "format", null);
                if (race != null && raceLabel(race, me.country) == null) throw fieldError("race", "format", null);
                me.gender = gender != null ? gender : me.gender;
                me.seekingGender = seeking != null ? seeking : me.seekingGender;
                me.dateOfBirth = dob != null ? dob : me.dateOfBirth;
                me.race = race != null ? race : me.race;
                return ok();
            }
            case "profile/update-location": {
                String country = country(req(p, "country"));
                if (country == null) throw fail("E_INVALID_PARAMS");
                me.country = country;
                if (p.containsKey("location")) me.location = p.get("location").isEmpty() ? null : p.get("location");
                return ok("country", country);
            }
            case "profile/get-detected-country": {
                // no address to go by on this machine: the user's own country, else that of the last user of this installation
                User known = me != null ? me : users.get(installations.get(String.valueOf(s.device.get("installation_id"))));
                return ok("country", known == null || known.country == null ? "un" : known.country);
            }
            case "profile/update-coordinates":
                try {
                    me.latitude = String.valueOf(Double.parseDouble(req(p, "latitude")));
                    me.longitude = String.valueOf(Double.parseDouble(req(p, "longitude")));
                } catch (NumberFormatException e) {
                    throw fail("E_INVALID_PARAMS");
                }
                return ok("country", me.country == null ? "un" : me.country);

            case "registration/register": {
                String username = p.get("username") == null ? "" : p.get("username").trim(), digits = phone(username);
                String nickname = p.get("nickname"), email = p.get("email") == null ? "" : p.get("email").trim();
                String nicknameError = nicknameError(nickname, null);
                if (username.isEmpty()) throw fieldError("username", "blank", null);
                if (!username.matches("\\+?[0-9 ()-]+")) throw fieldError("username", "format", null);
                if (digits.length() < 9) throw fieldError("username", "too_short", null);
                if (users.containsKey(digits)) throw fieldError("username", "duplicate", null);
                if (nicknameError != null) throw fieldError("nickname", nicknameError, nickname);
                if (email.isEmpty()) throw fieldError("email", "missing", null);
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fieldError("email", "format", null);
                if (userByEmail(email) != null) throw fieldError("email", "duplicate", null);
                User u = new User(id("u"), digits);
                u.password = req(p, "password");
                u.nickname = nickname.trim();
                u.email = email;
                u.payload = token();
                users.put(u.username, u);
                return ok();
            }
            case "registration-update/get-registration-info":
                return ok("nickname", me.nickname, "username", me.username, "email", me.email);
            case "registration-update/update-nickname": {
                String nickname = p.get("nickname"), error = nicknameError(nickname, me);
                if (error != null) throw fieldError("nickname", error, nickname);
                me.nickname = nickname.trim();
                return ok();
            }
            case "registration-update/update-password":
                if (!me.password.equals(p.get("old_password"))) throw fail("E_INVALID_PASSWORD");
                me.password = req(p, "new_password");
                return ok();

            case "subscription/is-subscribed":
            case "subscription/sync-subscription":
                return ok(subscription(me));
            case "subscription/unsubscribe":
                subscriptionLog.add(new Entry("unsubscribe", me.username, p));
                if (!subscribed(me)) throw fail("E_NOT_SUBSCRIBED", subscription(me));
                me.status = "Unsubscribed";
                me.subscribedUntil = "";
                return ok(subscription(me));
            case "subscription/google-play-subscribe":
                // a purchase can't be verified with the store from here: only a test's markSubscribed makes it valid
                subscriptionLog.add(new Entry("google-play-subscribe", me.username, p));
                if (!me.payload.equals(p.get("payload")) || p.get("purchase_token") == null || p.get("order_id") == null
                        || !subscribed(me)) {
                    throw fail("E_INVALID_PARAMS", subscription(me));
                }
                return ok(subscription(me));
            case "subscription/log-sub-data":
                subscriptionLog.add(new Entry(String.valueOf(p.get("log_type")), me == null ? null : me.username, p));
                return ok();

            case "settings/toggle-safe-chat":
                me.chatFilterOff = !me.chatFilterOff;
                return settings(me);
            case "settings/toggle-country-filter":
                me.countryFilter = !me.countryFilter;
                return settings(me);
            case "settings/restart-shoutouts":
                me.seenShoutouts.clear();
                return settings(me);
            case "settings/get-settings":
                return settings(me);
            default:
                return null;
        }
    }

    // ---- Feed ----

    /** Up to count items the user has not received yet, newest first. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> feed(User me, int count, String sid, String base) {
        long now = System.currentTimeMillis();
        Map<String, Map<String, Object>> candidates = new LinkedHashMap<>();
        for (Shoutout so : shoutouts) {
            User author = byId(so.user);
            if (!author.id.equals(me.id) && so.expiresAt > now && !me.seenShoutouts.contains(so.id)
                    && (!me.countryFilter || Objects.equals(author.country, me.country))
                    && (me.chatFilterOff || !hasBadWord(so.text))) {
                candidates.put("shoutout:" + so.id, obj("type", "shoutout", "item_position", so.position,
                        "shoutout_id", so.id, "message_text", so.text, "attachment_url", pictureUrl(base, so.attachment),
                        "attachment_url_full_size", pictureUrl(base, so.attachment), "expires_at", so.expiresAt / 1000,
                        "have_attachment", so.attachment != null, "partner", partner(author, base)));
            }
        }
        for (Map.Entry<String, Map<String, Object>> item : operatorItems.entrySet()) {
            if (!me.seenOperatorItems.contains(item.getKey())) candidates.put(item.getKey(), item.getValue());
        }
        for (Iterator<FeedRef> it = me.pending.values().iterator(); it.hasNext(); ) {
            FeedRef ref = it.next();
            Map<String, Object> item = refJson(ref, me, base);
            if (item == null) {
                it.remove();
            } else {
                candidates.put(ref.kind + ":" + ref.id, item);
            }
        }
        List<String> keys = new ArrayList<>(candidates.keySet());
        keys.sort((x, y) -> Integer.compare((Integer) candidates.get(y).get("item_position"),
                (Integer) candidates.get(x).get("item_position")));
        Map<String, Object> answer = ok("session_id", sid);
        for (String kind : FEED) answer.put(kind + "_items", new ArrayList<>());
        for (String key : keys.subList(0, Math.min(count, keys.size()))) {
            String kind = key.substring(0, key.indexOf(':'));
            ((List<Object>) answer.get(kind + "_items")).add(candidates.get(key));
            if (kind.equals("shoutout")) {
                me.seenShoutouts.add(key.substring(kind.length() + 1));
            } else if (operatorItems.containsKey(key)) {
                me.seenOperatorItems.add(key);
            } else {
                me.pending.remove(key);
            }
        }
        return answer;
    }

    /** The feed item for something a user is to receive, or null when it no longer applies. */
    private Map<String, Object> refJson(FeedRef ref, User me, String base) {
        Map<String, Object> item;
        if (ref.kind.equals("online_notice") || ref.kind.equals("delivery_report")) {
            User buddy = byId(ref.message == null ? ref.id : ref.message.to);
            if (!me.buddies.contains(buddy.id)) return null;
            item = ref.message == null
                    ? obj("buddy_id", buddy.id, "partner", partner(buddy, base), "text", buddy.nickname + " is online")
                    : obj("buddy_id", buddy.id, "partner", partner(buddy, base), "is_online", String.valueOf(online(buddy)),
                    "message_text", ref.message.text, "read_at", ref.message.readAt);
        } else {
            Conversation c = conversations.get(ref.id);
            if (c == null || c.left.contains(me.id)) return null;
            item = conversationJson(c, me, base);
        }
        item.put("type", ref.kind);
        item.put("item_position", ref.position);
        return item;
    }

    private void notify(User user, String kind, String id, Message message) {
        user.pending.remove(kind + ":" + id);
        user.pending.put(kind + ":" + id, new FeedRef(kind, id, next(), message));
    }

    private String addOperatorItem(String kind, Map<String, Object> item) {
        String key = kind + ":" + id(kind.substring(0, 1));
        item.put("type", kind);
        item.put("item_position", next());
        operatorItems.put(key, item);
        return key;
    }

    private boolean hasBadWord(String text) {
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}0-9]+")) if (badWords.contains(word)) return true;
        return false;
    }

    // ---- JSON shapes ----

    private Map<String, Object> partner(User u, String base) {
        List<String> summary = new ArrayList<>();
        Integer age = age(u.dateOfBirth);
        if (age != null) summary.add(String.valueOf(age));
        if (u.location != null) summary.add(u.location);
        return obj("nickname", u.nickname, "gender", u.gender,
                "country_code", u.country == null ? "--" : u.country.toUpperCase(Locale.ROOT),
                "profile_summary", String.join(", ", summary), "profile_pic_full_size_url", pictureUrl(base, u.profilePic),
                "profile_pic_url", pictureUrl(base, u.profilePic));
    }

    private Map<String, Object> conversationJson(Conversation c, User me, String base) {
        User partner = byId(c.other(me.id));
        List<Object> messages = new ArrayList<>();
        for (Message m : c.messages) messages.add(messageJson(m, me, base));
        return obj("type", "conversation", "conversation_id", c.id, "partner", partner(partner, base), "messages", messages,
                "is_intro", c.intro, "attachment_url", pictureUrl(base, c.attachment),
                "has_left_conversation", c.left.contains(partner.id) ? partner.nickname + " has left the conversation" : null,
                "contacts_request_id", me.id.equals(c.requestFrom) ? null : c.requestId);
    }

    private Map<String, Object> messageJson(Message m, User me, String base) {
        boolean mine = m.from.equals(me.id);
        return obj("message_text", m.text, "sender", mine ? "you" : "them", "message_sent", m.sent,
                "attachment_url", pictureUrl(base, m.attachment),
                "message_status", m.offline && mine ? (m.readAt == null ? "sent" : "read " + m.readAt) : null);
    }

    private Map<String, Object> buddyJson(User me, User buddy, String base) {
        Conversation c = conversationWith(me, buddy);
        List<Object> messages = new ArrayList<>(), offline = new ArrayList<>();
        for (Message m : c == null ? new ArrayList<Message>() : c.messages) messages.add(messageJson(m, me, base));
        for (Message m : offlineMessages) {
            if (m.from.equals(me.id) && m.to.equals(buddy.id) || m.from.equals(buddy.id) && m.to.equals(me.id)) {
                offline.add(messageJson(m, me, base));
            }
        }
        return obj("type", "buddy", "buddy_id", buddy.id, "conversation_id", c == null ? null : c.id,
                "is_online", online(buddy), "partner", partner(buddy, base), "messages", messages, "offline_messages", offline);
    }

    private Map<String, Object> pictureJson(Picture pic, User me, Map<String, String> p, String base) {
        boolean profile = pic.code.equals(me.profilePic);
        String w = p.get("resize_width"), h = p.get("resize_height");
        return obj("code", pic.code, "url", w == null || h == null ? pictureUrl(base, pic.code)
                        : base + "/media/" + pic.code + "?w=" + encode(w) + "&h=" + encode(h),
                "full_size_url", pictureUrl(base, pic.code), "approval_type", pic.approval,
                "profile_pic", profile, "is_profile_pic", profile);
    }

    /** A picture's full-size URL; it has a query already, since the app appends "&rmode=crop&w=..&h=..". */
    private static String pictureUrl(String base, String code) {
        return code == null ? null : base + "/media/" + code + "?r=0";
    }

    private Map<String, Object> subscription(User u) {
        if ("Subscribed".equals(u.status) && !subscribed(u)) {
            u.status = "Unsubscribed";
            u.subscribedUntil = "";
        }
        return obj("product", u.product, "status", u.status, "subscribed_until", u.subscribedUntil);
    }

    private static Map<String, Object> settings(User u) {
        return ok("chat_filter_off", String.valueOf(u.chatFilterOff), "country_filter", String.valueOf(u.countryFilter));
    }

    private static List<Object> fields(String[] labels) {
        List<Object> fields = new ArrayList<>();
        for (String label : labels == null ? new String[0] : labels) {
            fields.add(obj("label", label, "value", label.toLowerCase(Locale.ROOT)));
        }
        return fields;
    }

    private static String raceLabel(String value, String country) {
        for (String label : RACES.getOrDefault(country, new String[0])) {
            if (label.toLowerCase(Locale.ROOT).equals(value)) return label;
        }
        return null;
    }

    // ---- Pictures ----

    /** The app sends base64 (maybe wrapped in lines, maybe URL-safe, maybe URL-encoded); null if it isn't. */
    private static byte[] decodePicture(String picture) {
        String s = picture.indexOf('%') >= 0 ? decode(picture) : picture;
        try {
            byte[] data = s.indexOf('-') >= 0 || s.indexOf('_') >= 0 ? Base64.getUrlDecoder().decode(s.replaceAll("\\s", ""))
                    : Base64.getMimeDecoder().decode(s.replace(' ', '+'));
            return data.length > 0 ? data : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A stored picture; with w and h, scaled to fill w x h and cut to it (the app's rmode=crop). */
    private byte[] mediaImage(String code, Map<String, String> p) throws IOException {
        Picture pic = pictures.get(code);
        String w = p.get("w"), h = p.get("h");
        if (pic == null || w == null || h == null || !w.matches("\\d{1,4}") || !h.matches("\\d{1,4}")) {
            return pic == null ? null : pic.data;
        }
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(pic.data));
        if (source == null) return pic.data;
        int width = Math.max(1, Integer.parseInt(w)), height = Math.max(1, Integer.parseInt(h));
        double scale = Math.max((double) width / source.getWidth(), (double) height / source.getHeight());
        int sw = (int) Math.ceil(source.getWidth() * scale), sh = (int) Math.ceil(source.getHeight() * scale);
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, (width - sw) / 2, (height - sh) / 2, sw, sh, null);
        g.dispose();
        return png(out);
    }

    /** The text drawn in the template's colours, as the image a pimped shoutout shows. */
    private static byte[] pimpImage(String name, String text) throws IOException {
        for (String[] template : PIMP) {
            if (template[0].equals(name) && text != null) {
                BufferedImage image = new BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.decode(template[1]));
                g.fillRect(0, 0, 480, 240);
                g.setColor(Color.decode(template[2]));
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
                FontMetrics metrics = g.getFontMetrics();
                List<String> lines = new ArrayList<>();
                String line = "";
                for (String word : text.trim().split("\\s+")) {
                    if (!line.isEmpty() && metrics.stringWidth(line + " " + word) > 440) {
                        lines.add(line);
                        line = word;
                    } else {
                        line = line.isEmpty() ? word : line + " " + word;
                    }
                }
                lines.add(line);
                int y = (240 - metrics.getHeight() * lines.size()) / 2 + metrics.getAscent();
                for (String l : lines) {
                    g.drawString(l, (480 - metrics.stringWidth(l)) / 2, y);
                    y += metrics.getHeight();
                }
                g.dispose();
                return png(image);
            }
        }
        return null;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- Rules and helpers ----

    /** What the register and profile screens show for a nickname, or null when it can be taken. */
    private String nicknameError(String nickname, User self) {
        String n = nickname == null ? "" : nickname.trim();
        if (n.length() < 3) {
            return "too_short";
        } else if (!n.matches("[\\p{L}0-9 _.-]+")) {
            return "containing_illegal_chars";
        } else if (phone(n).length() > 4) {
            return "too_many_numbers";
        } else if (n.length() - n.replace(" ", "").length() > 2) {
            return "too_many_spaces";
        }
        return taken(n, self) ? "duplicate" : null;
    }

    private boolean taken(String nickname, User self) {
        for (User u : users.values()) if (u != self && nickname.equalsIgnoreCase(u.nickname)) return true;
        return false;
    }

    /** Three free nicknames made from the taken one. */
    private List<String> suggestions(String nickname) {
        String stem = nickname.trim().replaceAll("[0-9]+$", "");
        List<String> free = new ArrayList<>();
        for (int i = 1; free.size() < 3; i++) if (!taken(stem + i, null)) free.add(stem + i);
        return free;
    }

    private Conversation newConversation(User a, User b, boolean intro, String attachment) {
        Conversation c = new Conversation(id("c"), a.id, b.id, intro, attachment);
        conversations.put(c.id, c);
        return c;
    }

    /** A conversation the user is in and has not left. */
    private Conversation openConversation(User me, String id) {
        Conversation c = id == null ? null : conversations.get(id);
        if (c == null || !c.has(me.id) || c.left.contains(me.id)) throw fail("E_NOT_FOUND");
        return c;
    }

    /** The latest conversation between the two that neither has left, or null. */
    private Conversation conversationWith(User me, User other) {
        Conversation found = null;
        for (Conversation c : conversations.values()) if (c.has(me.id) && c.has(other.id) && c.left.isEmpty()) found = c;
        return found;
    }

    private void say(Conversation c, User from, String text, Picture attachment) {
        c.messages.add(new Message(from.id, c.other(from.id), text, attachment == null ? null : attachment.code,
                utc(System.currentTimeMillis()), false));
    }

    /** The user leaves; the partner is told, and once both have left the conversation is gone. */
    private boolean close(User me, String id) {
        Conversation c = conversations.get(id);
        if (c == null || !c.has(me.id) || !c.left.add(me.id)) return false;
        me.pending.remove("conversation:" + id);
        me.pending.remove("shoutout_reply:" + id);
        if (c.left.size() == 2) conversations.remove(id);
        else notify(byId(c.other(me.id)), "conversation", id, null);
        return true;
    }

    private User buddy(User me, String id) {
        if (id == null || !me.buddies.contains(id)) throw fail("E_NOT_FOUND");
        return byId(id);
    }

    private Picture ownPicture(User me, String code) {
        Picture pic = code == null ? null : pictures.get(code);
        return pic != null && pic.owner.equals(me.id) ? pic : null;
    }

    private void paid(User me) {
        if (!subscribed(me)) throw fail("E_NOT_SUBSCRIBED");
    }

    private static boolean subscribed(User u) {
        return "Subscribed".equals(u.status) && u.subscribedUntil.compareTo(utc(System.currentTimeMillis())) > 0;
    }

    private boolean online(User u) {
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            if (u.username.equals(s.username) && now - s.lastSeen <= sessionTimeout) return true;
        }
        return false;
    }

    private int onlineCount() {
        int count = 0;
        for (User u : users.values()) count += online(u) ? 1 : 0;
        return count;
    }

    private User byId(String id) {
        for (User u : users.values()) if (u.id.equals(id)) return u;
        throw fail("E_NOT_FOUND");
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    private User known(String username) {
        User u = users.get(phone(username));
        if (u == null) throw new IllegalArgumentException("no user " + username);
        return u;
    }

    private int next() {
        return ++seq;
    }

    private String id(String prefix) {
        return prefix + next();
    }

    private String token() {
        return new BigInteger(130, random).toString(32);
    }

    private static String phone(String number) {
        return number.replaceAll("\\D", "");
    }

    /** A two-letter country code in lower case (the app's own "un" is unknown); null for anything else. */
    private static String country(String country) {
        return country != null && country.trim().matches("[A-Za-z]{2}") ? country.trim().toLowerCase(Locale.ROOT) : null;
    }

    private static Integer age(String dateOfBirth) {
        try {
            LocalDate dob = LocalDate.parse(dateOfBirth);
            return dob.isBefore(LocalDate.now()) ? Period.between(dob, LocalDate.now()).getYears() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String req(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) throw fail("E_INVALID_PARAMS");
        return value;
    }

    /** Keys with values, in order; null values are left out. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Map<String, Object> answer) {
        answer.put("success", true);
        return answer;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        return ok(obj(keysAndValues));
    }

    private static ApiError fail(String code, Object... keysAndValues) {
        Map<String, Object> answer = obj("error", code);
        answer.putAll(obj(keysAndValues));
        return new ApiError(answer);
    }

    private static ApiError fail(String code, Map<String, Object> more) {
        Map<String, Object> answer = obj("error", code);
        answer.putAll(more);
        return new ApiError(answer);
    }

    /** A field error as RegisterResponse and its kin read it: one entry, plus suggestions for a taken nickname. */
    private ApiError fieldError(String field, String error, String nickname) {
        Map<String, String> fieldErrors = new HashMap<>();
        fieldErrors.put(field, error);
        return fail("E_INVALID_PARAMS", "field_errors", fieldErrors,
                "nickname_suggestions", nickname != null && "duplicate".equals(error) ? suggestions(nickname) : null);
    }

    /** An error answer, thrown out of call(). */
    private static class ApiError extends RuntimeException {
        final Map<String, Object> answer;

        ApiError(Map<String, Object> answer) {
            super((String) answer.get("error"), null, false, false);
            this.answer = answer;
        }
    }
}
