/*
 * Title and menu chrome for a screen. paint clears the whole screen to the background color, so it
 * must come before drawChrome and drawText, which draw on top of it. drawChrome paints the accent
 * gradient at the top over the title height and at the bottom over the menu height, and adds arrow
 * glyphs for any buttons that are set. drawText picks between two layouts. The compact layout uses
 * the small font and the shared icon, and applies only when neither button is set and an icon
 * exists. The bold layout uses the bold font and adds the optional left and right labels. The icon
 * is static, so setIcon affects every TitleBar.
 */
package lib.com.sp.common.gui.components.frame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;

public final class TitleBar extends Widget
{  
  private static Image icon=null;
  private String title=null;
  private boolean hasRightButton =false;
  private boolean hasLeftButton =false;  
  private String rightLabel =null;
  private String leftLabel =null;
  
  public final void setRightLabel(String rightLabel) { 
    this.rightLabel = rightLabel;
  }
  
  public final void setLeftLabel(String leftLabel) {
    this.leftLabel = leftLabel;
  }
  
  public final void setRightButton(boolean rightButton) {
  	this.hasRightButton = rightButton;
  }

  public final void setLeftButton(boolean leftButton) {
  	this.hasLeftButton = leftButton;
  }
  
  public final boolean isRightButton() {
    return hasRightButton ;
  }
  
  public final boolean isLeftButton() {
    return hasLeftButton ;  
  }
  
  public TitleBar(String title) {
    this.title=title;
    x=0;
    y=0;
  }  
  
  public final void setTitle(String title) {
    this.title=title;
  }
  
  public static void setIcon(Image icon) {
    TitleBar.icon=icon;
  }

  public final void paint(Graphics g) {
    g.setColor(skin.getBackgroundColor());
    // Filling a full screen from (x, y) makes this a background clear rather than a bar.
    g.fillRect(x,y,ScreenCanvas.screenWidth,ScreenCanvas.screenHeight);
  }

  public final  void drawChrome(Graphics g) {
    
    //top of page
    g.setColor(skin.getSecondaryColor());
    g.setColor(skin.getAccentColor());
    Theme.drawGradient(g, 0, 0 , ScreenCanvas.screenWidth,skin.getTitleHeight(), true, skin.getAccentColor(),  skin.getSecondaryColor(), 0.6);
    //bottom of page
    Theme.drawGradient(g, 0, ScreenCanvas.screenHeight - skin.getMenuHeight(), ScreenCanvas.screenWidth,skin.getMenuHeight(), true, skin.getAccentColor(),  skin.getSecondaryColor(), 0.6);
    int titleHeight= skin.getTitleHeight();
    //right symbol
    if (hasRightButton) {
     // The glyph box starts 30 pixels in from the right edge and 3 pixels down, and is 20 wide and
     // titleHeight-5 tall, mirroring the left box at x 30.
     drawRightArrow(g, ScreenCanvas.screenWidth - 30, 3, 20, titleHeight - 5);
    }
    //left symbol
		if (hasLeftButton) {
  		drawLeftArrow(g, 30, 3, 20, titleHeight- 5);
    }
  }

  public final void drawText(Graphics g) {
    // The compact layout requires no buttons and a non-null icon. Any button set, or a missing
    // icon, selects the bold layout with labels.
    if(! hasRightButton && ! hasLeftButton && icon != null) {
      g.setFont(skin.getSmallFont());
      g.setColor(skin.getTitleTextColor());
      g.drawString(strings.identity(title),ScreenCanvas.screenWidth/2,y-2,Graphics.TOP | Graphics.HCENTER);
      // Style 0 puts the icon at the left. Any other style puts it against the right edge with a
      // 4-pixel margin.
      if (style == 0) {
        g.drawImage(icon, 6,3, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(icon, ScreenCanvas.screenWidth - icon.getWidth() - 4, 1, Graphics.TOP | Graphics.LEFT);
      }
    } else { 
      g.setFont(skin.getBoldFont());
      g.setColor(skin.getTitleTextColor());
      g.drawString(strings.identity(title),ScreenCanvas.screenWidth/2,y,Graphics.TOP | Graphics.HCENTER);

      // Each label is inset 35 pixels from its edge and drawn 5 pixels below y, and a null label
      // is skipped.
      if(leftLabel!=null)
        g.drawString(strings.identity(leftLabel),35, y+5, Graphics.TOP | Graphics.LEFT);
      if(rightLabel!=null)
        g.drawString(strings.identity(rightLabel),ScreenCanvas.screenWidth-35, y+5, Graphics.TOP | Graphics.RIGHT);
    }
  }
}
