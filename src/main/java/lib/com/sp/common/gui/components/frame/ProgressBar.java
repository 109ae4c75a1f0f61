package lib.com.sp.common.gui.components.frame;

import javax.microedition.lcdui.Graphics;

import com.sp.app.AppSettings;

import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.utils.MathFunctions;

/**
 * Bottom-of-screen busy indicator; mode 0 bounces a block, 1 slides one across and wraps, 2 draws
 * a spinner, 3 grows a fill from the left.
 */
public final class ProgressBar extends Widget
{
  private byte mode =2;
  
  private volatile boolean forward =true;
  private int offset =0;
  private int margin =10;
  private int step =10;
  private String text =" ";
  
  /**
   * Sets the mode
   */
  public final void setMode(byte mode) {
    this.mode = mode;
    if(this.mode == 0)
    	margin=10;
    else
    	margin=0;
  }

  private int phase;

  /**
   * Paints the progressbar on canvas
   * @param g the graphics object
   */
  public final void paint(Graphics g) {
    try {
      if(! enabled) return;
      // Block width is one step-th of the usable width, e.g. (240-10)/10 = 23.
      int blockWidth=((ScreenCanvas.screenWidth - margin) / step);
      if(mode == 1) {
        // Once off the right edge the block restarts just left of the screen so it slides back in.
        if(offset > ScreenCanvas.screenWidth - 2) offset=-(blockWidth - 2);

        //clean canvas
        g.setColor(0xFFFFFF);
        g.fillRect(0, ScreenCanvas.screenHeight - 20,ScreenCanvas.screenWidth,19);
        g.setColor(0xE6E6E6);
        Theme.drawGradient(g, offset, ScreenCanvas.screenHeight - 18, blockWidth, 16, true, skin.getAccentColor(), skin.getSecondaryColor(), 0.6);
        g.setColor(0xE6E6E6);
        g.drawRect(0, ScreenCanvas.screenHeight - 20, ScreenCanvas.screenWidth - 1, 19);
        offset+=step;
      } else if(mode == 3) {
         //clean canvas
        g.setColor(0xFFFFFF);
        g.fillRect(0, ScreenCanvas.screenHeight-20,ScreenCanvas.screenWidth,19); 
        g.setColor(0xE6E6E6);
        Theme.drawGradient(g, 0, ScreenCanvas.screenHeight - 18, offset, 16, true, skin.getAccentColor(), skin.getSecondaryColor(),0.6);
        g.setColor(0xE6E6E6);
        g.drawRect(0, ScreenCanvas.screenHeight - 20, ScreenCanvas.screenWidth - 1, 19); 
        // Mode 3 offset is never reset here; the fill keeps growing on every paint.
        offset+=step;        
      } else if(mode == 0) {
        // The direction reverses near the right end and again below the margin, so offset swings
        // between those limits.
        if(forward && offset > ScreenCanvas.screenWidth - blockWidth - 28) {
          forward=false;
        }

        if(! forward && offset < margin) {
          forward=true;
        }
        //clean canvas
        g.setColor(0xFFFFFF);
        g.fillRect(margin, ScreenCanvas.screenHeight - 15, ScreenCanvas.screenWidth - margin * 2, 10);
        g.setColor(0xC0C0C0);
        Theme.drawGradient(g, margin, ScreenCanvas.screenHeight -12,ScreenCanvas.screenWidth - margin * 2, 4, true, skin.getSecondaryColor(),0x808080,0.6);
        g.setColor(0xE6E6E6);
        Theme.drawGradient(g, margin + offset, ScreenCanvas.screenHeight - 15, blockWidth, 10, true, skin.getAccentColor(), skin.getSecondaryColor(), 0.6);
        if(forward) {
          offset+=step;
        } else {
          offset-=step;
        }
        g.setFont(skin.getSmallFont());
        g.setColor(skin.getTitleTextColor());
        g.drawString(strings.identity(text), ScreenCanvas.screenWidth / 2, ScreenCanvas.screenHeight - 15, Graphics.BASELINE | Graphics.HCENTER);
      } else if(mode == 2) {
        drawSpinner(g, (ScreenCanvas.screenWidth/2)-50, ((ScreenCanvas.screenHeight/2)-50), 100, 100);
        // phase cycles 0 to 11 to rotate the fade across the 12 markers.
        phase = (phase+1)%12;
      }
    } catch(Exception e) {
      if(AppSettings.debugEnabled)
        AppSettings.Logger.appendLog("ProgressBar.drawIt() Exception->" + e);
    }
  }
  
  /**
   * Draws 12 round markers on a circle, each faded from the fore color toward the back color by
   * its distance from phase.
   */
  private void drawSpinner(Graphics g, int x, int y, int w, int h) { 
	  int minSide = Math.min(w, h); //Shortest side 
	  int markerLength = minSide / 6;   //Size of each rectangle of spinner 
	  int halfWidth = markerLength/2;   //Half the width, for drawing centred on the end point 
	  int spinnerRadius = minSide / 3;   //Radius of circle that marker locations lie on 
	  int spinnerExtent = minSide / 2 - halfWidth;   //Distance from centre to edge 
	  x += spinnerExtent; 
	  y += spinnerExtent; 
	  int	alignment = getHorizontalAlignment(); // Lay out along horizontal extent
	  if (alignment == Graphics.HCENTER) {     // Extra center of rect
		  x += (w - minSide) / 2; 
	  } else if (alignment == Graphics.RIGHT) {     // Extra right of rect
		  x += w - minSide; 
	  }

	  // For fading the spinners we use just the RGB values of the foreground & background
	  int fore = skin.getSecondaryColor(); 
	  int back = skin.getBackgroundColor(); 
	  int foreR = (fore & 0xff0000) >> 16; 
	  int foreG = (fore & 0xff00) >> 8; 
	  int foreB = (fore & 0xff); 
	  int backR = (back & 0xff0000) >> 16; 
	  int backG = (back & 0xff00) >> 8; 
	  int backB = (back & 0xff); 
	  // Per-channel step for 12 shades; integer division can leave the last shade short of the
	  // back color.
	  int stepR = (backR - foreR) / 12; 
	  int stepG = (backG - foreG) / 12; 
	  int stepB = (backB - foreB) / 12; 
	  
	  for(int ii=1; ii<=12; ii++){ 
		  // ii=3 gives 0 degrees and each step moves 30 degrees clockwise, like clock ticks.
		  int tick = (-30) * (ii-3);//clock tick 
		  tick = (360 + tick) % 360;//angle in range 0-359° 
		  int xx, yy; 
		
		  xx = (int)MathFunctions.round(Math.cos(Math.toRadians(tick)) * spinnerRadius); //X co-ordinate 
		  // Negated because screen y grows downward.
		  yy = (-1) * (int)MathFunctions.round(Math.sin(Math.toRadians(tick)) * spinnerRadius); // Y co-ordinate. Note screen co-ord is backwards 
		  int shade = (ii - phase + 12) % 12; 
		  g.setColor(foreR + shade * stepR, foreG + shade * stepG, foreB + shade * stepB); //Set colour proportional to where we are in the drawing sequence 
		  g.fillRoundRect(x + xx, y + yy, markerLength, markerLength, markerLength, markerLength); 
	  } 
  } 
}
