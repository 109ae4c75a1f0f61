/*
 * Holds a key's id, type, subtype, separator and level; new keys take their type from the shared
 * defaultType, and toKeyString joins type, subtype and separator with '$'.
 */
package com.sp.app.sobjects;

public final class Key implements Icons {
 
  /**
   * Mutable and read only when a Key is created, so a change affects keys made afterwards, not
   * existing ones.
   */
  public static byte defaultType = 2;

  protected long id = 0;
  private byte type = defaultType;
  private byte subtype = -1;
  protected String separator = ".";
  protected byte level = 1;
  
  public Key() {
  }

  public Key(Key clone) {
    super();
    this.id = clone.id;
    this.type = clone.type;
    this.subtype = clone.subtype;
    this.separator = clone.separator;
    this.level = clone.level;
  }

  public final byte getType() {
    return type;
  }

  public final void setType(byte type) {
    this.type = type;
  }

  public final byte getSubtype() {
    return subtype;
  }

  public final void setSubtype(byte subtype) {
    this.subtype = subtype;
  }

  public final byte getLevel() {
    return level;
  }

  public final void setLevel(byte level) {
    this.level = level;
  }
  
  /**
   * Leaves out id and level; a default key gives "2$-1$." while defaultType is still 2.
   */
  public final String toKeyString() {
    return type + "$" + subtype + "$" + separator;
  }
}
