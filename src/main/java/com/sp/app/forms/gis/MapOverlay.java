/*
 * Draws map markers for the current person, selected people, bookmarks and messages, reading the
 * shared vectors MainMenu.people, selection, bookmarks and messages. Layer numbers are 0 for
 * selection, 1 for bookmarks and 2 for messages. Per-layer visibility flags and one index per list
 * hold the overlay's state; an index of -1 means nothing is highlighted in that list. paintLayers
 * picks the drawing order, and each draw helper builds a Legend label and passes it to drawMarker,
 * which maps the location to screen pixels and paints the icon, shadow and label. selectNext and
 * selectPrevious move selectionIndex and send event 18 with the new person's location to
 * MainMenu.mapForm.
 */
package com.sp.app.forms.gis;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Icons;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.Person;

import lib.com.sp.common.gis.items.Legend;
import lib.com.sp.common.gis.map.TileMap;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.utils.GeneralUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapOverlay implements Icons {
    /**
     * Position in MainMenu.people. nextPerson and previousPerson wrap it around that list.
     */
    private int personIndex = 0;
    /**
     * Position in MainMenu.selection, or -1 after clearSelection. The person at this index is
     * drawn last and gets the caller's label flag.
     */
    private int selectionIndex = 0;
    private int bookmarkIndex = 0;
    private int messageIndex = 0;
    /**
     * When true, drawMarker pins labels at (5,5) and draws no pointer triangle.
     */
    private boolean compactLabels = false;
    /**
     * Controls only labels; icons are drawn either way.
     */
    private boolean labelsVisible = true;
    private boolean bookmarkLayerVisible = true;
    private boolean selectionLayerVisible = true;
    private boolean messageLayerVisible = true;
    /**
     * Only setPersonLayerVisible changes this flag.
     */
    private boolean personLayerVisible = true;
    /**
     * Supplies the shadow, title text and outline colours used by drawMarker.
     */
    private Theme palette = null;

    public final int getPersonIndex() {
        return this.personIndex;
    }

    public final void setPersonIndex(int index) {
        this.personIndex = index;
    }

    public MapOverlay(Theme palette) {
        this.palette = palette;
    }

    /**
     * Layer 2 maps to the message flag, 1 to bookmark, 0 to selection; any other value reports visible without reading
     * a flag.
     */
    public final boolean isLayerVisible(byte layer) {
        if (layer == 2) {
            return this.messageLayerVisible;
        } else if (layer == 1) {
            return this.bookmarkLayerVisible;
        } else {
            return layer == 0 ? this.selectionLayerVisible : true;
        }
    }

    public final void setLabelsVisible(boolean visible) {
        this.labelsVisible = visible;
    }

    public final void setCompactLabels(boolean labelCompact) {
        this.compactLabels = labelCompact;
    }

    /**
     * Every layer other than 1 and 2 toggles the selection flag, so there is no way to toggle the person layer
     * here.
     */
    public final void toggleLayer(byte layer) {
        if (layer == 2) {
            this.messageLayerVisible = !this.messageLayerVisible;
        } else if (layer == 1) {
            this.bookmarkLayerVisible = !this.bookmarkLayerVisible;
        } else {
            this.selectionLayerVisible = !this.selectionLayerVisible;
        }

    }

    /**
     * Returns null when the layer's index is -1 or past the end of its list. Entries in bookmarks
     * are cast to Message, and any layer other than 1 or 2 reads selection.
     */
    public final GeoLocation getSelectedLocation(byte layer) {
        if (layer == 2) {
            return this.messageIndex > -1 && this.messageIndex < MainMenu.messages.size() ? ((Message) MainMenu.messages.elementAt(this.messageIndex)).findLocation() : null;
        } else if (layer == 1) {
            return this.bookmarkIndex > -1 && this.bookmarkIndex < MainMenu.bookmarks.size() ? ((Message) MainMenu.bookmarks.elementAt(this.bookmarkIndex)).findLocation() : null;
        } else {
            return this.selectionIndex > -1 && this.selectionIndex < MainMenu.selection.size() ? ((Person) MainMenu.selection.elementAt(this.selectionIndex)).getLocation() : null;
        }
    }

    /**
     * True only when the selection layer is visible, selectionIndex is not -1, at least one
     * verified person exists, and the person at selectionIndex is both verified and selected.
     */
    public final boolean isItemSelectable() {
        if (this.selectionLayerVisible && this.selectionIndex > -1 && hasSelectableItems((byte) 0)) {
            // selectionIndex is checked only against -1 here, so it must still point into selectedPeople
            // whenever the selection layer has a verified person.
            return ((Person) MainMenu.selection.elementAt(this.selectionIndex)).getVerified() && ((Person) MainMenu.selection.elementAt(this.selectionIndex)).getSelected();
        } else {
            return false;
        }
    }

    /**
     * Layers 1 and 2 need at least two selected items before returning true, layer 0 needs just
     * one verified person; an empty list gives false.
     */
    private static boolean hasSelectableItems(byte layer) {
        int count;
        int i;
        if (layer == 2) {
            count = 0;

            // Stops as soon as a second selected message is found. For example, flags [true,
            // false, true] return at i = 2.
            for (i = 0; i < MainMenu.messages.size(); ++i) {
                if (((Message) MainMenu.messages.elementAt(i)).isSelected()) {
                    ++count;
                }

                if (count > 1) {
                    return true;
                }
            }
        } else if (layer == 1) {
            count = 0;

            for (i = 0; i < MainMenu.bookmarks.size(); ++i) {
                if (((Message) MainMenu.bookmarks.elementAt(i)).isSelected()) {
                    ++count;
                }

                if (count > 1) {
                    return true;
                }
            }
        } else {
            count = 0;

            // Returns at the first verified person, since count > 0 holds after one increment.
            for (i = 0; i < MainMenu.selection.size(); ++i) {
                if (((Person) MainMenu.selection.elementAt(i)).getVerified()) {
                    ++count;
                }

                if (count > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Wraps the last index back to 0. With size 3, index 2 becomes 0; with size 1, or an empty
     * list, the index is always set to 0.
     */
    private void advanceSelectionIndex() {
        if (MainMenu.selection.size() != 1 && this.selectionIndex < MainMenu.selection.size() - 1) {
            ++this.selectionIndex;
        } else {
            this.selectionIndex = 0;
        }

    }

    /**
     * Index 0 wraps to the last entry. With size 3, index 0 becomes 2; an index of -1 also lands
     * on size - 1.
     */
    private void retreatSelectionIndex() {
        if (MainMenu.selection.size() == 1) {
            this.selectionIndex = 0;
        } else if (this.selectionIndex > 0) {
            --this.selectionIndex;
        } else {
            this.selectionIndex = MainMenu.selection.size() - 1;
        }

    }

    /**
     * Does nothing while selectionIndex is -1, so a cleared selection must be set again before stepping
     * works.
     */
    public final void selectNext(byte layer) {
        if (this.selectionIndex > -1) {
            this.advanceSelectionIndex();
            // Skips unverified people by recursing.
            if (!((Person) MainMenu.selection.elementAt(this.selectionIndex)).getVerified() && hasSelectableItems((byte) 0)) {
                // hasSelectableItems has confirmed that a verified person exists, and each step
                // moves by one with wraparound, so the recursion reaches that person within one
                // lap.
                this.selectNext(layer);
                return;
            }

            GeoLocation loc = ((Person) MainMenu.selection.elementAt(this.selectionIndex)).getLocation();
            // Event 18 carries the GIS item of the newly chosen person's location.
            MainMenu.mapForm.handleEvent(18, loc.toGisItem());
        }

    }

    /**
     * Unlike selectNext, this has no -1 check: retreatSelectionIndex turns -1 into the last index,
     * or 0 for a single-person list.
     */
    public final void selectPrevious(byte layer) {
        this.retreatSelectionIndex();
        if (!((Person) MainMenu.selection.elementAt(this.selectionIndex)).getVerified() && hasSelectableItems((byte) 0)) {
            this.selectPrevious(layer);
        } else {
            GeoLocation loc = ((Person) MainMenu.selection.elementAt(this.selectionIndex)).getLocation();
            MainMenu.mapForm.handleEvent(18, loc.toGisItem());
        }

    }

    /**
     * Clears the bookmark, message and selection indices; the person index is left as it is.
     */
    public final void clearSelection() {
        this.bookmarkIndex = -1;
        this.messageIndex = -1;
        this.selectionIndex = -1;
    }

    /**
     * The layer passed in is drawn last with its selected marker, so it sits on top of the others;
     * any value outside 0..2 puts the person item on top.
     */
    public final void paintLayers(Graphics g, byte layer) {
        // An exception anywhere in drawing is printed, and the layers not yet drawn in this call
        // are skipped.
        try {
            if (layer == 2) {
                if (this.personLayerVisible) {
                    this.drawCurrentPerson(g, false);
                }

                if (this.selectionLayerVisible) {
                    this.drawSelectedPeople(g, false);
                }

                if (this.bookmarkLayerVisible) {
                    this.drawBookmarks(g, false);
                }

                if (!this.messageLayerVisible) {
                    return;
                }

                this.drawMessages(g, true);
            } else if (layer == 1) {
                if (this.messageLayerVisible) {
                    this.drawMessages(g, false);
                }

                if (this.personLayerVisible) {
                    this.drawCurrentPerson(g, false);
                }

                if (this.selectionLayerVisible) {
                    this.drawSelectedPeople(g, false);
                }

                if (!this.bookmarkLayerVisible) {
                    return;
                }

                this.drawBookmarks(g, true);
            } else if (layer == 0) {
                if (this.messageLayerVisible) {
                    this.drawMessages(g, false);
                }

                if (this.bookmarkLayerVisible) {
                    this.drawBookmarks(g, false);
                }

                if (this.personLayerVisible) {
                    this.drawCurrentPerson(g, false);
                }

                if (!this.selectionLayerVisible) {
                    return;
                }

                this.drawSelectedPeople(g, true);
            } else {
                if (this.messageLayerVisible) {
                    this.drawMessages(g, false);
                }

                if (this.bookmarkLayerVisible) {
                    this.drawBookmarks(g, false);
                }

                if (this.selectionLayerVisible) {
                    this.drawSelectedPeople(g, false);
                }

                if (this.personLayerVisible) {
                    this.drawCurrentPerson(g, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final boolean isPersonLayerVisible() {
        return this.personLayerVisible;
    }

    public final void setPersonLayerVisible(boolean visible) {
        this.personLayerVisible = visible;
    }

    /**
     * Wraps around people; with an empty list this sets personIndex to -1, which drawCurrentPerson then
     * skips.
     */
    public final void previousPerson() {
        if (this.personIndex > 0) {
            --this.personIndex;
        } else {
            // With an empty people list this gives -1.
            this.personIndex = MainMenu.people.size() - 1;
        }

    }

    public final void nextPerson() {
        // Wraps past the last person to 0. With an empty list, 0 < -1 is false, so the index
        // becomes 0.
        if (this.personIndex < MainMenu.people.size() - 1) {
            ++this.personIndex;
        } else {
            this.personIndex = 0;
        }

    }

    /**
     * Null if personIndex is -1 or past the end of people.
     */
    public final Person getCurrentPerson() {
        return this.personIndex > -1 && this.personIndex < MainMenu.people.size() ? (Person) MainMenu.people.elementAt(this.personIndex) : null;
    }

    /**
     * Only a verified person is drawn. fullLabel becomes drawMarker's selected flag, which turns
     * on the shadow and label.
     */
    private void drawCurrentPerson(Graphics g, boolean fullLabel) {
        if (MainMenu.people.size() > 0) {
            if (this.personIndex > -1) {
                Person p = (Person) MainMenu.people.elementAt(this.personIndex);
                if (p.getVerified()) {
                    this.drawPerson(g, p, fullLabel);
                }
            }

        }
    }

    /**
     * Two passes: first every verified person except the one at selectionIndex, unhighlighted,
     * then that person with the caller's flag, so its marker is painted over the others.
     */
    private void drawSelectedPeople(Graphics g, boolean selected) {
        if (MainMenu.selection.size() > 0) {
            int i;
            for (i = 0; i < MainMenu.selection.size(); ++i) {
                Person p = (Person) MainMenu.selection.elementAt(i);
                if (p.getVerified() && i != this.selectionIndex) {
                    this.drawSelectedPerson(g, p, false);
                }
            }

            if (this.selectionIndex > -1) {
                i = this.selectionIndex;
                Person p = (Person) MainMenu.selection.elementAt(i);
                if (p.getVerified()) {
                    this.drawSelectedPerson(g, p, selected);
                }
            }
        }

    }

    /**
     * The three index setters store the value as given; -1 means no highlighted entry, and drawing
     * reads these values without a range check.
     */
    public final void setMessageIndex(int index) {
        this.messageIndex = index;
    }

    public final void setBookmarkIndex(int index) {
        this.bookmarkIndex = index;
    }

    public final void setSelectionIndex(int index) {
        this.selectionIndex = index;
    }

    private void drawBookmarks(Graphics g, boolean selected) {
        if (MainMenu.bookmarks.size() > 0) {
            int i;
            for (i = 0; i < MainMenu.bookmarks.size(); ++i) {
                Message m = (Message) MainMenu.bookmarks.elementAt(i);
                // Messages whose isSelected is false are never drawn, highlighted or not.
                if (m.isSelected() && i != this.bookmarkIndex) {
                    this.drawBookmark(g, m, false);
                }
            }

            if (this.bookmarkIndex > -1) {
                i = this.bookmarkIndex;
                Message m = (Message) MainMenu.bookmarks.elementAt(i);
                if (m.isSelected()) {
                    this.drawBookmark(g, m, selected);
                }
            }
        }

    }

    private void drawMessages(Graphics g, boolean selected) {
        if (MainMenu.messages.size() > 0) {
            int i;
            for (i = 0; i < MainMenu.messages.size(); ++i) {
                Message m = (Message) MainMenu.messages.elementAt(i);
                if (m.isSelected() && i != this.messageIndex) {
                    this.drawMessage(g, m, false);
                }
            }

            if (this.messageIndex > -1) {
                i = this.messageIndex;
                Message m = (Message) MainMenu.messages.elementAt(i);
                if (m.isSelected()) {
                    this.drawMessage(g, m, selected);
                }
            }
        }

    }

    private void drawMessage(Graphics g, Message message, boolean selected) {
        try {
            // The visibility check runs before the label is built, so off-screen messages cost no
            // label work.
            if (message.findLocation() != null && com.sp.app.forms.gis.MapScreen.isItemVisible(message.findLocation().toGisItem())) {
                GeoLocation loc = message.findLocation();
                Legend label = new Legend("     " + message.getText());
                if (loc.getProvider() != null && !loc.getProvider().startsWith("NaN") && !loc.getProvider().startsWith("-mz:")) {
                    label.addEntry(loc.getProvider());
                }

                // The address is lowercased before the check, so "NaN" and "nan" are both left
                // out.
                if (loc.getAddress() != null && !loc.getAddress().toLowerCase().startsWith("nan")) {
                    label.addEntry(loc.getAddress());
                }

                Image ico = message.getIcon();
                // The SOS test runs first: a message with category KIND_FIND_ME whose text starts
                // with "SOS" gets the SOS icon and lines.
                if (message.getCategory() == Message.KIND_SOS || message.getText().startsWith("SOS")) {
                    ico = Message.iconAt(Message.KIND_SOS);
                    label.addEntry(message.getCaption());
                    // The altitude is cast to int, so it is truncated; 123.9 shows as "123m".
                    label.addEntry(GeneralUtils.toAngleUnits(message.findLocation().getSpeed()) + "km/h " + ((int) message.findLocation().getAltitude()) + "m ");
                    label.addEntry(GeneralUtils.formatDateTimeFull(message.findLocation().getTimestamp()));
                } else if (message.getCategory() == Message.KIND_FIND_ME || message.getText().startsWith("Find Me")) {
                    ico = Message.iconAt(Message.KIND_FIND_ME);
                    label.addEntry(message.getCaption());
                    label.addEntry(GeneralUtils.toAngleUnits(message.findLocation().getSpeed()) + "km/h " + ((int) message.findLocation().getAltitude()) + "m ");
                    label.addEntry(GeneralUtils.formatDateTimeFull(message.findLocation().getTimestamp()));
                }

                this.drawMarker(g, loc, ico, label, selected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A bookmark label holds only the text and, when usable, the address; the icon comes from the
     * message itself.
     */
    private void drawBookmark(Graphics g, Message message, boolean selected) {
        try {
            if (message.findLocation() != null && com.sp.app.forms.gis.MapScreen.isItemVisible(message.findLocation().toGisItem())) {
                GeoLocation loc = message.findLocation();
                Legend label = new Legend("     " + message.getText());
                if (loc.getAddress() != null && !loc.getAddress().toLowerCase().startsWith("nan")) {
                    label.addEntry(loc.getAddress());
                }

                this.drawMarker(g, loc, message.getIcon(), label, selected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void drawPerson(Graphics g, Person person, boolean fullLabel) {
        try {
            if (person.getLocation() != null && com.sp.app.forms.gis.MapScreen.isItemVisible(person.getLocation().toGisItem())) {
                GeoLocation loc = person.getLocation();
                // Header shows a 1-based position, e.g. personIndex 2 of 5 people reads "3 of 5".
                Legend label = new Legend("     " + (this.personIndex + 1) + " of " + MainMenu.people.size());
                label.addEntry(GeneralUtils.formatDateTimeFull(person.getLocation().getTimestamp()));
                label.addEntry(person.getFirstName());
                label.addEntry(GeneralUtils.toAngleUnits(person.getLocation().getSpeed()) + "km/h " + ((int) person.getLocation().getAltitude()) + "m ");
                if (loc.getAddress() != null && !loc.getAddress().toLowerCase().startsWith("nan")) {
                    label.addEntry(loc.getAddress());
                }

                // The icon is found by indexing mediumIcons with the person's category. A category
                // outside the array throws, and the catch below prints it, so no marker is drawn.
                this.drawMarker(g, loc, Icons.mediumIcons[person.getCategory()], label, fullLabel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Differs from drawPerson by a blank header and an extra phone-number line.
     */
    private void drawSelectedPerson(Graphics g, Person person, boolean fullLabel) {
        try {
            if (person.getLocation() != null && com.sp.app.forms.gis.MapScreen.isItemVisible(person.getLocation().toGisItem())) {
                GeoLocation loc = person.getLocation();
                Legend label = new Legend(" ");
                label.addEntry(GeneralUtils.formatDateTimeFull(person.getLocation().getTimestamp()));
                label.addEntry(person.getFirstName());
                label.addEntry(person.getPhoneNumber());
                label.addEntry(GeneralUtils.toAngleUnits(person.getLocation().getSpeed()) + "km/h " + ((int) person.getLocation().getAltitude()) + "m ");
                if (loc.getAddress() != null && !loc.getAddress().toLowerCase().startsWith("nan")) {
                    label.addEntry(loc.getAddress());
                }

                this.drawMarker(g, loc, Icons.mediumIcons[person.getCategory()], label, fullLabel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void drawMarker(Graphics g, GeoLocation location, Image anIcon, Legend label, boolean selected) {
        try {
            if (location != null && location.toGisItem() != null && com.sp.app.forms.gis.MapScreen.isItemVisible(location.toGisItem())) {
                Point pixelPos = TileMap.toScreen(location.toGisItem());
                // Accepts pixels from 0 to screenWidth and from 0 to screenHeight inclusive, and
                // requires a non-null icon.
                if (pixelPos != null && pixelPos.getX() > -1 && pixelPos.getX() < BaseForm.screenWidth + 1 && pixelPos.getY() > -1 && pixelPos.getY() < BaseForm.screenHeight + 1 && anIcon != null) {
                    int w = anIcon.getWidth();
                    int h = anIcon.getHeight();
                    // Centres the icon on the point: a 16x16 icon at pixel (100, 50) gets its
                    // top-left corner at (92, 42).
                    int iconX = pixelPos.getX() - anIcon.getWidth() / 2;
                    int iconY = pixelPos.getY() - anIcon.getHeight() / 2;
                    int arcHeight;
                    if (selected) {
                        // The shadow ellipse is 40% of the icon's height and sits at its bottom
                        // edge; for h = 16, arcHeight is 6, covering iconY + 10 to iconY + 16. It
                        // is drawn before the icon, so it lies underneath.
                        arcHeight = (int) (0.4 * h);
                        g.setColor(this.palette.getShadowColor());
                        g.fillArc(iconX - 1, iconY + h - arcHeight, w + 1, arcHeight, 0, 360);
                    }

                    // 20 is Graphics.TOP | Graphics.LEFT, so iconX and iconY give the top-left corner.
                    g.drawImage(anIcon, iconX, iconY, 20);
                    if (selected && label != null && this.labelsVisible) {
                        // Centres the label over the icon: with label width 60, iconX 92 and w 16,
                        // dx = 92 - 30 + 8 = 70.
                        int dx = iconX - label.getWidth() / 2 + w / 2;
                        // Leaves a 7-pixel gap above the icon. With label height 50 and iconY 42,
                        // dy is -15, which triggers the below-icon placement.
                        int dy = iconY - label.getHeight() - 7;
                        int midx;
                        int midy;
                        if (!this.compactLabels) {
                            label.setColor(this.palette.getTitleTextColor());
                            midx = pixelPos.getX();
                            midy = pixelPos.getY() - anIcon.getHeight() / 2;
                            g.setColor(this.palette.getOutlineColor());
                            // no room above the icon: put the label below it
                            if (dy < 0) {
                                // Continuing that example, dy = 42 + 16 + 7 = 65.
                                dy = iconY + h + 7;
                                midy = pixelPos.getY() + anIcon.getHeight() / 2;
                                // Each pointer is 20 pixels wide and 10 tall, with its tip on the
                                // icon's edge and its base toward the label.
                                g.fillTriangle(midx, midy, midx - 10, midy + 10, midx + 10, midy + 10);
                            } else {
                                g.fillTriangle(midx, midy, midx - 10, midy - 10, midx + 10, midy - 10);
                            }
                        } else {
                            // Compact mode fixes the label at the screen's top-left corner and
                            // ignores the marker's position.
                            dy = dx = 5;
                            label.setColor(this.palette.getTitleTextColor());
                        }

                        label.setShowIcon(true);
                        // The label is expanded only when the location's quality is non-zero.
                        label.setExpanded(location.getQuality() != 0);
                        label.setLocation(new Point(dx, dy));
                        label.paint(g);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
