/*
 * Shows a captured image for review and returns the user's choice to the form that opened it.
 * showImage must be called after CameraForm.snapshot holds image bytes, because it decodes them
 * and centres an image larger than the screen. The user pans with keys, key repeats or a double
 * tap. Send reports event 14 with the location toggle's state to the listener and drops the image.
 * close drops the image and returns to the listener's displayable.
 */
package com.sp.app.forms.camera;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sp.app.AppSettings;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.forms.FormHost;

/**
 * Review screen for the last camera snapshot. It decodes CameraForm.snapshot into the shared
 * BaseForm.backgroundImage, lets the user pan it, and reports the send choice back to the form
 * that opened it.
 */
public final class ImageReviewForm extends ScreenCanvas implements SelectionListener, FormHost {
    private MenuButton sendButton = new MenuButton(BaseForm.strings.getMessage(15));

    private LeftRightButtonPanel buttonGroup = null;
    /**
     * Set in showImage; it receives the send event and supplies the displayable that close returns
     * to.
     */
    FormHost listener = null;

    /**
     * Top-left position where paint draws the image; negative values shift it left or up.
     */
    int offsetX = 0;
    int offsetY = 0;

    private MenuButton toggleButton = new MenuButton(BaseForm.strings.getMessage(270));

    public ImageReviewForm() {
        buttonGroup = new LeftRightButtonPanel();
        initButtons();
    }

    public final void showImage(FormHost listener) {
        this.listener = listener;
        // snapshot will be automatically set
        BaseForm.backgroundImage = Image.createImage(CameraForm.snapshot,
                0,
                CameraForm.snapshot.length);
        offsetX = 0;
        offsetY = 0;
        if (BaseForm.backgroundImage.getWidth() > BaseForm.screenWidth) {
            // Centres a wide image: 640 pixels on a 240-wide screen gives offsetX = -(640 - 240) /
            // 2 = -200. Images no larger than the screen stay at the corner.
            offsetX = 0 - (BaseForm.backgroundImage.getWidth() - BaseForm.screenWidth) / 2;
        }
        if (BaseForm.backgroundImage.getHeight() > BaseForm.screenHeight) {
            offsetY = 0 - (BaseForm.backgroundImage.getHeight() - BaseForm.screenHeight) / 2;
        }
        // Hides the progress bar that startSnapshot showed, which lets the camera form accept a
        // new capture.
        BaseForm.progressBar.setVisible(false);
        repaint();
    }

    private void initButtons() {
        // The item count guards against adding the buttons twice if this runs again.
        if (buttonGroup.getItemCount() == 0) {
            buttonGroup.addItem(sendButton);
            buttonGroup.addItem(toggleButton);
            toggleButton.attachToForm(this, true);
            buttonGroup.setListener(this);
            buttonGroup.setShowBackground(true);
        }
        repaint();
    }

    // override
    public final void paint(Graphics g) {
        // A black fill shows around an image smaller than the screen or panned past its edge.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (BaseForm.backgroundImage != null)
            g.drawImage(BaseForm.backgroundImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        if (buttonGroup != null)
            buttonGroup.paint(g);
        if (BaseForm.progressBar.isVisible()) {
            BaseForm.progressBar.paint(g);
        }
    }

    public final void handleEvent(int messageType, Object message) {
    }

    public final void onAction(MenuButton button) {
        if (buttonGroup == null)
            return;
        if (button == buttonGroup.getLeftButton()) {
            close();
        } else if (button == toggleButton) {
            // Flips the location toggle and returns without resetting the panel.
            toggleButton.setChecked(!toggleButton.isChecked());
            return;
        } else if (button == sendButton) {
            // Both branches send a Boolean equal to the toggle's checked state, which
            // CameraForm.handleEvent reads as the request to attach a location.
            if (toggleButton.isChecked())
                listener.handleEvent(14,
                        new Boolean(toggleButton.isChecked()));
            else
                listener.handleEvent(14,
                        Boolean.FALSE);
            // Drops the decoded image after sending; this branch does not change the display.
            BaseForm.backgroundImage = null;
        } else {
            // The right button expands a collapsed panel and returns; an expanded one falls
            // through to reset.
            if (buttonGroup.getRightButton() == button) {
                if (!buttonGroup.isExpanded()) {
                    buttonGroup.setExpanded(true);
                    return;
                }
            } else if (buttonGroup.getLeftButton() == button) {
                if (!buttonGroup.isExpanded()) {
                    close();
                }
            } else
                return;
        }
        buttonGroup.reset();
    }

    public final void keyPressed(int keyCode) {
        int code = translateKey(keyCode);
        if (code == -23) {
            buttonGroup.pressSelect();
        }
        if (code == -22) {
            buttonGroup.pressLeft();
        } else if (code == -21) {
            buttonGroup.pressSelect();
        }
        // While the panel is expanded, -1 and -6 move the selection; while it is collapsed, -1,
        // -6, -2 and -5 pan the image 5 pixels each.
        if (buttonGroup.isExpanded()) {
            if (code == -1) {
                buttonGroup.selectNext();
            } else if (code == -6) {
                buttonGroup.selectPrevious();
            }
        } else {
            // arrow keys scroll the image
            if (code == -1)
                offsetY -= 5;
            else if (code == -6)
                offsetY += 5;
            else if (code == -2)
                offsetX -= 5;
            else if (code == -5)
                offsetX += 5;
        }
        repaint();
    }

    protected final void keyReleased(int keyCode) {
        int code = translateKey(keyCode);
        switch (code) {
            case -23:
                buttonGroup.releaseSelect();
                break;
            case -22:
                buttonGroup.releaseLeft();
                break;
            case -21:
                buttonGroup.releaseSelect();
                break;
            default:
                break;
        }
        repaint();
    }

    /**
     * Held keys keep panning 5 pixels per repeat, whether or not the panel is expanded.
     */
    protected final void keyRepeated(int keyCode) {
        int code = translateKey(keyCode);
        if (code == -1)
            offsetY -= 5;
        else if (code == -6)
            offsetY += 5;
        else if (code == -2)
            offsetX -= 5;
        else if (code == -5)
            offsetX += 5;
        repaint();
    }

    public final void pointerPressed(int x, int y) {
        if (buttonGroup.isOverLeftButton(x, y)) {
            buttonGroup.pressSelect();
        } else if (buttonGroup.isOverRightButton(x, y))
            buttonGroup.pressLeft();
    }

    public final void pointerReleased(int x, int y) {
        if (buttonGroup.isOverLeftButton(x, y)) {
            buttonGroup.releaseSelect();
        } else if (buttonGroup.isOverRightButton(x, y))
            buttonGroup.releaseLeft();
        else if (buttonGroup.isExpanded()) {
            buttonGroup.selectByTouch(y);
        } else if (BaseForm.tapCount > 0) {
            // second tap centers the image on the touched point
            BaseForm.tapCount = 0;
            int newX = ((BaseForm.screenWidth / 2) - x);
            int newY = ((BaseForm.screenHeight / 2) - y);
            offsetX += newX;
            offsetY += newY;
        } else
            BaseForm.tapCount++;
    }

    public final void refresh() {
        repaint();
    }

    /**
     * Clears the shared image, then returns to the listener set by showImage.
     */
    private void close() {
        BaseForm.backgroundImage = null;
        BaseForm.app.getDisplay().setCurrent(listener.getDisplayable());
        Runtime.getRuntime().gc();
    }

    public final AppSettings getApp() {
        return BaseForm.app;
    }

    public final Displayable getDisplayable() {
        return this;
    }

}
