/*
 * A numeric stepper built on TextInputItem that keeps its number as an Object and writes a text
 * form of it into the inherited value, so the inherited paint draws it. When selected and enabled,
 * it adds a spin button. Keys -5 and -2 step up and down, wrapping between minValue and maxValue.
 * Keys -1 and -6 go to the text-input handler. The value, minimum, maximum and step must all be
 * set, with the wrapper type matching type, before any key is handled, or the casts fail.
 */
package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.forms.FormHost;

/**
 * Numeric spinner. numericValue holds the number, which is a Float when type is 3 and an Integer
 * otherwise, and the shown text is " " + number + suffix.
 */
public final class SpinnerItem extends TextInputItem
{

    private byte type = 0;
    private Object numericValue = null;
    private Object minValue = null;
    private Object maxValue = null;
    private Object step = null;
    private String suffix = " ";


    public SpinnerItem(FormHost form, byte dataType, Object step)
    {
        super(form);
        this.type = dataType;
        this.step = step;
        // The spinner takes half the screen width.
        this.width = ScreenCanvas.screenWidth / 2;
    }

	
    public final Object getNumericValue()
    {

        return this.numericValue;
    }


    /**
     * This overload takes an Object, while the inner calls pass Strings and so reach the inherited
     * setValue(String); there is no recursion.
     */
    public final void setValue(Object s)
    {

        this.numericValue = s;

        // type 3 holds Float values, all others Integer
        if (this.type == 3)
        {
            // For example, Float 2.5 with the default suffix " " is shown as " 2.5 ".
            this.setValue(" " + ((Float)this.numericValue).floatValue() + suffix);
        }
        else
        {
            this.setValue(" " + ((Integer)this.numericValue).intValue() + suffix);
        }
    }

	
    public final void setSuffix(String suffix)
    {

        this.suffix = suffix;
    }

	
    public final void setMinValue(Object val)
    {

        this.minValue = val;
    }


    public final void setMaxValue(Object val)
    {

        this.maxValue = val;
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
                drawSpinButton(g, x, y + 
                               (label != null ? label.getHeight() : 0), width, 
                               height);
            }
        }

    }

	
    private void increment()
    {

        if (this.type == 3)
        {
            float min = ((Float)minValue).floatValue();
            float max = ((Float)maxValue).floatValue();
            float val = ((Float)this.numericValue).floatValue();
            float stp = ((Float)this.step).floatValue();

            float newTemp;

            // For example, with min 0, max 20 and step 5, the value 15 becomes 20 and 20 wraps to
            // 0. A value below the step snaps to the step, so 3 becomes 5 rather than 8.
            if (val + stp <= max)
            {

                if (val < stp)
                {
                    newTemp = stp;
                }
                else
                {
                    newTemp = val + stp;
                }
            }
            else
            {
                // Any step that would pass max wraps to min.
                newTemp = min;
            }

            // This sets numericValue directly and shows the text through setValue(String),
            // skipping setValue(Object).
            this.numericValue = new Float(newTemp);
            this.setValue(" " + newTemp + suffix);
        }
        else
        {
            int min = ((Integer)minValue).intValue();
            int max = ((Integer)maxValue).intValue();
            int val = ((Integer)this.numericValue).intValue();
            int stp = ((Integer)this.step).intValue();

            int newTemp;

            // The integer branch uses the same rule: with min 0, max 20 and step 5, the value 3
            // becomes 5 and 20 wraps to 0.
            if (val + stp <= max)
            {

                if (val < stp)
                {
                    newTemp = stp;
                }
                else
                {
                    newTemp = val + stp;
                }
            }
            else
            {
                newTemp = min;
            }

            this.numericValue = new Integer(newTemp);

            this.setValue(" " + newTemp + suffix);
        }
    }

	
    private void decrement()
    {

        if (this.type == 3)
        {
            float min = ((Float)minValue).floatValue();
            float max = ((Float)maxValue).floatValue();
            float val = ((Float)this.numericValue).floatValue();
            float stp = ((Float)this.step).floatValue();

            float newTemp;

            // For example, with min 0, max 20 and step 5, the value 5 becomes 0 and 0 wraps to 20.
            if (val - stp >= min)
            {
                newTemp = val - stp;
            }
            else if (val == stp)
            {
                // In the float branch only, a value equal to the step lands on min: with min 1,
                // max 10 and step 2, the value 2 becomes 1.
                newTemp = min;
            }
            else
            {
                newTemp = max;
            }

            this.numericValue = new Float(newTemp);

            this.setValue(" " + newTemp + suffix);
        }
        else
        {
            int min = ((Integer)minValue).intValue();
            int max = ((Integer)maxValue).intValue();
            int val = ((Integer)this.numericValue).intValue();

            int stp = ((Integer)this.step).intValue();
            int newTemp;

            if (val - stp >= min)
            {
                newTemp = val - stp;
            }
            else
            {
                // The integer branch has no equal-to-step case, so with min 1, max 10 and step 2,
                // the value 2 wraps to 10.
                newTemp = max;
            }

            this.numericValue = new Integer(newTemp);
            this.setValue(" " + newTemp + suffix);
        }
    }

	
    /**
     * Steps again on each repeat of a held key, which BaseDialog.keyRepeated passes here as a
     * release; a press alone steps once, in onKeyPressed.
     */
    public final void onKeyReleased(int key)
    {
        // step up
        if (key == -5)
        {
            increment();
            form.refresh();
        }
        // step down
        else
        if (key == -2)
        {
            decrement();
            form.refresh();
        }
    }

	
    public final void onKeyPressed(int key)
    {
        // pass these keys to the text input handler
        if (key == -1 || key == -6)
        {
            // These keys keep the inherited text-input behaviour; keys -5 and -2 are taken over
            // for stepping.
            super.onKeyPressed(key);
        }
        // step up
        else
        if (key == -5)
        {
            increment();
            form.refresh();
        }
        // step down
        else
        if (key == -2)
        {
            decrement();
            form.refresh();
        }
    }

}
