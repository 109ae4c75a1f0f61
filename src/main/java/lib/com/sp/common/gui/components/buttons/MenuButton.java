/*
 * Draws a labelled button that can own a SubPanel submenu and can optionally show a CheckItem in
 * place of its own face. Three paint routines serve different places: paint for a standalone
 * button, paintHighlight for the bottom bar with a focus flag, and paintEdge for rows of a pop-up
 * list. The highlighted flag selects a pressed look: one fill offset by (2,3) with the label 3
 * pixels lower. The unpressed look draws a shadow at that offset and the face at the origin. An
 * expanded submenu is painted after its button. Label text always passes through strings.identity
 * before drawing.
 */
package lib.com.sp.common.gui.components.buttons;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.items.CheckItem;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.gui.forms.FormHost;

public final class MenuButton extends Widget {
    /**
     * Set true on press and false on release by the owning panel, and it picks the pressed
     * drawing.
     */
    private boolean highlighted = false;
    private String label = null;
    private boolean expanded = false;
    /**
     * Created for every button, and the submenu arrow appears only when it has items.
     */
    protected SubPanel submenu = null;
    /**
     * Stays null until attachToForm. Once set, every paint path draws the CheckItem instead of the
     * label.
     */
    private CheckItem checkItem = null;

    public MenuButton(String label) {
        this.label = label;
        // Both sides start at the skin line height. Owners then resize through setWidth and
        // setHeight.
        this.width = skin.getLineHeight();
        this.height = skin.getLineHeight();
        this.submenu = new SubPanel();
    }

    public final void attachToForm(FormHost form, boolean checked) {
        this.checkItem = new CheckItem(form);
        // The current label is copied in, and a later setLabel does not pass the new text to the
        // CheckItem.
        this.checkItem.setText(this.label);
        this.checkItem.setChecked(checked);
    }

    public final void setChecked(boolean checked) {
        if (this.checkItem != null) {
            this.checkItem.setChecked(checked);
        }
    }

    public final boolean isChecked() {
        if (this.checkItem != null) {
            return this.checkItem.isChecked();
        }
        return false;
    }

    public final void collapse() {
        this.expanded = false;
        if (this.submenu != null) {
            // Closing also calls reset on the submenu.
            this.submenu.reset();
        }
    }

    public final void setMenuHandler(SelectionListener handler) {
        if (this.submenu != null) {
            this.submenu.setListener(handler);
        }
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public final void addItem(MenuButton item) {
        this.submenu.addItem(item);
    }

    public final SubPanel getSubmenu() {
        return this.submenu;
    }

    private static void drawSubmenuArrow(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0);
        // For direction 0, the arrow points right, 12 pixels tall, with its base 1 pixel and apex
        // 7 pixels past x+width. For any other direction it sits at fixed x 6 to 12 and points
        // left.
        if (strings.getDirection() == 0) {
            graphics.fillTriangle((x + width) + 7, y + (height / 2), x + width + 1, (y + (height / 2)) + 6, x + width + 1, (y + (height / 2)) - 6);
        } else {
            graphics.fillTriangle(6, y + (height / 2), 12, (y + (height / 2)) + 6, 12, (y + (height / 2)) - 6);
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(skin.getBoldFont());
        // The CheckItem covers the pressed-style fill, and the method returns before any label is
        // drawn.
        if (this.checkItem != null) {
            graphics.setColor(skin.getFillColor());
            graphics.fillRect(this.x + 2, this.y + 3, this.width - 2, this.height - 2);
            this.checkItem.setLocation(new Point(this.x + 2, this.y + 3));
            this.checkItem.paint(graphics);
            return;
        } else if (this.highlighted) {
            graphics.setColor(skin.getFillColor());
            graphics.fillRect(this.x + 2, this.y + 3, this.width - 2, this.height - 2);
        } else {
            graphics.setColor(skin.getShadowColor());
            graphics.fillRect(this.x + 2, this.y + 3, this.width - 2, this.height - 2);
            graphics.setColor(skin.getFillColor());
            graphics.fillRect(this.x, this.y, this.width - 2, this.height - 2);
        }
        graphics.setColor(skin.getTitleTextColor());
        if (this.highlighted) {
            // The label is centred on (width-2)/2. y+2 when pressed and y-1 otherwise makes the
            // text follow the face's 3-pixel shift.
            graphics.drawString(strings.identity(this.label), this.x + ((this.width - 2) / 2), this.y + 2, 17);
        } else {
            graphics.drawString(strings.identity(this.label), this.x + ((this.width - 2) / 2), this.y - 1, 17);
        }
    }

    public final void paintHighlight(Graphics graphics, boolean hasFocus) {
        graphics.setFont(skin.getBoldFont());
        if (this.checkItem != null) {
            // The checkbox gets a fill only while focused.
            if (hasFocus) {
                graphics.setColor(skin.getFillColor());
                graphics.fillRect(this.x + 2, this.y + 3, this.width - 2, this.height - 2);
            }
            this.checkItem.setLocation(new Point(this.x + 2, this.y + 3));
            this.checkItem.paint(graphics);
        } else {
            if (hasFocus) {
                if (this.highlighted) {
                    graphics.setColor(skin.getFillColor());
                    graphics.fillRect(this.x + 2, this.y + 3, this.width - 2, this.height - 2);
                } else {
                    graphics.setColor(skin.getShadowColor());
                    graphics.fillRect(this.x + 2, this.y + 3, this.width - 2, this.height - 2);
                    graphics.setColor(skin.getFillColor());
                    graphics.fillRect(this.x, this.y, this.width - 2, this.height - 2);
                }
                graphics.setColor(skin.getTitleTextColor());
                if (this.highlighted) {
                    graphics.drawString(strings.identity(this.label), this.x + ((this.width - 2) / 2), this.y + 2, 17);
                } else {
                    graphics.drawString(strings.identity(this.label), this.x + ((this.width - 2) / 2), this.y - 1, 17);
                }
            } else {
                graphics.setFont(skin.getBoldFont());
                graphics.setColor(skin.getTitleTextColor());
                graphics.drawString(strings.identity(this.label), this.x + ((this.width - 2) / 2), this.y - 1, 17);
            }
            if (this.submenu != null && this.submenu.getCount() > 0) {
                // The width passed is screenWidth-20, so the arrow sits near the right screen edge
                // whatever this button's width. With screenWidth 240, the base is at x+221 and the
                // apex at x+227.
                drawSubmenuArrow(graphics, this.x, this.y, ScreenCanvas.screenWidth - 20, this.height);
            }
            if (this.expanded && this.submenu != null) {
                this.submenu.paint(graphics);
            }
        }
    }

    /**
     * The expanded parameter shadows the field. Here it only chooses the fill width: false spans
     * screenWidth-22 and true uses this button's width. The submenu check further down reads the
     * field.
     */
    public final void paintEdge(Graphics graphics, boolean active, boolean expanded) {
        graphics.setFont(skin.getBoldFont());
        if (this.checkItem != null) {
            if (active) {
                graphics.setColor(skin.getFillColor());
                graphics.fillRect(this.x + 2, this.y + 3, (ScreenCanvas.screenWidth - 20) - 2, this.height - 2);
            }
            this.checkItem.setLocation(new Point(this.x + 2, this.y + 3));
            this.checkItem.paint(graphics);
        } else {
            if (active) {
                if (this.highlighted) {
                    if (!expanded) {
                        graphics.setColor(skin.getFillColor());
                        graphics.fillRect(this.x + 2, this.y + 3, (ScreenCanvas.screenWidth - 20) - 2, this.height - 2);
                    } else {
                        graphics.setColor(skin.getFillColor());
                        graphics.fillRect(this.x + 2, this.y + 3, this.width - 2, this.height - 2);
                    }
                } else if (!expanded) {
                    graphics.setColor(skin.getShadowColor());
                    graphics.fillRect(this.x + 2, this.y + 3, (ScreenCanvas.screenWidth - 20) - 2, this.height - 2);
                    graphics.setColor(skin.getFillColor());
                    graphics.fillRect(this.x, this.y, (ScreenCanvas.screenWidth - 20) - 2, this.height - 2);
                } else {
                    graphics.setColor(skin.getShadowColor());
                    graphics.fillRect(this.x + 2, this.y + 3, this.width - 2, this.height - 2);
                    graphics.setColor(skin.getFillColor());
                    graphics.fillRect(this.x, this.y, this.width - 2, this.height - 2);
                }
                graphics.setColor(skin.getTitleTextColor());
                if (this.highlighted) {
                    // Active rows are left-aligned 5 pixels in, whatever the direction.
                    graphics.drawString(strings.identity(this.label), this.x + 5, this.y + 2, 20);
                } else {
                    graphics.drawString(strings.identity(this.label), this.x + 5, this.y - 1, 20);
                }
            } else {
                graphics.setFont(skin.getBoldFont());
                graphics.setColor(skin.getTitleTextColor());
                // For direction 0, inactive rows align left at x+5. For any other direction they
                // align right at screenWidth-5, ignoring x.
                if (strings.getDirection() == 0) {
                    graphics.drawString(strings.identity(this.label), this.x + 5, this.y - 1, 20);
                } else {
                    graphics.drawString(strings.identity(this.label), ScreenCanvas.screenWidth - 5, this.y - 1, 24);
                }
            }
            if (this.submenu != null && this.submenu.getCount() > 0) {
                drawSubmenuArrow(graphics, this.x, this.y, ScreenCanvas.screenWidth - 20, this.height);
            }
            // The open submenu is painted last, over this row.
            if (this.expanded && this.submenu != null) {
                this.submenu.paint(graphics);
            }
        }
    }

    public final void setHighlighted(boolean highlight) {
        this.highlighted = highlight;
    }
}
