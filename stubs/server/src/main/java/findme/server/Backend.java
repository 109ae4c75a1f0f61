/*
 * A stand-in for the FindMe back-end (not the real server): the state (users, friends, groups,
 * ban lists, positions, status keys, tracking reports, messages and places, read state) and the
 * answers to the requests the client sends, in the formats its parsers read (the registration
 * gateway's request 0, the fm-server's 1-24, the GIS broker's 15 and 16). Every answer is worked
 * out from that state and the request. Replies: "ok;<id>;<data>" or "err;<id>;<code>".
 */
package findme.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps every user, message and report in memory and answers each request as one reply string.
 * register and fmServer hold LOCK for the whole request, so a request reads and changes the maps
 * as one step; gisBroker takes no lock and reads only the gazetteer and the settings. The test
 * getters build their lists under the same lock, but the User, Message and Report objects in them
 * are the live ones.
 */
final class Backend {

    /** One lock for the whole state; the data classes' getters take it too. */
    static final Object LOCK = new Object();

    /**
     * One day in milliseconds (86 400 000), used for the seed users' registration time and for the
     * account expiry in request 10.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Read afresh by every setting(...) call, so a value changed through setSetting applies from
     * the next request on, for example staleHours in visibility.
     */
    private final Properties settings;
    private final Gazetteer gazetteer;

    /**
     * Users by id in insertion order; that order is the order of users() and of the people list in
     * request 10.
     */
    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    /**
     * The same User objects keyed by the digits-only phone; loadSeed and register are the only
     * places that add users, and they fill both maps together.
     */
    private final Map<String, User> byPhone = new HashMap<String, User>();
    /**
     * Message ids only grow, so insertion order here is id order; inboxOf, postsOf and placesOf
     * prepend while walking it to get newest first, and list compares ids on that basis.
     */
    private final Map<Long, Message> messages = new LinkedHashMap<Long, Message>();
    private final Map<Long, Report> reports = new LinkedHashMap<Long, Report>();

    /**
     * Starts at the firstUserId setting and is raised past every seed id, e.g. firstUserId 1001
     * with seed ids up to 1040 gives 1041 for the first registration.
     */
    private long nextUserId;
    private long nextMessageId = 1;
    private long nextAttachmentId = 1;
    /**
     * Group ids come from one counter shared by all users, so two users never hold the same group
     * id.
     */
    private long nextGroupId = 1;
    private long nextReportId = 1;

    Backend(Properties settings, Gazetteer gazetteer, InputStream seedUsers) throws IOException {
        this.settings = settings;
        this.gazetteer = gazetteer;
        // Must be set before loadSeed, which only ever raises it.
        nextUserId = Long.parseLong(setting("firstUserId", "1001"));
        loadSeed(seedUsers);
    }

    private String setting(String name, String def) {
        // The default applies only when the property is absent; a present value is trimmed, so "24
        // " still parses.
        return settings.getProperty(name, def).trim();
    }

    void setSetting(String name, String value) {
        settings.setProperty(name, value);
    }

    // ------------------------------------------------------------------ seed data

    /**
     * users.txt, tab separated: id, phone, name, gender, birth date, e-mail, country id, status
     * type, latitude, longitude, friend ids (comma list or "-").
     */
    private void loadSeed(InputStream in) throws IOException {
        // One instant for the whole file, so every seed timestamp is measured from the same now.
        long now = System.currentTimeMillis();
        // Friend lists wait until every line is read, because a line may name a friend whose line
        // comes later.
        Map<Long, String> friendLists = new LinkedHashMap<Long, String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int n = 0;
        while ((line = r.readLine()) != null) {
            // A UTF-8 byte-order mark at the start of the file would otherwise be part of the
            // first id and make Long.parseLong fail.
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (line.trim().length() == 0 || line.trim().startsWith("#")) {
                continue;
            }
            // At least ten tab fields are needed, or the index throws and construction fails; the
            // eleventh, the friend list, may be missing and then counts as "-".
            String[] f = line.split("\t");
            long id = Long.parseLong(f[0].trim());
            String phone = digits(f[1]);
            // Each seed user registered 200 days before start-up, so with the default accountDays
            // of 365 the account expires 165 days ahead and request 10 reports it as not expired.
            long registered = now - 200 * DAY;
            User u = new User(id, phone, registered, date(registered));
            u.firstName = f[2].trim();
            u.lastName = u.firstName;
            u.gender = Byte.parseByte(f[3].trim());
            u.birthDate = f[4].trim();
            u.email = f[5].trim();
            u.code = f[6].trim();
            u.statusType = Integer.parseInt(f[7].trim());
            // Same shape as the key request 3 stores, so the type is the first $ token.
            u.statusKey = u.statusType + "$0$.";
            u.platform = "seed";
            double lat = Double.parseDouble(f[8].trim());
            double lon = Double.parseDouble(f[9].trim());
            Gazetteer.Place near = gazetteer.nearest(lat, lon, addressRadiusKm());
            // The nth data line was seen n·4 minutes ago, e.g. the third 12 minutes ago. With
            // staleHours 24 the first 360 lines are fresh; from the 361st on, the position is
            // older than 24 hours and visibility gives -12.
            long seen = now - (++n) * 4 * 60 * 1000L;
            u.location = new Position(seen, lat, lon, "NaN", near == null ? "NaN" : near.address);
            u.locationReceivedAt = seen;
            users.put(id, u);
            byPhone.put(phone, u);
            friendLists.put(id, f.length > 10 ? f[10].trim() : "-");
            nextUserId = Math.max(nextUserId, id + 1);
        }
        // Second pass: each listed friend is added only to the listing user, so a friendship is
        // one-way unless both lines list each other; an unknown id is dropped, and the stored name
        // is the friend's first name.
        for (Map.Entry<Long, String> e : friendLists.entrySet()) {
            User u = users.get(e.getKey());
            for (String t : tokens(e.getValue(), ',')) {
                if (t.equals("-")) {
                    continue;
                }
                User f = users.get(Long.parseLong(t.trim()));
                if (f != null) {
                    u.friends.put(f.id, new Friend(f.id, f.firstName));
                }
            }
        }
    }

    // ------------------------------------------------------------------ read access (tests)

    List<User> users() {
        synchronized (LOCK) {
            // A copy, so requests handled later do not change the list a test holds.
            return Collections.unmodifiableList(new ArrayList<User>(users.values()));
        }
    }

    User user(long id) {
        synchronized (LOCK) {
            return users.get(id);
        }
    }

    User userByPhone(String phone) {
        synchronized (LOCK) {
            // The argument is reduced to digits first, so "+7 (912) 000" finds the user stored as
            // "7912000".
            return byPhone.get(digits(phone));
        }
    }

    List<Message> inbox(long userId) {
        synchronized (LOCK) {
            return Collections.unmodifiableList(inboxOf(userId));
        }
    }

    List<Message> places(long userId) {
        synchronized (LOCK) {
            return Collections.unmodifiableList(placesOf(userId));
        }
    }

    List<Report> reports(long userId) {
        synchronized (LOCK) {
            List<Report> l = new ArrayList<Report>();
            // Scans every report in creation order and keeps the user's own.
            for (Report r : reports.values()) {
                if (r.userId == userId) {
                    l.add(r);
                }
            }
            return Collections.unmodifiableList(l);
        }
    }

    // ------------------------------------------------------------------ registration gateway

    /** Request 0: ?rid=0&pn=<phone>&mod=<enc(platform)> -> "userId;fmServerUrl". */
    String register(Map<String, String> q, String base) {
        synchronized (LOCK) {
            try {
                // Only the digits of pn count; a missing or digit-free pn gives err 0 -1.
                String phone = digits(q.get("pn"));
                if (phone.length() == 0) {
                    return err(0, -1);
                }
                // A known phone gets its existing id back, so registering again changes at most
                // the platform.
                User u = byPhone.get(phone);
                if (u == null) {
                    long now = System.currentTimeMillis();
                    u = new User(nextUserId++, phone, now, date(now));
                    // A new user has only a phone and a country from defaultCountry, so
                    // displayName shows "+" and the phone until a profile is saved.
                    u.code = setting("defaultCountry", "16");
                    users.put(u.id, u);
                    byPhone.put(phone, u);
                }
                String mod = q.get("mod");
                if (mod != null && !mod.startsWith("NaN")) {
                    u.platform = TextCodec.decode(mod);
                }
                // E.g. "ok;0;1041;<base>/fm-server/gateway"; the client takes the part after the
                // id as its fm-server address.
                return ok(0, u.id + ";" + base + "/fm-server/gateway");
            } catch (RuntimeException e) {
                return err(0, -1);
            }
        }
    }

    // ------------------------------------------------------------------ fm-server

    String fmServer(Map<String, String> q, byte[] body) {
        int sid;
        try {
            // The sid is parsed before the lock; without a number there is no request id to answer
            // with, hence the fixed "err;-1;-1".
            sid = Integer.parseInt(q.get("sid"));
        } catch (RuntimeException e) {
            return "err;-1;-1";
        }
        synchronized (LOCK) {
            try {
                // A missing or non-numeric uid throws and is answered err sid -1 by the catch
                // below.
                long uid = Long.parseLong(q.get("uid"));
                User u = users.get(uid);
                if (u == null) {
                    // request 1 names the user it asks about (2: no such user); the others name the caller
                    return err(sid, sid == 1 ? 2 : -1);
                }
                // Any sid not listed, such as 6, 7 or 21, gives err sid -1.
                switch (sid) {
                    case 1:
                        return ok(1, TextCodec.encode(u.getProfileRecord()));
                    case 2:
                        return saveProfile(u, q.get("ud"));
                    case 3:
                        return status(u, q);
                    case 4:
                        return startReport(u, q);
                    case 5:
                        return whereIs(u, q.get("pn"));
                    case 8:
                        return saveFriend(u, q);
                    case 9:
                        return deleteFriend(u, q.get("frid"));
                    case 10:
                        return startUp(u, q);
                    case 11:
                        return saveGroup(u, q);
                    case 12:
                        return deleteGroup(u, q.get("grid"));
                    case 17:
                        return post(u, q, body);
                    case 18:
                        return list(18, inboxOf(u.id), u, q.get("mid"), q.get("lim"));
                    case 19:
                        // Lists the posts of the moid user, who need not be the caller; the read
                        // time in each header is still the caller's.
                        return list(19, postsOf(id(q.get("moid"))), u, q.get("mid"), q.get("lim"));
                    case 20:
                        return open(u, q);
                    case 22:
                        return deleteMessage(u, q.get("mid"));
                    case 23:
                        return ban(u, q.get("banlist"), true);
                    case 24:
                        return ban(u, q.get("banlist"), false);
                    default:
                        return err(sid, -1);
                }
            } catch (RuntimeException e) {
                return err(sid, -1);
            }
        }
    }

    /** Request 2: ud = enc(Person.serialize()); serial, phone and account status stay the server's. */
    private String saveProfile(User u, String ud) {
        // Fields by position: 1 type code, 4 first name, 5 birth date, 6 gender, 7 status type, 8
        // last name, 9 nickname, 10 password, 12 e-mail, 13 country code. tokens skips empty
        // fields, so every field must be non-empty ("NaN") or the later ones shift.
        List<String> t = tokens(TextCodec.decode(ud), '$');
        if (t.size() < 14) {
            return err(2, -1);
        }
        // Parsed once before any assignment, so a bad gender or status number throws while the
        // profile is still untouched.
        Byte.parseByte(t.get(6));
        Integer.parseInt(t.get(7));
        u.typeCode = t.get(1);
        u.firstName = t.get(4);
        u.birthDate = t.get(5);
        u.gender = Byte.parseByte(t.get(6));
        u.statusType = Integer.parseInt(t.get(7));
        u.lastName = t.get(8);
        u.nickname = t.get(9);
        u.password = t.get(10);
        u.email = t.get(12);
        u.code = t.get(13);
        return ok(2, String.valueOf(u.id));
    }

    /**
     * Request 3: l = enc(location), rid = report id or NaN, s = enc(Key "type$subtype$."), trc =
     * ids or NaN. Reply "tracked;unread;serverTime"; tracked is NaN or enc of
     * "id;OK;location" / "id;ERR;code" entries. Errors go only to friends (the client looks the
     * name up in its friends list); others it cannot see are left out.
     */
    private String status(User u, Map<String, String> q) {
        long now = System.currentTimeMillis();
        // NaN, missing or unparseable gives null, which keeps the last known position and its
        // receive time.
        Position l = location(q.get("l"));
        if (l != null) {
            u.location = l;
            u.locationReceivedAt = now;
        }
        String s = q.get("s");
        // Only the first $ token must be a number; it becomes the status type, and the whole key
        // is stored.
        if (s != null && !s.startsWith("NaN")) {
            String key = TextCodec.decode(s);
            List<String> kt = tokens(key, '$');
            if (kt.size() > 0) {
                u.statusType = Integer.parseInt(kt.get(0));
                u.statusKey = key;
            }
        }
        String rid = q.get("rid");
        // A sample is added only when a position came and the report belongs to the caller;
        // another user's report id is ignored.
        if (l != null && rid != null && !rid.startsWith("NaN")) {
            Report r = reports.get(id(rid));
            if (r != null && r.userId == u.id) {
                r.samples.add(l);
            }
        }
        StringBuilder tracked = new StringBuilder();
        String trc = q.get("trc");
        if (trc != null && !trc.startsWith("NaN")) {
            // Ids may carry a letter prefix; unknown ids are skipped.
            for (String t : tokens(trc, ',')) {
                User f = users.get(id(t));
                if (f == null) {
                    continue;
                }
                int code = visibility(u, f, now);
                String entry;
                if (code == 0) {
                    // The location's own ';' become ',' because the entries inside the tracked
                    // field are joined by ';'.
                    entry = f.id + ";OK;" + f.location.serialize().replace(';', ',');
                } else if (u.friends.containsKey(f.id)) {
                    entry = f.id + ";ERR;" + code;
                } else {
                    continue;
                }
                if (tracked.length() > 0) {
                    tracked.append(';');
                }
                tracked.append(entry);
            }
        }
        // E.g. "ok;3;NaN;2;<now>" when nothing is tracked and two messages are unread.
        return ok(3, (tracked.length() == 0 ? "NaN" : TextCodec.encode(tracked.toString())) + ";" + unread(u.id)
                + ";" + now);
    }

    /**
     * 0 when the viewer may see the target's position now; otherwise the client's code: -10 not
     * shared with the viewer (blocked, or friends-only and the viewer is not the target's friend),
     * -9 hidden (invisible), -5 no position, -12 out of date.
     */
    private int visibility(User viewer, User target, long now) {
        // The sharing checks are skipped when users look at themselves, so their own position
        // gives only -5, -12 or 0. A ban wins over invisibility, which wins over friends-only; any
        // other status type, such as 2, shares with everyone.
        if (target != viewer) {
            if (target.banned.contains(viewer.id)) {
                return -10;
            }
            if (target.statusType == 1) {
                return -9;
            }
            if (target.statusType == 0 && !target.friends.containsKey(viewer.id)) {
                return -10;
            }
        }
        if (target.location == null) {
            return -5;
        }
        // staleHours is read on each call; with 24, a position received more than 86 400 000 ms
        // ago is -12, and one exactly 24 hours old is still fresh.
        if (now - target.locationReceivedAt > Long.parseLong(setting("staleHours", "24")) * 60 * 60 * 1000) {
            return -12;
        }
        return 0;
    }

    /** Request 4: r = enc(Token.serialize()), l = enc(location) or NaN -> the report id. */
    private String startReport(User u, Map<String, String> q) {
        long now = System.currentTimeMillis();
        // The decoded token is stored as sent; the report id counter advances even when no
        // position comes.
        Report r = new Report(nextReportId++, u.id, TextCodec.decode(q.get("r")), now);
        Position l = location(q.get("l"));
        if (l != null) {
            u.location = l;
            u.locationReceivedAt = now;
            // The start position, when given, becomes the report's first sample and the user's
            // current position.
            r.samples.add(l);
        }
        reports.put(r.id, r);
        return ok(4, String.valueOf(r.id));
    }

    /** Request 5 ("Where is?"): pn = phone -> "0;id;phone;enc(name);gender;enc(location)". */
    private String whereIs(User u, String pn) {
        User t = byPhone.get(digits(pn));
        if (t == null) {
            return err(5, 2);
        }
        int code = visibility(u, t, System.currentTimeMillis());
        // Blocked, friends-only and invisible all answer -10, so the caller cannot tell them
        // apart.
        if (code == -10 || code == -9) {
            return err(5, -10);
        }
        if (code == -5) {
            // E.g. "ok;5;-5;1043". A stale position (-12) is not an error here and is sent in
            // full, like 0.
            return ok(5, "-5;" + t.id);
        }
        return ok(5, "0;" + t.id + ";" + t.phone + ";" + TextCodec.encode(displayName(t)) + ";" + t.gender + ";"
                + TextCodec.encode(t.location.serialize()));
    }

    /**
     * Request 8 (add or rename a friend): frid = p<phone>, frn = enc(name), prm, vis, grp (each a
     * number or NaN) -> "id;gender;group or NaN"; err 2 when the number is not a user.
     */
    private String saveFriend(User u, Map<String, String> q) {
        String frid = q.get("frid");
        // Only the digits of frid count, so the "p" prefix drops out.
        User t = byPhone.get(digits(frid));
        if (t == null) {
            return err(8, 2);
        }
        if (t == u) {
            return err(8, -1);
        }
        String name = TextCodec.decode(q.get("frn"));
        Friend f = u.friends.get(t.id);
        if (f == null) {
            f = new Friend(t.id, name);
            // Someone already blocked is added with rank 1, as ban would set it.
            f.rank = u.banned.contains(t.id) ? 1 : 0;
            u.friends.put(t.id, f);
        } else {
            // An existing friend is only renamed; visibility and group stay unless given.
            f.name = name;
        }
        int vis = number(q.get("vis"));
        if (vis >= 0) {
            f.visibility = vis;
        }
        int grp = number(q.get("grp"));
        // Only one of the caller's own groups is accepted; NaN or an unknown id keeps the current
        // group, so this request cannot take a friend out of a group.
        if (grp >= 0 && u.groups.containsKey((long) grp)) {
            f.groupId = grp;
        }
        // E.g. "ok;8;1043;1;NaN" for a friend with gender 1 and no group.
        return ok(8, t.id + ";" + t.gender + ";" + (f.groupId < 0 ? "NaN" : String.valueOf(f.groupId)));
    }

    /** Request 9: frid = friend id. */
    private String deleteFriend(User u, String frid) {
        // Removes only the caller's side; an id that is not a friend still answers ok, and the ban
        // set is not touched.
        long id = id(frid);
        u.friends.remove(id);
        return ok(9, String.valueOf(id));
    }

    /**
     * Request 10 (start-up): l = enc(location), p = platform ->
     * "settings;groups;friends;unread;people", each NaN when empty.
     */
    private String startUp(User u, Map<String, String> q) {
        long now = System.currentTimeMillis();
        Position l = location(q.get("l"));
        if (l != null) {
            u.location = l;
            u.locationReceivedAt = now;
        }
        // accountType$expiryTime$expired$caseTypeName$caseComment$caseTime$minVersion$version
        long expiry = u.registeredAt + Long.parseLong(setting("accountDays", "365")) * DAY;
        String settingsField = setting("accountType", "1") + "$" + expiry + "$" + (now > expiry ? 1 : 0)
                + "$NaN$NaN$0$" + setting("minVersion", "1.40") + "$" + setting("version", "1.44");

        List<String> groups = new ArrayList<String>();
        for (Group g : u.groups.values()) {
            // The member count of each group is worked out from the friends' group ids, not
            // stored.
            int count = 0;
            for (Friend f : u.friends.values()) {
                if (f.groupId == g.id) {
                    count++;
                }
            }
            groups.add(g.id + "$" + TextCodec.encode(g.name) + "$" + (g.priority < 0 ? "NaN" : String.valueOf(g.priority))
                    + "$" + count);
        }

        // Person.fromLegacy: serial$typeCode$phone$enc(name)$gender$group$rank$stateCode$birthDate$code
        List<String> friends = new ArrayList<String>();
        for (Friend f : u.friends.values()) {
            User t = users.get(f.userId);
            if (t == null) {
                continue;
            }
            // The type code is 3 for gender 1 and 2 otherwise; the name sent is the caller's own
            // name for the friend, not the friend's profile name.
            friends.add(t.id + "$" + (2 + (t.gender == 1 ? 1 : 0)) + "$" + t.phone + "$" + TextCodec.encode(f.name) + "$"
                    + t.gender + "$" + (f.groupId < 0 ? "NaN" : String.valueOf(f.groupId)) + "$"
                    + (f.rank < 0 ? "NaN" : String.valueOf(f.rank)) + "$" + t.statusType + "$" + field(t.birthDate)
                    + "$" + field(t.code));
        }

        // Person.createPerson: serial$enc(name)$phone$gender$rank$enc(location); visible users
        // near the caller who are not already friends
        List<String> people = new ArrayList<String>();
        // Without a caller position the people field is NaN.
        if (u.location != null) {
            double radius = Double.parseDouble(setting("peopleRadiusKm", "100"));
            for (User t : users.values()) {
                // Only strangers with status type 2 whose position the caller may see now;
                // visibility 0 also ensures t.location is set and fresh.
                if (t == u || u.friends.containsKey(t.id) || u.banned.contains(t.id) || t.statusType != 2
                        || visibility(u, t, now) != 0) {
                    continue;
                }
                if (Position.distanceKm(u.location.latitude, u.location.longitude, t.location.latitude,
                        t.location.longitude) > radius) {
                    continue;
                }
                people.add(t.id + "$" + TextCodec.encode(displayName(t)) + "$" + t.phone + "$" + t.gender + "$NaN$"
                        + TextCodec.encode(t.location.serialize()));
            }
        }
        // E.g. a new user with nothing gives "...;NaN;NaN;0;NaN" after the settings field, because
        // join gives NaN for empty lists.
        return ok(10, settingsField + ";" + join(groups, ',') + ";" + join(friends, ',') + ";" + unread(u.id) + ";"
                + join(people, ','));
    }

    /** Request 11: grid = id or NaN (new), grn = enc(name), prm = priority or NaN -> the group id. */
    private String saveGroup(User u, Map<String, String> q) {
        String grid = q.get("grid");
        String name = TextCodec.decode(q.get("grn"));
        // NaN or missing gives -1, which request 10 sends back as NaN.
        int priority = number(q.get("prm"));
        Group g;
        if (grid == null || grid.startsWith("NaN")) {
            g = new Group(nextGroupId++, name, priority);
            u.groups.put(g.id, g);
        } else {
            // Only the caller's own groups can be edited; another user's group id gives err 11 -1.
            g = u.groups.get(id(grid));
            if (g == null) {
                return err(11, -1);
            }
            g.name = name;
            g.priority = priority;
        }
        return ok(11, String.valueOf(g.id));
    }

    /** Request 12: grid = group id; its friends leave the group. */
    private String deleteGroup(User u, String grid) {
        long id = id(grid);
        // Friends in the group are set to -1, no group, so request 10 shows NaN for them; an
        // unknown id still answers ok.
        u.groups.remove(id);
        for (Friend f : u.friends.values()) {
            if (f.groupId == id) {
                f.groupId = -1;
            }
        }
        return ok(12, String.valueOf(id));
    }

    /**
     * Request 17: rl = "u12,u34" or NaN (a place), m = Message.serializeHeader()
     * (kind$enc(text)$created), al = Attachment.serialize(i) joined by ",", and the POST body of
     * Message.attachmentBody() (byte index, int length, bytes). Reply "messageId;delivered".
     */
    private String post(User u, Map<String, String> q, byte[] body) {
        String rl = q.get("rl");
        // Without recipients the message is a place: stored with "NaN" as its recipient list and
        // reachable only through postsOf and placesOf.
        boolean place = rl == null || rl.length() == 0 || rl.startsWith("NaN");
        List<String> h = tokens(q.get("m"), '$');
        // The header needs three non-empty $ fields: kind, encoded text and creation time.
        if (h.size() < 3) {
            return err(17, -1);
        }
        // The id is taken but nextMessageId only advances after storing, so a throw before then
        // neither stores the message nor uses up the id; attachment ids already taken stay used.
        Message m = new Message(nextMessageId, u.id, Byte.parseByte(h.get(0)), TextCodec.decode(h.get(1)),
                Long.parseLong(h.get(2)), place ? "NaN" : rl, place);

        Map<Integer, byte[]> frames = frames(body);
        List<String> al = tokens(q.get("al"), ',');
        for (int i = 0; i < al.size(); i++) {
            List<String> a = tokens(al.get(i), '$');
            byte type = Byte.parseByte(a.get(0));
            int pos = a.size() > 1 ? number(a.get(1)) : -1;
            String desc = a.size() > 2 ? a.get(2) : "NaN";
            MessageAttachment att = new MessageAttachment(nextAttachmentId++, type, pos, desc);
            // Frames are matched to attachments by their position in al; an attachment without a
            // frame keeps no body.
            byte[] frame = frames.get(i);
            if (frame != null) {
                fill(att, frame);
            }
            m.attachments.add(att);
        }
        // a copy (type 2: the original message id) carries the original's attachments, same ids
        Message original = null;
        // When several references carry a value, the last one wins.
        for (MessageAttachment a : m.attachments) {
            if (a.type == 2 && a.hasValue) {
                original = messages.get(a.value);
            }
        }
        // The original's attachments are copied only for its sender or a recipient; the same
        // objects are added, so their ids are shared with the original.
        if (original != null && (original.senderId == u.id || original.recipients.containsKey(u.id))) {
            for (MessageAttachment a : original.attachments) {
                if (a.type != 2) {
                    m.attachments.add(a);
                }
            }
        }

        int delivered = 0;
        if (!place) {
            // Unknown ids, recipients who blocked the sender and repeated ids are skipped; a read
            // time of 0 marks the message unread.
            for (String t : tokens(rl, ',')) {
                User r = users.get(id(t));
                if (r != null && !r.banned.contains(u.id) && !m.recipients.containsKey(r.id)) {
                    m.recipients.put(r.id, 0L);
                    delivered++;
                }
            }
        }
        nextMessageId++;
        messages.put(m.id, m);
        // E.g. "ok;17;5;2" for message 5 delivered to two users.
        return ok(17, m.id + ";" + delivered);
    }

    /** The frames of Message.attachmentBody(), by attachment index. */
    private static Map<Integer, byte[]> frames(byte[] body) {
        Map<Integer, byte[]> frames = new HashMap<Integer, byte[]>();
        if (body == null || body.length == 0) {
            return frames;
        }
        // Each frame is an unsigned byte index, a big-endian int length, then that many bytes,
        // e.g. index 0, length 3, three bytes; a repeated index replaces the earlier frame.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        try {
            while (true) {
                int index;
                try {
                    // Running out exactly at a frame start is the normal end.
                    index = in.readUnsignedByte();
                } catch (EOFException end) {
                    break;
                }
                // A negative length throws NegativeArraySizeException, which is not an
                // IOException, so it leaves this method and fmServer answers err 17 -1.
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                frames.put(index, b);
            }
        } catch (IOException e) {
            // a cut-off frame: keep the whole ones
        }
        return frames;
    }

    /** Attachment.toBytes(): writeUTF(text) for 0, writeUTF(location) for 1/6/7, writeLong for 2, bytes for 4. */
    private static void fill(MessageAttachment att, byte[] frame) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
            // readUTF takes a two-byte length and modified UTF-8. Type 4 keeps the whole frame as
            // its data, and any other type keeps no body.
            switch (att.type) {
                case 0:
                    att.text = in.readUTF();
                    break;
                case 1:
                case 6:
                case 7:
                    att.location = Position.parse(in.readUTF());
                    break;
                case 2:
                    att.value = in.readLong();
                    // Set only after readLong succeeds, so a short frame leaves the reference
                    // without a value and post ignores it.
                    att.hasValue = true;
                    break;
                case 4:
                    att.data = frame.clone();
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // no usable body
        } catch (RuntimeException e) {
            // no usable body
        }
    }

    /**
     * Requests 18 (inbox) and 19 (own posts): mid = anchor id or NaN, lim = -30 (the older ones
     * after the anchor) or 30 (the newer ones before it) -> "count;total;header;header...", newest
     * first. Header: mid$sender$kind$readTime or NaN$created$enc(text)$enc(sender name)$ then
     * aid$atype pairs, or NaN.
     */
    private String list(int sid, List<Message> all, User viewer, String mid, String lim) {
        // The size of lim is the page size; NaN or 0 gives 30, and -30 also gives 30.
        int limit = Math.abs(number(lim));
        if (limit <= 0) {
            limit = 30;
        }
        List<Message> page = new ArrayList<Message>();
        // Without an anchor the page is the first limit entries, the newest ones.
        if (mid == null || mid.startsWith("NaN")) {
            for (int i = 0; i < all.size() && page.size() < limit; i++) {
                page.add(all.get(i));
            }
        } else {
            long anchor = id(mid);
            if (number(lim) < 0) {
                // Older: walks the newest-first list and takes the first limit ids below the
                // anchor, so the page stays newest first.
                for (Message m : all) {
                    if (m.id < anchor && page.size() < limit) {
                        page.add(m);
                    }
                }
            } else {
                // Newer: walks from the oldest end and prepends, taking the limit ids just above
                // the anchor. E.g. ids 10..1, anchor 5, limit 2: 6 then 7 are taken, giving [7,
                // 6].
                for (int i = all.size() - 1; i >= 0; i--) {
                    Message m = all.get(i);
                    if (m.id > anchor && page.size() < limit) {
                        page.add(0, m);
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        // The total is the whole list size, not the page size, e.g. "2;10".
        sb.append(page.size()).append(';').append(all.size());
        for (Message m : page) {
            User sender = users.get(m.senderId);
            // The caller's read time; 0, or not being a recipient as with one's own post, gives
            // NaN.
            Long read = m.recipients.get(viewer.id);
            sb.append(';').append(m.id).append('$').append(m.senderId).append('$').append(m.kind).append('$')
                    .append(read == null || read.longValue() == 0 ? "NaN" : String.valueOf(read)).append('$')
                    .append(m.createdTime).append('$').append(TextCodec.encode(m.text)).append('$')
                    .append(TextCodec.encode(sender == null ? "" : displayName(sender))).append('$');
            if (m.attachments.isEmpty()) {
                sb.append("NaN");
            } else {
                for (int i = 0; i < m.attachments.size(); i++) {
                    MessageAttachment a = m.attachments.get(i);
                    // The pairs continue the $ header, so the client reads id$type pairs after the
                    // seventh field.
                    sb.append(i == 0 ? "" : "$").append(a.id).append('$').append(a.type);
                }
            }
        }
        return ok(sid, sb.toString());
    }

    /**
     * Request 20 (open): mid = message id, aidl = attachment ids joined by "$" -> "mid;att,att"
     * (each id$type$position$description$body; NaN when none); marks it read for a recipient.
     */
    private String open(User u, Map<String, String> q) {
        Message m = messages.get(id(q.get("mid")));
        // Only the sender or a recipient may open it; anyone else, or an unknown id, gives err 20
        // -1.
        if (m == null || !(m.senderId == u.id || m.recipients.containsKey(u.id))) {
            return err(20, -1);
        }
        Long read = m.recipients.get(u.id);
        // Only the first opening by a recipient sets the read time; later ones and the sender's
        // keep it as it is.
        if (read != null && read.longValue() == 0) {
            m.recipients.put(u.id, System.currentTimeMillis());
        }
        Set<Long> wanted = new LinkedHashSet<Long>();
        String aidl = q.get("aidl");
        if (aidl != null && !aidl.startsWith("NaN")) {
            for (String t : tokens(aidl, '$')) {
                wanted.add(id(t));
            }
        }
        List<String> atts = new ArrayList<String>();
        for (MessageAttachment a : m.attachments) {
            // a copy's reference (type 2) always comes: aidl never names it (Message.joinIds skips type 2)
            if (wanted.isEmpty() || wanted.contains(a.id) || a.type == 2) {
                atts.add(a.record());
            }
        }
        // When aidl names none of the message's attachments, all of them come; a message without
        // attachments answers "mid;NaN".
        if (atts.isEmpty()) {
            for (MessageAttachment a : m.attachments) {
                atts.add(a.record());
            }
        }
        return ok(20, m.id + ";" + join(atts, ','));
    }

    /** Request 22: mid -> removed from the caller's inbox, or from the caller's own posts (request 19). */
    private String deleteMessage(User u, String mid) {
        Message m = messages.get(id(mid));
        if (m == null) {
            return err(22, -1);
        }
        // A recipient drops out of the recipient map, which removes the message from the inbox and
        // the unread count; the message stays for everyone else.
        if (m.recipients.containsKey(u.id)) {
            m.recipients.remove(u.id);
        } else if (m.senderId == u.id) {
            // The sender's delete only hides it from postsOf and placesOf; recipients keep it.
            // Senders who are also recipients lose only their recipient entry.
            m.placeDeleted = true;
        } else if (m.senderId != u.id) {
            return err(22, -1);
        }
        return ok(22, String.valueOf(m.id));
    }

    /** Requests 23 (block, banlist = u<id>) and 24 (unblock, banlist = <id>); ids may be a "," list. */
    private String ban(User u, String banlist, boolean block) {
        List<String> done = new ArrayList<String>();
        // A missing banlist gives no tokens and answers "ok;23;NaN" or "ok;24;NaN".
        for (String t : tokens(banlist, ',')) {
            long id = id(t);
            if (block) {
                // A block makes visibility give -10 to the blocked user, stops messages from them
                // in post and keeps them out of the people list.
                u.banned.add(id);
            } else {
                u.banned.remove(id);
            }
            Friend f = u.friends.get(id);
            if (f != null) {
                // The friendship itself stays; rank 1 marks blocked and 0 not blocked.
                f.rank = block ? 1 : 0;
            }
            done.add(String.valueOf(id));
        }
        return ok(block ? 23 : 24, join(done, ','));
    }

    // ------------------------------------------------------------------ GIS broker

    /** iid 15: x = lon, y = lat -> enc(address of the nearest place); iid 16: addr = enc(address) -> "lat:lng". */
    String gisBroker(Map<String, String> q) {
        int iid;
        try {
            iid = Integer.parseInt(q.get("iid"));
        } catch (RuntimeException e) {
            return "err;-1;-1";
        }
        try {
            if (iid == 15) {
                // x is longitude and y latitude, the reverse of nearest's argument order.
                double lon = Double.parseDouble(q.get("x"));
                double lat = Double.parseDouble(q.get("y"));
                Gazetteer.Place p = gazetteer.nearest(lat, lon, addressRadiusKm());
                // Nothing within addressRadiusKm gives err 15 -5.
                return p == null ? err(15, -5) : ok(15, TextCodec.encode(p.address));
            }
            if (iid == 16) {
                Gazetteer.Place p = gazetteer.find(TextCodec.decode(q.get("addr")));
                // The reply is "lat:lng" after "ok;16;", joined with ':' so it stays one field.
                return p == null ? err(16, -5) : ok(16, p.latitude + ":" + p.longitude);
            }
            return err(iid, -1);
        } catch (RuntimeException e) {
            return err(iid, -1);
        }
    }

    // ------------------------------------------------------------------ helpers

    private double addressRadiusKm() {
        return Double.parseDouble(setting("addressRadiusKm", "50"));
    }

    private List<Message> inboxOf(long userId) {
        List<Message> l = new ArrayList<Message>();
        for (Message m : messages.values()) {
            if (m.recipients.containsKey(userId)) {
                // Prepending while walking id order gives newest first.
                l.add(0, m);
            }
        }
        return l;
    }

    /** Request 19: the user's own posts (places and sent messages) not deleted by the user, newest first. */
    private List<Message> postsOf(long userId) {
        List<Message> l = new ArrayList<Message>();
        for (Message m : messages.values()) {
            if (!m.placeDeleted && m.senderId == userId) {
                l.add(0, m);
            }
        }
        return l;
    }

    private List<Message> placesOf(long userId) {
        List<Message> l = new ArrayList<Message>();
        for (Message m : messages.values()) {
            if (m.place && !m.placeDeleted && m.senderId == userId) {
                l.add(0, m);
            }
        }
        return l;
    }

    private int unread(long userId) {
        int n = 0;
        for (Message m : messages.values()) {
            // Counts the messages whose read time for this user is still 0.
            Long t = m.recipients.get(userId);
            if (t != null && t.longValue() == 0) {
                n++;
            }
        }
        return n;
    }

    private static Position location(String l) {
        if (l == null || l.startsWith("NaN")) {
            return null;
        }
        try {
            // A missing value, NaN or a bad encoding gives null, which callers treat as no new
            // position.
            return Position.parse(TextCodec.decode(l));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String ok(int id, String data) {
        return "ok;" + id + ";" + data;
    }

    private static String err(int id, int code) {
        return "err;" + id + ";" + code;
    }

    /** The tokens DelimiterTokenizer gives: empty ones are skipped. */
    static List<String> tokens(String s, char delimiter) {
        List<String> l = new ArrayList<String>();
        if (s == null) {
            return l;
        }
        int start = 0;
        // A delimiter at the end or two in a row yield no empty token, e.g. "a$$b$" gives [a, b];
        // null gives an empty list.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == delimiter) {
                if (i > start) {
                    l.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return l;
    }

    private static String join(List<String> l, char c) {
        // Empty gives NaN so that a reply field is never empty.
        if (l.isEmpty()) {
            return "NaN";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : l) {
            if (sb.length() > 0) {
                sb.append(c);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /** A record field: never empty ("NaN" then). */
    static String field(String s) {
        return s == null || s.length() == 0 ? "NaN" : s;
    }

    /** The profile name, or the phone number while the user has given none. */
    private static String displayName(User u) {
        // A first name that is null or starts with NaN counts as none.
        return u.firstName == null || u.firstName.startsWith("NaN") ? "+" + u.phone : u.firstName;
    }

    /** An id after any letter prefix ("u12", "p3712...", "12"). */
    private static long id(String s) {
        int i = 0;
        // Only leading letters and signs other than '-' are removed: "u12" gives 12 and "-3" gives
        // -3. Null throws NullPointerException, which the request handlers turn into err.
        while (i < s.length() && !Character.isDigit(s.charAt(i)) && s.charAt(i) != '-') {
            i++;
        }
        return Long.parseLong(s.substring(i).trim());
    }

    /** A number, or -1 for NaN / nothing. */
    private static int number(String s) {
        if (s == null || s.length() == 0 || s.startsWith("NaN")) {
            return -1;
        }
        // Anything else non-numeric throws NumberFormatException.
        return Integer.parseInt(s.trim());
    }

    static String digits(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Keeps only the digits, e.g. "+7 (912) 000" gives "7912000"; null gives "".
            if (Character.isDigit(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    private static String date(long t) {
        // A new formatter each call, in the default time zone.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date(t));
    }
}
