/*
 * Holds a string value with a timestamp, flags and an extra field, and serialize joins them as
 * value$timestamp$flags$extra, giving "abc$5$0$0" for a new token with value abc and timestamp 5.
 */
package com.sp.app.sobjects;

public final class Token {

  private String value;
  private int flags = 0;
  private long timestamp = 0;
  private String extra = "0";
  
  public Token(String value, long timestamp) {
    this.value = value;
    this.timestamp = timestamp;
  }
  
  public final String serialize() {
    return value + "$" + timestamp + "$" + flags + "$" + extra;
  }
  
  public final void setFlags(int flags) {
    this.flags = flags;
  }
  
  public final String getValue() {
    return value;
  }
}
