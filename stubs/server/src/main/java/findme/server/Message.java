/*
 * A stand-in for the FindMe back-end (not the real server): a message or place posted with
 * request 17 (header kind$text$created from Message.serializeHeader, recipients from rl, NaN for a
 * place), with its attachments and each recipient's read time.
 */
package findme.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A message (recipients "u12,u34") or a place (rl = NaN). */
public final class Message {
    final long id;
    final long senderId;
    final byte kind;
    final String text;
    final long createdTime;
    final String note;        // rl as sent
    final boolean place;
    final List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();
    /** recipient id -> read time (0 unread); a recipient who deleted the message is removed. */
    final Map<Long, Long> recipients = new LinkedHashMap<Long, Long>();
    boolean placeDeleted;     // deleted from the sender's own posts (request 22)

    Message(long id, long senderId, byte kind, String text, long createdTime, String note, boolean place) {
        this.id = id;
        this.senderId = senderId;
        this.kind = kind;
        this.text = text;
        this.createdTime = createdTime;
        this.note = note;
        this.place = place;
    }

    public long getId() {
        return id;
    }

    public long getSenderId() {
        return senderId;
    }

    public byte getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /** The rl the client sent: "u12,u34", or "NaN" for a place. */
    public String getNote() {
        return note;
    }

    public boolean isPlace() {
        return place;
    }

    public List<Long> getRecipients() {
        synchronized (Backend.LOCK) {
            return Collections.unmodifiableList(new ArrayList<Long>(recipients.keySet()));
        }
    }

    /** The time the recipient opened it, 0 if unread, -1 if not (or no longer) a recipient. */
    public long getReadTime(long recipientId) {
        synchronized (Backend.LOCK) {
            Long t = recipients.get(recipientId);
            return t == null ? -1 : t.longValue();
        }
    }

    public List<MessageAttachment> getAttachments() {
        synchronized (Backend.LOCK) {
            return Collections.unmodifiableList(new ArrayList<MessageAttachment>(attachments));
        }
    }

    public String toString() {
        return (place ? "Place " : "Message ") + id + " from " + senderId + ": " + text;
    }
}
