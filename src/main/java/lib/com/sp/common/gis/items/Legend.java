/*
 * Widget that paints a rounded box listing text lines, with an optional arrow icon in its corner.
 * addEntry and setFont keep width at the widest string plus 4 and height at the line count times
 * (font height + 2), and paint sizes the box and stacks the lines from these. Colours come from
 * the skin when the object is built; only the text colour has a setter.
 */
package lib.com.sp.common.gis.items;

import com.sp.app.AppSettings;
import com.sp.app.sobjects.Icons;
import lib.com.sp.common.gui.components.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Legend extends Widget {

	private Vector entries = null;
	private Font font = skin.getLabelFont();

	private int textColor = skin.getTextColor();
	private int backgroundColor = skin.getBackgroundColor();
	private int borderColor = skin.getOutlineColor();

	protected boolean showIcon = false;
	protected boolean expanded = true;

	public final void setShowIcon(boolean aShowIcon) {
		showIcon = aShowIcon;
	}

	public final void setExpanded(boolean aExpanded) {
		expanded = aExpanded;
	}

	public final void setColor(int aColor) {
		textColor = aColor;
	}

	public Legend() {
		entries = new Vector(3);
		height = 0;
		width = 0;
	}

	public Legend(String entry) {
		entries = new Vector(3);
		height = 0;
		width = 0;
		addEntry(entry);
	}

	public final void setFont(Font aFont) {
		// Widths and line heights depend on the font, so the size is rebuilt from every entry: two
		// entries with a 12-pixel font give height 28.
		height = 0;
		width = 0;
		font = aFont;

		for (int i = 0; i < entries.size(); i++) {
			String string = (String) entries.elementAt(i);
			int strWidth = font.stringWidth(string) + 4;
			if (width < strWidth)
				width = strWidth;
		}
		height = entries.size() * (font.getHeight() + 2);

	}


	/**
	 * Adiciona uma entrada na legenda.
	 *
	 * @param entry
	 */
	public final void addEntry(String entry) {
		entries.addElement(entry);
		// Grows the size incrementally for the font in use at the time; a later setFont recomputes
		// it.
		height += font.getHeight() + 2;

		int strWidth = font.stringWidth(entry) + 4;
		if (width < strWidth)
			width = strWidth;
	}

	public final void paint(Graphics g) {

		try {
			if (enabled) {
				g.setColor(backgroundColor);
				// The box is 3 px wider and 2 px taller than the measured text block.
				g.fillRoundRect(x, y, width + 3, height + 2, 15, 15);
				g.setFont(font);

				//Armando rectangles.
				g.setColor(borderColor);
				g.drawRoundRect(x, y, width + 3, height + 2, 15, 15);
				if (showIcon) {
					if (expanded) {
						// Icon 1 marks the expanded state and icon 0 the collapsed one.
						g.drawImage(Icons.arrowIcons[1], x, y, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(Icons.arrowIcons[0], x, y, Graphics.TOP | Graphics.LEFT);
					}
				}


				g.setColor(textColor);
				int currentY = 0;
				for (int i = 0; i < entries.size(); i++) {
					String string = (String) entries.elementAt(i);
					g.drawString(string, x + 2, 2 + y + currentY, Graphics.TOP | Graphics.LEFT);
					// Line i is drawn at y + 2 + i * (font height + 2), matching the height kept
					// by addEntry.
					currentY += font.getHeight() + 2;
				}

			}
		} catch (Exception e) {
			if (AppSettings.debugEnabled) {
				AppSettings.Logger.appendLog("Legend.drawIt()->" + e);
			}
		}
	}
}
