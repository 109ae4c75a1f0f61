/*
 * A single-line chooser built on TextInputItem that keeps a Vector of strings and the index of the
 * selected one. It copies the selected string into the inherited value with setValue, so the
 * inherited paint shows it. Keys -5 and -2 move forward and backward with wraparound, notify the
 * listener and refresh the form. Keys -1 and -6 go to the text-input handler. The first choice
 * added becomes the shown value.
 */
package lib.com.sp.common.gui.components.items;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.forms.FormHost;

public final class ChoiceItem extends TextInputItem
{
    private Vector choices = new Vector();
    private int selectedIndex = 0;


    public ChoiceItem(FormHost form)
    {
        super(form);
    }

	
    private String getChoice(int index)
    {

        return (String)choices.elementAt(index);
    }

	
    public final int addChoice(String val)
    {

        if (val == null)
        {
            throw new IllegalArgumentException("Cannot append null choice");
        }

        this.choices.addElement(val);

        // selectedIndex is already 0, so only the shown text has to be set for the first choice.
        if (this.choices.size() == 1)
        {
            this.setValue(val);
        }

        // The returned index is the position to pass to setSelectedIndex.
        return this.choices.size() - 1;
    }

	
    public final int getSelectedIndex()
    {

        return selectedIndex;
    }

	
    public final void setSelectedIndex(int val)
    {
        if (val >= 0 && val < this.choices.size())
        {
            this.selectedIndex = val;
            this.setValue(getChoice(this.selectedIndex));
        }
        else
        {
            // An out-of-range index throws and leaves the selection and value unchanged.
            throw new IndexOutOfBoundsException("elementNum not a possible choice");
        }
    }

	
    private void selectNext()
    {
        // Moving forward wraps around: with 3 choices, index 2 goes back to 0.
        if (selectedIndex < choices.size() - 1)
        {
            this.selectedIndex++;
        }
        else
        {
            this.selectedIndex = 0;
        }

        // At least one choice must exist, because elementAt on an empty Vector throws.
        this.setValue(getChoice(this.selectedIndex));

        if (listener != null)
        {
            listener.onAction(this);
        }
    }

	
    private void selectPrevious()
    {
        if (selectedIndex > 0)
        {
            selectedIndex--;
        }
        else
        {
            // Moving backward from index 0 wraps to the last choice.
            selectedIndex = choices.size() - 1;
        }

        setValue(getChoice(this.selectedIndex));

        if (listener != null)
        {
            listener.onAction(this);
        }
    }

	
    // overriding input handlers

    public final void paint(Graphics g)
    {
        super.paint(g);

        if (enabled)
        {
            if (selected)
            {
                int height = font.getHeight() + 4;
                // The spin button sits below the label and matches the value box height of font
                // height + 4 that TextInputItem.paint draws.
                drawSpinButton(g, x, y + 
                               (label != null ? label.getHeight() : 0), width, 
                               height);
            }
        }

    }

	
    public final void onKeyPressed(int key)
    {
        // pass these keys to the text input handler
        if (key == -1 || key == -6)
        {
            // These two keys keep the inherited text-input behaviour; keys -5 and -2 are taken
            // over for changing the choice.
            super.onKeyPressed(key);
        }
        // select next choice
        else
        if (key == -5)
        {
            selectNext();
            form.refresh();
        }
        // select previous choice
        else
        if (key == -2)
        {
            selectPrevious();
            form.refresh();
        }
    }

}
