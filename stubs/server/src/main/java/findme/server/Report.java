/*
 * A stand-in for the FindMe back-end (not the real server): a tracking report session opened by
 * request 4 (r = the client's Token.serialize()) and fed by request 3 while rid names it.
 */
package findme.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A tracking report and the positions reported in it. */
public final class Report {
    final long id;
    final long userId;
    final String token;
    final long startedAt;
    final List<Position> samples = new ArrayList<Position>();

    Report(long id, long userId, String token, long startedAt) {
        this.id = id;
        this.userId = userId;
        this.token = token;
        this.startedAt = startedAt;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    /** The report token as sent (Token.serialize(): title$time$flags$extra). */
    public String getToken() {
        return token;
    }

    public List<Position> getSamples() {
        synchronized (Backend.LOCK) {
            return Collections.unmodifiableList(new ArrayList<Position>(samples));
        }
    }
}
