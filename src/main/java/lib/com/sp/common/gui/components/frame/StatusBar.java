/*
 * Paints the top status strip. When showClock is set, it draws a gradient bar with the current
 * time right-aligned. It then places images from the Icons arrays at x = 20 + iconWidth*slot:
 * menuIcons[0] in slot 0, an alertIcons entry in slot 1, and menuIcons[4] in slot 4. leftState,
 * signalIcon and rightState choose which icons appear and which are struck out by a red slash.
 * isLeftOk and isLeftOn read the same leftState byte. Paint errors are logged only when debugging
 * is enabled.
 */
package lib.com.sp.common.gui.components.frame;

import javax.microedition.lcdui.Graphics;

import com.sp.app.AppSettings;
import com.sp.app.sobjects.Icons;

import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.utils.GeneralUtils;

public final class StatusBar extends Widget implements Icons
{
	private boolean showClock=true;

  byte signalIcon=0;
	/**
	 * -1 means unset; a right state of -1 hides its icon, while a left state below 1 strikes the
	 * left icon out with a red slash.
	 */
	byte leftState=-1;
	byte rightState=-1;
	
	public final byte getSignalIcon() {
  	return signalIcon;
  }

  public final byte getLeftState() {
  	return leftState;
  }

  public final byte getRightState() {
  	return rightState;
  }

  public final void setLeftState(byte leftState) {
  	this.leftState = leftState;
  }

  public final void setSignalIcon(byte signalIcon) {
  	this.signalIcon = signalIcon;
  }

  public final boolean isLeftOk() {
    // Only 0 and 1 count as OK; -1 (unset) and any other value do not.
    if (leftState == 0 || leftState == 1) {
      return true;
    }
    return false;
  }

  public final boolean isLeftOn() {
    if (leftState == 1) {
      return true;
    }
    return false;
  }

  public final void setRightState(byte rightState) {
  	this.rightState = rightState;
  }

  public final void paint(Graphics g) {
    try {
      if(!enabled)return;
			if(showClock) {
	      g.setColor(skin.getAccentColor());
	      Theme.drawGradient(g, 0, 0, ScreenCanvas.screenWidth,skin.getTitleHeight(), true, skin.getAccentColor(), skin.getSecondaryColor(), 0.6);
		    g.setFont(skin.getSmallFont());
	      g.setColor(skin.getTitleTextColor());
	      g.drawString(GeneralUtils.formatCurrentTime(false), ScreenCanvas.screenWidth-5, 0, Graphics.TOP | Graphics.RIGHT);
			}
			// Slot spacing and the slash's starting row come from the first menu icon, each
			// reduced by 2 pixels.
			int iconWidth=menuIcons[0].getWidth()-2;
			int lineSize=menuIcons[0].getHeight()-2;
			int yPos=1;
			// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
			g.drawImage(menuIcons[0], 20 + iconWidth * 0, yPos, 20);
      // Both 0 and -1 get the slash, so only states of 1 or higher show the left icon plain.
      if(leftState < 1 ) {
        g.setColor(0xff0000);
        drawSlash(g, 20 + iconWidth * 0, yPos + lineSize, 20 + iconWidth * 0 + iconWidth - 2, 1);
			}
			// signalIcon indexes alertIcons directly, and a negative value hides the slot. An
			// index past the array's end throws, which the catch below absorbs.
			if(signalIcon > -1) {
      	g.drawImage(alertIcons[signalIcon], 20 + iconWidth * 1, 1, 20);      	
      }
			if(rightState > -1) {
      	g.drawImage(menuIcons[4], 20 + iconWidth * 4, 1, 20);
				// The slash appears only for 0, and positive states show the right icon plain.
				if(rightState==0) {
					g.setColor(0xff0000);
	        drawSlash(g, 20 + iconWidth * 4, yPos + lineSize, 20 + iconWidth * 4 + iconWidth - 2, 1);
				}
			}
    } catch(Exception e) {
      if(AppSettings.debugEnabled)
        AppSettings.Logger.appendLog("StatusBar.drawIt() Exception->" + e);
    }
  }
  /**
   * Three offset lines give a thicker slash from (x1,y1) up to (x2,y2), the icon's top row.
   */
  private static void drawSlash(Graphics g, int x1, int y1, int x2, int y2) {
    g.drawLine(x1,y1+1,x2+1,y2);
    g.drawLine(x1,y1,x2,y2);
    g.drawLine(x1-1,y1,x2,y2-1);
  }
}
