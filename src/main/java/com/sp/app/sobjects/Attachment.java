/*
 * Holds one message attachment and converts it between three forms. The type byte decides whether
 * the attachment carries text, a location, raw bytes or a long value. parse reads a '$'-separated
 * string, serialize writes a header whose body slot is only an index, and toBytes writes the
 * binary body. Message calls serialize with each attachment's position in its list and toBytes for
 * the matching body frame, and swaps in parse results as full bodies arrive. The encoded and
 * pending flags are set only at creation and are never written out.
 */
package com.sp.app.sobjects;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import com.sp.app.AppSettings;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.utils.DelimiterTokenizer;
import lib.com.sp.common.utils.TextCodec;

public final class Attachment {
  /**
   * -1 means no id; serialize never writes it, so only parse and setAttachmentId fill it.
   */
  private long attachmentId = -1;
  private byte type;
  /**
   * -1 means no position; serialize writes it as NaN, and parse reads any token starting with NaN
   * back as -1.
   */
  private byte position = -1;
  /**
   * Written unencoded into the serialize header, so a '$' inside it would shift every later token.
   */
  private String description = "NaN";

  // Primitive Attachments
  private GeoLocation location = null;
  private byte[] data = null;
  private String body = "NaN";
  /**
   * The default -1 is also what Message.findLongAttachment returns when there is no type 2
   * attachment, so the two cases look the same.
   */
  private long value = -1;

  // Non-Serializable Attachment Information
  private boolean encoded = false;
  /**
   * parse sets this to true and Message's header parser sets it to false; Message.allEncoded reads
   * it.
   */
  private boolean pending = false;

  private Attachment(byte type, boolean encoded, boolean pending) {
    this.type = type;
    this.encoded = encoded;
    this.pending = pending;
  }

  public static Attachment create(byte type, boolean encoded, boolean pending) {
    return new Attachment(type, encoded, pending);
  }

  /**
   * Reads id$type$position$description$body, the form that leads with the id. The body is decoded
   * by type: 0 as text, 1, 6 and 7 as a location, 4 as bytes, and 2 as a decimal long. Any
   * exception is printed and swallowed: a failure before create returns null, and a later one
   * returns the attachment with the fields set so far. Example: "5$2$NaN$d$42" gives id 5, type 2,
   * position -1, description d and value 42.
   */
  public static Attachment parse(String src) {

    Attachment attachment = null;

    try {

      DelimiterTokenizer st = new DelimiterTokenizer(src, "$");

      long aid = Long.parseLong(st.nextToken());
      byte atype = Byte.parseByte(st.nextToken());

      String rawAPos = st.nextToken();

      if (rawAPos.startsWith("NaN")) {
        rawAPos = "-1";
      }

      byte apos = Byte.parseByte(rawAPos); // Position
      String adesc = st.nextToken(); // Description

      // pending is true here, which lets Message.allEncoded tell a fully parsed attachment from a
      // header placeholder.
      attachment = create(atype, false, true);
      attachment.setAttachmentId(aid);
      attachment.setPosition(apos);
      attachment.setDescription(adesc);

      String body = st.nextToken(); // Body: text, location, data or long value

      if (AppSettings.debugEnabled) {
        System.out.println("Attchments(id)->" + aid);
      }

      if (AppSettings.debugEnabled) {
        AppSettings.Logger.appendLog("Attchments(type)->" + atype);
      }

      if (AppSettings.debugEnabled) {
        AppSettings.Logger.appendLog("Attchments(body)->" + body);
      }

      // A body starting with NaN, or a type such as 8 or 9, leaves the defaults: null location and
      // data, body "NaN", value -1.
      if (!body.startsWith("NaN")) {
        switch (atype) {
          case 0:
            attachment.setBody(TextCodec.decode(body));
            break;
          case 1:
            attachment.setLocation(new GeoLocation(TextCodec.decode(body)));
            break;
          // Types 1, 6 and 7 all carry a location; 6 and 7 only differ in how Message classifies
          // the message.
          case 7:
            attachment.setLocation(new GeoLocation(TextCodec.decode(body)));
            break;
          case 4:
            attachment.setData(TextCodec.decodeBytes(body));
            break;
          case 2:
            attachment.setValue(Long.parseLong(body));
            break;
          case 6:
            attachment.setLocation(new GeoLocation(TextCodec.decode(body)));
            break;
          // Types 8 and 9 carry no body; they only mark the message category in Message.
          case 8:

            if (AppSettings.debugEnabled) {
              AppSettings.Logger.appendLog("Attchments()->" + atype);
            }

            break;
          case 9:

            if (AppSettings.debugEnabled) {
              AppSettings.Logger.appendLog("Attchments()->" + atype);
            }

            break;
        }
      }

    } catch (Exception e) {

      e.printStackTrace();

    }

    return attachment;
  }

  /**
   * The body slot holds seq, the index of this attachment, instead of the body itself. The real
   * bytes follow in Message.attachmentBody under the same index. The attachment id is not
   * written.
   */
  public final String serialize(int seq) {
    // Builds type$position$description$seq. For example, type 1 with no position, description NaN
    // and seq 2 gives "1$NaN$NaN$2". Types 8 and 9, and a type 4 without encoded data, leave the
    // slot after the last '$' empty.
    StringBuffer sb = new StringBuffer();

    // Header
    sb.append(String.valueOf(type)).append("$").append((position < 0) ? "NaN" : String.valueOf(position)).append("$").append(
        description).append("$");

    // Varieties of Body
    switch (type) {

      case 0:

        sb.append(seq);

        break;
      case 1:

        sb.append(seq);

        break;
      case 7:

        sb.append(seq);

        break;
      case 4:

        if (data != null && this.encoded) {
          sb.append(seq);
        }

        break;
      case 2:

        sb.append(seq);

        break;
      case 6:

        sb.append(seq);

        break;
    }

    if (AppSettings.debugEnabled) {
      AppSettings.Logger.appendLog("getAttchments.serialize()->" + sb.toString());
    }

    return sb.toString();

  }

  /**
   * Text and serialized locations go through writeUTF, which writes a two-byte length and then
   * modified UTF-8. The long becomes eight big-endian bytes, and type 4 data is written as is.
   * Other types, such as 8 and 9, give an empty array. Any exception, such as a null location or
   * data, or a string over writeUTF's 65535-byte limit, returns null, and Message.attachmentBody
   * then leaves this attachment out.
   */
  public final byte[] toBytes() {

    try {

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      switch (type) {

        case 0:

          dos.writeUTF(body);

          break;

        case 1:

          if (AppSettings.debugEnabled) {
            AppSettings.Logger.appendLog("LOCATION_ATTACHMENT->" + location.serialize());
          }

          dos.writeUTF(location.serialize());

          break;

        case 7:

          dos.writeUTF(location.serialize());

          break;

        case 6:

          dos.writeUTF(location.serialize());

          break;

        case 4:

          // Raw bytes with no length prefix; the length comes from the frame written by
          // Message.attachmentBody.
          dos.write(data);

          break;

        case 2:

          dos.writeLong(value);

          break;
      }

      return bos.toByteArray();

    } catch (Exception e) {

    }

    return null;

  }

  public final long getValue() {
    return value;
  }

  public final void setValue(long value) {
    this.value = value;
  }

  public final long getAttachmentId() {
    return attachmentId;
  }

  public final void setAttachmentId(long attachmentId) {
    this.attachmentId = attachmentId;
  }

  public final byte getType() {
    return type;
  }

  public final void setType(byte type) {
    this.type = type;
  }

  public final void setPosition(byte position) {
    this.position = position;
  }

  public final void setDescription(String description) {
    this.description = description;
  }

  public final GeoLocation getLocation() {
    return location;
  }

  public final void setLocation(GeoLocation location) {
    this.location = location;
  }

  public final byte[] getData() {
    return data;
  }

  public final void setData(byte[] data) {
    this.data = data;
  }

  public final String getBody() {
    return body;
  }

  public final void setBody(String body) {
    this.body = body;
  }

  public final boolean isPending() {
    return pending;
  }
}
