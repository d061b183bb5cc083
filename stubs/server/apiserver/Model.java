// Replacement of the app's API server for this machine: the in-memory records it keeps.
// Fields are public so that tests can read what the server holds.
package apiserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Model {
    private Model() {
    }

    /** A registered account; username is the phone number, digits only. */
    public static class User {
        public final String id, username;
        public String nickname, password, email, payload, country, gender, seekingGender, dateOfBirth, race, location;
        public String registrationId, profilePic, latitude, longitude;
        public String product, status = "Never", subscribedUntil = "";
        public boolean chatFilterOff, countryFilter;
        public final Map<String, String> campaign = new HashMap<>();
        public final Set<String> buddies = new LinkedHashSet<>(), seenShoutouts = new HashSet<>(), seenOperatorItems = new HashSet<>();
        final Map<String, FeedRef> pending = new LinkedHashMap<>();

        User(String id, String username) {
            this.id = id;
            this.username = username;
        }
    }

    /** An anonymous session; username is set by a login on it. */
    public static class Session {
        public final String id;
        public final Map<String, String> device;
        public String username, registrationId;
        /** The profile set up on this session before anyone logged in on it. */
        public User guest;
        long lastSeen;

        Session(String id, Map<String, String> device, long now) {
            this.id = id;
            this.device = device;
            this.lastSeen = now;
        }
    }

    /** A message in a conversation, or an offline message to a buddy (offline is true). */
    public static class Message {
        public final String from, to, text, attachment, sent;
        public final boolean offline;
        public String readAt;

        Message(String from, String to, String text, String attachment, String sent, boolean offline) {
            this.from = from;
            this.to = to;
            this.text = text;
            this.attachment = attachment;
            this.sent = sent;
            this.offline = offline;
        }
    }

    /** A conversation between users a and b (user ids); left holds those who closed it. */
    public static class Conversation {
        public final String id, a, b, attachment;
        public final boolean intro;
        public final List<Message> messages = new ArrayList<>();
        public final Set<String> left = new HashSet<>();
        public String requestId, requestFrom;

        Conversation(String id, String a, String b, boolean intro, String attachment) {
            this.id = id;
            this.a = a;
            this.b = b;
            this.intro = intro;
            this.attachment = attachment;
        }

        boolean has(String user) {
            return a.equals(user) || b.equals(user);
        }

        String other(String user) {
            return a.equals(user) ? b : a;
        }
    }

    public static class Shoutout {
        public final String id, user, text, attachment;
        public final int position;
        public final long expiresAt;

        Shoutout(String id, String user, String text, String attachment, int position, long expiresAt) {
            this.id = id;
            this.user = user;
            this.text = text;
            this.attachment = attachment;
            this.position = position;
            this.expiresAt = expiresAt;
        }
    }

    /** An uploaded picture; approval is "pending" until the operator approves it. */
    public static class Picture {
        public final String code, owner;
        public final byte[] data;
        public String approval = "pending";

        Picture(String code, String owner, byte[] data) {
            this.code = code;
            this.owner = owner;
            this.data = data;
        }
    }

    /** A stored help message, password e-mail or subscription log line: its kind, user and parameters. */
    public static class Entry {
        public final String kind, username;
        public final Map<String, String> params;

        Entry(String kind, String username, Map<String, String> params) {
            this.kind = kind;
            this.username = username;
            this.params = params;
        }
    }

    /** Something a user is still to receive in the feed; message is set for delivery reports. */
    static class FeedRef {
        final String kind, id;
        final int position;
        final Message message;

        FeedRef(String kind, String id, int position, Message message) {
            this.kind = kind;
            this.id = id;
            this.position = position;
            this.message = message;
        }
    }
}
