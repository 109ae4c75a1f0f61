/*
 * Vertical scroll bar made of a half-width track gradient and a thumb gradient. The bar's height
 * is the content height and its y comes from the constructor. setTotal fixes the thumb length, and
 * setPosition then converts an item position into a thumb offset using both values, so setTotal
 * must run first. paint places the bar at the right or left screen edge according to side, while
 * drawAt ends it at a caller-given x.
 */
package lib.com.sp.common.gui.components.frame;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;

public final class ScrollBar extends Widget
{
  private int side=0; //right side
  private int thumbLength=0;
  private int thumbOffset=0;
  private int total=0;

  public ScrollBar(int y) {
    x=0;
    this.y=y;
    width=skin.getScrollbarWidth();
    height=ScreenCanvas.getContentHeight();
  }
  
  public final void setTotal(int total) {
    this.total=total;
    if(this.total >  0) {
      // Example: height 200 and total 10 give 20, which is raised to the 50-pixel minimum. A total
      // of 0 gives no thumb.
      thumbLength=height / this.total;
      if(thumbLength < 50)
        thumbLength=50;
    } else
      thumbLength=0;
  }

  public final void setPosition(int position) {
    // Example: height 200, thumb 50, total 10 and position 9 give an offset of 9*150/10 = 135.
    if(total > 0)
      thumbOffset=position * (height - thumbLength) / total;
  }

  public final void setSide(int side) {
    this.side=side;
  }
 
  public final void drawAt(Graphics g, int rightX) {
    if(!isEnabled())return;
		g.setColor(skin.getScrollColor());
    Theme.drawGradient(g,rightX - width + 2,y,width / 2,height,false,skin.getShadowColor(), skin.getGridColor(),0.6);
  	// The thumb is drawn only when it is shorter than the track, that is, when the items do not
  	// all fit.
  	if(thumbLength < height) {
      Theme.drawGradient(g,rightX - width,y + thumbOffset,width,thumbLength,false, skin.getShadowColor(), skin.getScrollColor(),0.6);
		}
  }

  public final void paint(Graphics g) {
    if(!isEnabled())return;
		g.setColor(skin.getScrollColor());
		if(side==0) {
      Theme.drawGradient(g,ScreenCanvas.screenWidth - width + 2,y,width / 2,height,false,skin.getShadowColor(), skin.getGridColor(),0.6);
    	if(thumbLength < height) {
        Theme.drawGradient(g,ScreenCanvas.screenWidth - width,y + thumbOffset, width, thumbLength, false, skin.getShadowColor(), skin.getScrollColor(),0.6);
    	}
		} else {
      Theme.drawGradient(g,2,y,width / 2,height,false,skin.getShadowColor(), skin.getGridColor(),0.6);
			if(thumbLength < height) {
        Theme.drawGradient(g, 0, y + thumbOffset, width, thumbLength, false, skin.getShadowColor(), skin.getScrollColor(),0.6);
			}
    }
  }
}
