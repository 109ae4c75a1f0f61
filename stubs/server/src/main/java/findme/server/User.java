/*
 * A stand-in for the FindMe back-end (not the real server): one account, with the profile record
 * the client reads and writes (com.sp.app.sobjects.Person.serialize: 14 "$" fields), its friends,
 * groups, ban list, last position and status key.
 */
package findme.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A user as the stand-in keeps it. The getters are for tests; the protocol changes the fields. */
public final class User {
    final long id;
    final String phone;
    final long registeredAt;

    // profile record fields, in Person.serialize() order (serial and phone are the two above)
    String typeCode = "1";
    byte status = 0;               // Person flag: 0 = active account
    String firstName = "NaN";
    String birthDate = "01-01-1974";
    byte gender = 0;
    int statusType = 2;            // Person stateCode = the Key type: 0 team, 1 invisible, 2 visible
    String lastName = "NaN";
    String nickname = "NaN";
    String password = "NaN";       // Person place: where the client keeps the password
    String dateEntered;
    String email = "NaN";          // Person prefix
    String code = "16";            // country id

    String statusKey = "2$-1$.";   // the last Key.toKeyString() reported (request 3)
    String platform = "NaN";
    Position location;
    long locationReceivedAt;

    final Map<Long, Friend> friends = new LinkedHashMap<Long, Friend>();
    final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    final Set<Long> banned = new LinkedHashSet<Long>();

    User(long id, String phone, long registeredAt, String dateEntered) {
        this.id = id;
        this.phone = phone;
        this.registeredAt = registeredAt;
        this.dateEntered = dateEntered;
    }

    /** The 14-field record of Person.serialize(), as request 1 returns it (before encoding). */
    public String getProfileRecord() {
        synchronized (Backend.LOCK) {
            return id + "$" + typeCode + "$" + status + "$" + phone + "$" + Backend.field(firstName) + "$"
                    + Backend.field(birthDate) + "$" + gender + "$" + statusType + "$" + Backend.field(lastName) + "$"
                    + Backend.field(nickname) + "$" + Backend.field(password) + "$" + Backend.field(dateEntered) + "$"
                    + Backend.field(email) + "$" + Backend.field(code);
        }
    }

    public long getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getFirstName() {
        synchronized (Backend.LOCK) {
            return firstName;
        }
    }

    public byte getGender() {
        synchronized (Backend.LOCK) {
            return gender;
        }
    }

    public String getBirthDate() {
        synchronized (Backend.LOCK) {
            return birthDate;
        }
    }

    public String getEmail() {
        synchronized (Backend.LOCK) {
            return email;
        }
    }

    /** The password as the client stores it (the profile's place field), "NaN" when none. */
    public String getPassword() {
        synchronized (Backend.LOCK) {
            return password;
        }
    }

    /** The account status (the profile's flag), 0 = active. */
    public byte getStatus() {
        synchronized (Backend.LOCK) {
            return status;
        }
    }

    /** The Key type last reported: 0 friends only, 1 invisible, 2 visible. */
    public int getStatusType() {
        synchronized (Backend.LOCK) {
            return statusType;
        }
    }

    public String getStatusKey() {
        synchronized (Backend.LOCK) {
            return statusKey;
        }
    }

    public Position getLocation() {
        synchronized (Backend.LOCK) {
            return location;
        }
    }

    public String getPlatform() {
        synchronized (Backend.LOCK) {
            return platform;
        }
    }

    public List<Friend> getFriends() {
        synchronized (Backend.LOCK) {
            return Collections.unmodifiableList(new ArrayList<Friend>(friends.values()));
        }
    }

    public List<Group> getGroups() {
        synchronized (Backend.LOCK) {
            return Collections.unmodifiableList(new ArrayList<Group>(groups.values()));
        }
    }

    public Set<Long> getBanned() {
        synchronized (Backend.LOCK) {
            return Collections.unmodifiableSet(new LinkedHashSet<Long>(banned));
        }
    }

    public String toString() {
        return "User " + id + " +" + phone + " " + firstName;
    }
}
