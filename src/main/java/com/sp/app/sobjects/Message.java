/*
 * Represents one message: header fields, a list of Attachment objects, and a category derived from
 * those attachments that picks the icon from kindIcons. The string constructor parses a header
 * whose attachments carry only an id and a type. replaceAttachment later swaps each placeholder
 * for a fully parsed Attachment, and allEncoded reports when every one is pending. For sending,
 * serializeHeader, serializeAttachments and attachmentBody produce the header, the per-attachment
 * headers and the framed bodies, linked by each attachment's list index. alarmLabel and alertLabel
 * should be set before parsing, since classify copies them into the text of alarm messages.
 */
package com.sp.app.sobjects;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.sp.app.AppSettings;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.utils.DelimiterTokenizer;
import lib.com.sp.common.utils.TextCodec;

public final class Message {
  public static String alarmLabel = "";
  public static String alertLabel = "";
  /**
   * Category values and kindIcons indexes, not attachment type codes; for example, attachment type
   * 7 maps to KIND_SOS (6).
   */
  public static int KIND_TEXT = 0;
  public static int KIND_LOCATION = 1;
  public static int KIND_CONTACT = 2;
  public static int KIND_ATTACHMENT = 3;
  public static int KIND_PHOTO = 4;
  public static int KIND_FIND_ME = 5;
  public static int KIND_SOS = 6;
  public static int KIND_ALARM_A = 7;
  public static int KIND_ALARM_B = 8;

  /**
   * Nine slots, one for each KIND value from 0 to 8; getIcon indexes it by category.
   */
  public static Image[] kindIcons = new Image[9];
  
  // Data Store Information
  private long messageId = -1;
  private long contactId;
  private long updatedTime = 0;

  // Body Information
  private byte kind = 0; 
  private long createdTime;
  private String text = "NaN"; 
  private String caption = "NaN";
  private String note = "NaN";
  /**
   * Order matters: an attachment's index here is the seq used by serializeAttachments and the
   * frame index written by attachmentBody.
   */
  private Vector attachments = new Vector(5);
  private boolean selected = false;
  /**
   * Starts at KIND_CONTACT (2); classify changes it as each attachment is read.
   */
  private int category = 2;

  public final Image getIcon() {
    return kindIcons[this.category];
  }

  public static Image iconAt(int index) {
    return kindIcons[index];
  }

  public final int getCategory() {
    return category;
  }

  /**
   * The new Vector holds the same Attachment objects as the source, so a change made through one
   * message shows in both. Adding to or replacing entries in one list does not reach the other.
   */
  public Message(Message clone) {
    this.messageId = clone.messageId;
    this.contactId = clone.contactId;
    this.kind = clone.kind;
    this.updatedTime = clone.updatedTime;
    this.createdTime = clone.createdTime;
    this.text = clone.text;
    this.caption = clone.caption;
    this.note = clone.note;

    this.category = clone.category;
    this.selected = clone.selected;

    for (int i = 0; i < clone.attachments.size(); i++) {
      this.attachments.addElement(clone.attachments.elementAt(i));
    }
  }

  /**
   * Same as the copy constructor, but the attachment list stays empty unless copyAttchments is
   * true.
   */
  public Message(Message clone, boolean copyAttchments) {
    this.messageId = clone.messageId;
    this.contactId = clone.contactId;
    this.kind = clone.kind;
    this.updatedTime = clone.updatedTime;
    this.createdTime = clone.createdTime;
    this.text = clone.text;
    this.caption = clone.caption;
    this.note = clone.note;
    this.category = clone.category;
    this.selected = clone.selected;

    if (copyAttchments) {
      for (int i = 0; i < clone.attachments.size(); i++) {
        this.attachments.addElement(clone.attachments.elementAt(i));
      }
    }
  }

  /*
   * Parse Header
   */
  public Message(String src, boolean selected) {
    this.selected = selected;

    // Parses messageId$contactId$kind$updated$created$text$caption followed by zero or more
    // aid$atype pairs. An updated time starting with NaN becomes 0, and a NaN token after the
    // caption means no attachments. Text is decoded before classify runs because classify tests
    // it. Note is not read. Any exception is printed, and the message keeps what was parsed so
    // far.
    try {

      DelimiterTokenizer st = new DelimiterTokenizer(src, "$");

      String token = "";

      this.messageId = Long.parseLong(st.nextToken());
      this.contactId = Long.parseLong(st.nextToken());
      this.kind = Byte.parseByte(st.nextToken());

      token = st.nextToken();
      
      if (token.startsWith("NaN")) {
        this.updatedTime = 0;
      } else {
        this.updatedTime = Long.parseLong(token);
      }
      
      this.createdTime = Long.parseLong(st.nextToken());
      this.text = TextCodec.decode(st.nextToken());
      this.caption = TextCodec.decode(st.nextToken());
      
      token = st.nextToken();

      if (!token.startsWith("NaN")) {
        long aid = Long.parseLong(token);
        byte atype = Byte.parseByte(st.nextToken());
        
        if (AppSettings.debugEnabled) {
          AppSettings.Logger.appendLog("createHeader(mid)->" + this.messageId);
        }

        if (AppSettings.debugEnabled) {
          AppSettings.Logger.appendLog("createHeader(aid)->" + aid);
        }

        if (AppSettings.debugEnabled) {
          AppSettings.Logger.appendLog("createHeader(atype)->" + atype);
        }

        // Placeholder with only an id and a type; pending is false, so allEncoded stays false
        // until replaceAttachment puts a parsed attachment here.
        Attachment att = Attachment.create(atype, false, false);
        att.setAttachmentId(aid);

        this.addAttachment(att);

        classify(att);

        while (st.hasMoreElements()) {
          long t_aid = Long.parseLong(st.nextToken());
          byte t_atype = Byte.parseByte(st.nextToken());
          
          if (AppSettings.debugEnabled) {
            AppSettings.Logger.appendLog("createHeader(aid)->" + t_aid);
          }
  
          if (AppSettings.debugEnabled) {
            AppSettings.Logger.appendLog("createHeader(atype)->" + t_atype);
          }

          Attachment t_att = Attachment.create(t_atype, false, false);
          t_att.setAttachmentId(t_aid);

          this.addAttachment(t_att);

          classify(t_att);
        }
      }

    } catch (Exception e) {

      e.printStackTrace();

    }

  }

  /**
   * Runs once per attachment in list order, so the result depends on all of them. Type 7 or text
   * starting with SOS, type 6 or Find Me, and types 8 and 9 set their category every time. Other
   * types change it only while it is below KIND_FIND_ME: type 4 gives KIND_ATTACHMENT, type 1
   * gives KIND_TEXT, and anything else gives KIND_CONTACT unless the category is already TEXT or
   * ATTACHMENT. Types 1 then 4 give 0 and then 3, while 4 then 1 stays at 3.
   */
  private void classify(Attachment attachment) {

    if (attachment.getType() == 7
        || this.getText().startsWith("SOS")) {
      this.category = (byte) KIND_SOS;
    } else if (attachment.getType() == 6
        || this.getText().startsWith("Find Me")) {
      this.category = (byte) KIND_FIND_ME;
    } else if (attachment.getType() == 8) {
      this.category = (byte) KIND_ALARM_A;
      // Replaces the parsed text; for example, caption "Wake" with alarmLabel "Alarm" gives "Wake
      // - Alarm".
      this.text = this.caption + " - " + alarmLabel;
    } else if (attachment.getType() == 9) {
      this.category = (byte) KIND_ALARM_B;
      this.text = this.caption + " - " + alertLabel;
    } else {

      if (this.category < KIND_FIND_ME) {

        if (attachment.getType() == 4) {
          this.category = (byte) KIND_ATTACHMENT;
        }

        if (this.category != KIND_ATTACHMENT) {
          if (attachment.getType() == 1) {
            this.category = (byte) KIND_TEXT;
          }

          if (this.category != KIND_TEXT) {
            this.category = (byte) KIND_CONTACT;
          }
        }
      }
    }
  }

  public final long getUpdatedTime() {
    return updatedTime;
  }

  public final void setUpdatedTime(long updatedTime) {
    this.updatedTime = updatedTime;
  }
  
  public final String getCaption() {
    return caption;
  }

  public Message() {
  }

  public Message(String text) {
    this.text = text;
  }

  public final void setText(String text) {
    this.text = text;
  }

  public final long getContactId() {
    return contactId;
  }

  /**
   * Returns the value of the first type 2 attachment, or -1 when there is none.
   */
  public final long findLongAttachment() {

    Attachment att;

    for (int i = 0; i < attachments.size(); i++) {

      att = (Attachment) attachments.elementAt(i);

      if (att.getType() == 2) {
        return att.getValue();
      }
    }

    return -1;
  }

  /**
   * Header placeholders have a null location and are skipped, so only attachments filled by
   * Attachment.parse can match.
   */
  public final GeoLocation findLocation() {

    Attachment att;

    for (int i = 0; i < attachments.size(); i++) {

      att = (Attachment) attachments.elementAt(i);

      if ((att.getType() == 1
          || att.getType() == 6
          || att.getType() == 7) && att.getLocation() != null) {
        return att.getLocation();
      }
    }

    return null;
  }

  /**
   * Returns the data of the first type 4 attachment even when that data is null, without looking
   * further.
   */
  public final byte[] findData() {

    Attachment att;

    for (int i = 0; i < attachments.size(); i++) {

      att = (Attachment) attachments.elementAt(i);

      if (att.getType() == 4) {

        return att.getData();

      }
    }

    return null;
  }

  /**
   * body uses Attachment.parse's id-first form. Every attachment with the parsed id is replaced by
   * the same new object, and nothing is added when no id matches.
   */
  public final void replaceAttachment(String body) {

    Attachment _a = Attachment.parse(body);
    Attachment att;

    for (int i = 0; i < attachments.size(); i++) {

      att = (Attachment) attachments.elementAt(i);

      if (att.getAttachmentId() == _a.getAttachmentId()) {
        attachments.setElementAt(_a, i);
      }
    }
  }

  /**
   * True when every attachment is pending, that is, came from Attachment.parse rather than the
   * header parser; an empty list gives true.
   */
  public final boolean allEncoded() {

    Attachment att;

    for (int i = 0; i < attachments.size(); i++) {

      att = (Attachment) attachments.elementAt(i);

      if (!att.isPending()) {
        return false;
      }
    }

    return true;
  }

  public final void addAttachment(Attachment att) {
    this.attachments.addElement(att);
  }

  /**
   * Joins the ids of all attachments except type 2 with '$'; whether a '$' follows an id is
   * decided by its index in the full list.
   */
  public final String joinIds() {
    StringBuffer sb = new StringBuffer();
    Attachment att;

    for (int i = 0; i < attachments.size(); i++) {
      att = (Attachment) attachments.elementAt(i);

      if (att.getType() == 2) {
        continue;
      }

      sb.append(att.getAttachmentId());

      if (i + 1 < attachments.size()) {
        sb.append("$");
      }
    }

    return sb.toString();
  }

  /**
   * Passes each list index as seq and joins the headers with ','; each header's body index then
   * matches the frame index that attachmentBody writes.
   */
  public final String serializeAttachments() {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < attachments.size(); i++) {
      sb.append(((Attachment) attachments.elementAt(i)).serialize(i));

      if (i + 1 < attachments.size()) {
        sb.append(",");
      }

    }

    return sb.toString();
  }

  /*
   * Get one byte array with all attachment bodies for sending
   */
  public final byte[] attachmentBody() {

    // Writes one frame per attachment whose toBytes is not null: one byte holding the low eight
    // bits of the list index, a four-byte big-endian length, then the bytes. A type 2 attachment
    // at index 1 gives 01, then 00 00 00 08, then its eight value bytes. Any exception returns
    // null.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try {

      Attachment att;

      for (int i = 0; i < attachments.size(); i++) {

        att = (Attachment) attachments.elementAt(i);

        if (att.toBytes() != null) {

          if (AppSettings.debugEnabled) {
            AppSettings.Logger.appendLog("getAttchmentsBodyForSending(i)->" + i);
          }

          if (AppSettings.debugEnabled) {
            AppSettings.Logger.appendLog("getAttchmentsBodyForSending(len)->" + att.toBytes().length);
          }

          dos.writeByte(i);
          dos.writeInt(att.toBytes().length);
          dos.write(att.toBytes());
        }
      }

      return bos.toByteArray();
    } catch (Exception e) {

    }

    return null;
  }

  /*
   * Serialize kind, text and created time
   */
  public final String serializeHeader() {

    // Gives kind$encoded text$createdTime; ids, caption and note are not included.
    StringBuffer sb = new StringBuffer();

    sb.append(String.valueOf(this.kind));
    sb.append("$");
    sb.append(TextCodec.encode(this.text));
    sb.append("$");
    sb.append(this.createdTime);

    return sb.toString();
  }

  public final void setNote(String note) {
    this.note = note;
  }

  public final void setKind(byte kind) {
    this.kind = kind;
  }

  public final void setCreatedTime(long value) {
    this.createdTime = value;
  }

  public final String getNote() {
    return note;
  }

  public final Vector getAttachments() {
    return attachments;
  }

  public final long getCreatedTime() {
    return createdTime;
  }

  public final String getText() {
    return text;
  }

  public final boolean isSelected() {
    return selected;
  }

  public final void setCategory(int category) {
    this.category = category;
  }

  public final void setSelected(boolean selected) {
    this.selected = selected;
  }

  public final long getMessageId() {
    return messageId;
  }

  public final void setMessageId(long id) {
    this.messageId = id;
  }

}
