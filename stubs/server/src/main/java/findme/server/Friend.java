/*
 * A stand-in for the FindMe back-end (not the real server): one entry of a user's friends list,
 * with the name the owner gave it (request 8 frn), its group and rank (1 = blocked).
 */
package findme.server;

/** A friend entry of one user. */
public final class Friend {
    final long userId;
    volatile String name;
    volatile int rank;       // 1 blocked, 0 not, -1 never set
    volatile int visibility; // request 8 vis, kept as sent (-1 when NaN)
    volatile long groupId;   // request 8 grp, -1 when none

    Friend(long userId, String name) {
        this.userId = userId;
        this.name = name;
        this.rank = 0;
        this.visibility = -1;
        this.groupId = -1;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public boolean isBlocked() {
        return rank == 1;
    }

    public long getGroupId() {
        return groupId;
    }

    public String toString() {
        return "Friend " + userId + " " + name + (rank == 1 ? " (blocked)" : "");
    }
}
