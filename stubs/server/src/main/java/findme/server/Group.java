/*
 * A stand-in for the FindMe back-end (not the real server): a friends group (requests 11, 12; the
 * client's com.sp.app.sobjects.Item id$text$priority$count).
 */
package findme.server;

/** A group of one user. */
public final class Group {
    final long id;
    volatile String name;
    volatile int priority; // -1 when NaN

    Group(long id, String name, int priority) {
        this.id = id;
        this.name = name;
        this.priority = priority;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }
}
