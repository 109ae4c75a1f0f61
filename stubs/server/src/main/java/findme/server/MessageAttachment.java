/*
 * A stand-in for the FindMe back-end (not the real server): one message attachment, from the
 * client's request-17 list (Attachment.serialize: type$position$description$seq) and its POST body
 * frame (Attachment.toBytes), and written back as Attachment.parse reads it
 * (id$type$position$description$body).
 */
package findme.server;

/** An attachment: type 0 text, 1/6/7 location, 2 long value, 4 bytes (image), 8/9 none. */
public final class MessageAttachment {
    final long id;
    final byte type;
    final int position;       // -1 when NaN
    final String description; // kept as sent ("NaN" when none)
    String text;              // type 0
    Position location;        // types 1, 6, 7
    long value = -1;          // type 2
    boolean hasValue;
    byte[] data;              // type 4

    MessageAttachment(long id, byte type, int position, String description) {
        this.id = id;
        this.type = type;
        this.position = position;
        this.description = description;
    }

    /** The body token of Attachment.parse: encoded text/location/bytes, a long, or NaN. */
    String bodyToken() {
        switch (type) {
            case 0:
                return text == null ? "NaN" : TextCodec.encode(text);
            case 1:
            case 6:
            case 7:
                return location == null ? "NaN" : TextCodec.encode(location.serialize());
            case 2:
                return hasValue ? String.valueOf(value) : "NaN";
            case 4:
                return data == null ? "NaN" : TextCodec.encodeBytes(data);
            default:
                return "NaN";
        }
    }

    /** The full record request 20 returns for this attachment. */
    String record() {
        return id + "$" + type + "$" + (position < 0 ? "NaN" : String.valueOf(position)) + "$"
                + Backend.field(description) + "$" + bodyToken();
    }

    public long getId() {
        return id;
    }

    public byte getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public String getDescription() {
        return description;
    }

    /** Type 0: the text, or null. */
    public String getText() {
        return text;
    }

    /** Types 1, 6, 7: the location, or null (a Find Me type-6 attachment has none). */
    public Position getLocation() {
        return location;
    }

    /** Type 2: the value (the original message id of a copy), or -1. */
    public long getValue() {
        return value;
    }

    /** Type 4: a copy of the bytes, or null. */
    public byte[] getData() {
        return data == null ? null : data.clone();
    }
}
