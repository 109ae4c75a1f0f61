/*
 * Holds an id, decoded text, a priority and a count, and is built empty, copied field by field, or
 * parsed from a '$'-separated string.
 */
package com.sp.app.sobjects;

import lib.com.sp.common.utils.DelimiterTokenizer;
import lib.com.sp.common.utils.TextCodec;

public final class Item implements Icons {
  protected long id = -1;
  protected String text = "";
  protected int count = 0;
  protected int priority = 0;

  public Item() {

  }

  public Item(Item item) {
    this.id = item.id;
    this.text = item.text;
    this.priority = item.priority;
    this.count = item.count;
  }

  /**
   * Reads id$encoded text$priority$count, and a priority or count starting with NaN becomes 0. For
   * example, "7$x$NaN$3" gives priority 0 and count 3. On any exception the stack trace is
   * printed, and fields not yet assigned keep their defaults: id -1, empty text, 0 and 0.
   */
  public Item(String src) {

    try {

      DelimiterTokenizer st = new DelimiterTokenizer(src, "$");

      this.id = Long.parseLong(st.nextToken());
      this.text = TextCodec.decode(st.nextToken());

      String rawpriority = st.nextToken();
      String rawcount = st.nextToken();

      if (rawpriority.startsWith("NaN")) {
        rawpriority = "0";
      }

      if (rawcount.startsWith("NaN")) {
        rawcount = "0";
      }

      this.priority = Integer.parseInt(rawpriority);
      this.count = Integer.parseInt(rawcount);

    } catch (Exception e) {

      e.printStackTrace();
    }
  }

  public final long getId() {
    return id;
  }

  public final void setId(long id) {
    this.id = id;
  }

  public final String getText() {
    return text;
  }

  public final void setText(String text) {
    this.text = text;
  }

  public final int getPriority() {
    return priority;
  }

  public final void setPriority(int priority) {
    this.priority = priority;
  }

  public final int getCount() {
    return count;
  }

  public final void setCount(int count) {
    this.count = count;
  }

}
