/*
 * Shared image arrays: interface fields are static, so every implementing class sees the same
 * slots, which start null.
 */
package com.sp.app.sobjects;

import javax.microedition.lcdui.Image;

public interface Icons {
  
  public Image[] smallIcons = new Image[4];

  public Image[] mediumIcons = new Image[4];

  public Image[] menuIcons = new Image[7];

  public Image[] alertIcons = new Image[3];

  public Image[] arrowIcons = new Image[2];
}
