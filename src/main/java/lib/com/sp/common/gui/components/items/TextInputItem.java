package lib.com.sp.common.gui.components.items;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.forms.FormHost;

/**
 * Text field with multi-tap key entry. Characters wait in pendingChar until a timer commits them
 * into buffer; value is what gets painted.
 */
public class TextInputItem extends Widget
{

	protected byte mode = 0;
	protected WrappedText label = null;
	protected String value = "";
	protected int maxLength = 128;
	protected int inputFlags = 0;
	protected final FormHost form;
	protected Font font = null;

	// input vars
	public final static String[] KEYS = {
	    "2",
	    "3",
	    "4",
	    "5",
	    "6",    
	    "7",
	    "8",
	    "9",
	    "0",
	    "1", 
	    //  Symbols
	    ".?!,@&:;-()+-*/\\[]= "
	};

	Timer commitTimer;
	String buffer = "";
	char pendingChar = '|';
	int keyIndex = -1;
	int cycleOffset = -1;
	int inputState = 0;
	/**
	 * Cleared by each scheduled task's initializer and set again by commitPendingChar, so a commit
	 * only happens once per scheduled character.
	 */
	private volatile boolean idle = true;

	public TextInputItem(FormHost form)
	{
		this.form = form;
		font = skin.getLabelFont();
		height = font.getHeight();
	}


	public TextInputItem(FormHost form, byte mode)
	{
		this.mode = mode;
		this.form = form;
		font = skin.getLabelFont();
		height = font.getHeight();
	}


	public final void setFont(Font font)
	{
		this.font = font;
		height = this.font.getHeight();
	}


	public final void setLabel(String s)
	{

		if (s == null) {
			this.label = null;
			return;
		}
		this.label = new WrappedText(s);
	}


	public final String getLabelText()
	{
		if (this.label == null) {
			return null;
		}
		return this.label.getText();
	}


	public final int getHeight()
	{

		if (this.label != null) {
			return this.label.getHeight() + this.font.getHeight();
		}
		else {
			return this.font.getHeight();
		}
	}


	public final String getValue()
	{
		if (value == null) {
			return "";
		}
		return value;
	}


	public final void setValue(String s)
	{
		// Buffer is reset too, so later key presses extend the new text rather than the old one.
		this.value = s;
		this.buffer = value;
	}


	public final void setNormalState()
	{
		setInputState(0);
	}


	public final void setMode(byte state)
	{
		this.mode = state;
	}


	public final void setNumericState()
	{
		// The low half of inputFlags goes to the text box as constraints, while inputState picks
		// the key table for multi-tap entry.
		setInputState(2);
		this.inputState = 2;
	}


	public final void setPhoneState()
	{
		setInputState(3);
		this.inputState = 3;
	}


	public final void setEmailState()
	{
		setInputState(1);
		this.inputState = 1;
	}


	public final void setMasked(boolean b)
	{

		setFlag(TextField.PASSWORD, b);
		// inputState keeps the key table of the input state in the low half; the mask only hides
		// what is painted.
		this.inputState = inputFlags & TextField.CONSTRAINT_MASK;
	}


	private void setFlag(int mask, boolean b)
	{
		if (b == true) {
			inputFlags |= mask;
		}
		else {
			inputFlags &= ~mask;
		}
	}


	private void setInputState(int state)
	{
		// Replaces the state in the low 16 bits and keeps the flags in the high ones, such as the
		// mask.
		inputFlags &= 0xffff0000;
		inputFlags |= state;
	}


	public final int getMaxLength()
	{
		return maxLength;
	}


	// overriding input handlers


	public void paint(Graphics g)
	{

		if (enabled == true) {

			int xVal, yVal;
			xVal = x;
			yVal = y;

			int height = font.getHeight() + 4;

			if (label != null) {
				label.setHorizontalAlignment(getHorizontalAlignment());
				label.setX(x + 4);
				label.setY(y);
				label.paint(g);
				yVal = y + label.getHeight();
			}


			drawBorder(g, xVal, yVal, width, height, selected);

			if (value != null) {

				int xv = x + 5;
				int yv = yVal + 2;
				g.setColor(skin.getTextColor());

				String paintText = this.value;

				if (this.isMasked()) {
					int sz = this.value.length();
					StringBuffer sb = new StringBuffer(sz);
					for (int i = 0; i < sz; i++) {
						sb.append('*');
					}
					paintText = sb.toString();
				}
				g.drawString(paintText, xv, yv, Graphics.LEFT | Graphics.TOP);
			}
		}
	}


	public void onKeyPressed(int key)
	{
		// In mode 0, a printable key or -23 opens a full-screen text box instead of taking
		// multi-tap input.
		if ((this.mode != 2) && (this.mode == 0) && (key > 0 || key == -23)) {
			String title = getLabelText();
			String s = getValue();
			int maxSize = getMaxLength();
			InputTextBox tb = new InputTextBox(this.form, this, title, s, maxSize, inputFlags, "", strings);
			form.getApp().getDisplay().setCurrent(tb);
			return;
		}

		// process keys for text widget, including delete keys
		if (this.mode != 2 && this.mode != 4) {
			if (key == -2 || key == -8 || key > 0) {
				processKey(key);
				return;
			}
		}
		// handle remaining keys for text field
		if (this.mode == 3) {
			if (key == -23) {
				// open a text box
				String title = getLabelText();
				String s = getValue();
				int maxSize = getMaxLength();
				InputTextBox tb = new InputTextBox(this.form, this, title, s, maxSize, inputFlags, "", strings);
				form.getApp().getDisplay().setCurrent(tb);
				return;
			}
			processKey(key);
			return;
		}
		// notify listener for button mode
		else if (this.mode == 4) {
			this.listener.onAction(this);
		}
	}


	public void onKeyReleased(int key)
	{
	}


	private void processKey(int key)
	{

		// check if new key
		if (key != lastKey) {
			lastKey = key;
			// cancel pending task
			if (commitTimer != null) {
				commitTimer.cancel();
			}
			// commit any pending char
			commitPendingChar();
		}

		// Process Special Keys
		// = # key
		if (key == Canvas.KEY_POUND) {
			// pound button
			// cycle through symbols
			if (inputState == 2 || inputState == 3) {

				// cancel operation
				if (commitTimer != null) {
					commitTimer.cancel();
				}

				// set next char state
				keyIndex = 0;

				// cycleOffset starts at -1, so the first press selects index 0; past the last
				// symbol it goes back to 0.
				if (cycleOffset >= KEYS[KEYS.length - 1].length()) {
					cycleOffset = 0;
				}
				else {
					cycleOffset++;
				}

				if (KEYS[KEYS.length - 1].length() > cycleOffset) {
					// put cycle in pending char
					pendingChar = KEYS[KEYS.length - 1].charAt(cycleOffset);
				}
				//schedule pending char timeout
				commitTimer = new Timer();
				commitTimer.schedule(new TimerTask()
			    {
			      TextInputItem owner;
			      {
				  owner = TextInputItem.this;
				  idle = false;
			      }

			      public final void run()
				  {
				      owner.commitPendingChar();
				  }
			  }, 600);

			}
			else // insert space
			{
				if (this.maxLength > this.buffer.length()) {
					buffer += " ";
				}
			}

		}
		// remove character
		else if (key == -2 || key == -8) {
			if (buffer.length() > 0) {
				buffer = buffer.substring(0, buffer.length() - 1);
				this.value = buffer;
			}
		}
		// input new char
		else {
			int keyVal;
			if (this.maxLength > this.buffer.length()) {
				// Maps '2'..'9' (50..57) to 0..7, and '0' (48) and '1' (49) to 8 and 9, matching
				// the order of KEYS; '*' and other codes below 48 give no index.
				if (key > 49) {
					keyVal = key - 50; // adjust key val for array index
				}
				else {
					keyVal = key < 48 ? -1 : key - 40;
				}

				// handle valid number
				if (keyVal > -1 && keyVal < 10) {
					String[] keys = null;
					if (inputState == 2 || inputState == 3) {
						keys = KEYS;
					}
					else if (inputState == 0 || inputState == 1) {
						keys = this.form.getApp().getLanguageBundle().getKeyTable((byte) 0);
					}

					// cancel operation
					if (commitTimer != null) {
						commitTimer.cancel();
					}

					// get char for this key
					keyIndex = keyVal;

					// If inputState is none of 0 to 3, keys stays null and this line throws.
					if (cycleOffset >= keys[keyIndex].length()) {
						cycleOffset = 0;
					}
					else {
						cycleOffset++;
					}

					if (keys[keyIndex].length() > cycleOffset) {
						// put cycle in pending char
						pendingChar = keys[keyIndex].charAt(cycleOffset);
					}

					// insert temp char
					this.value = this.buffer + this.pendingChar;

					//schedule pending char timeout
					commitTimer = new Timer();
					commitTimer.schedule(new TimerTask()
				    {
				      TextInputItem owner;
				      {
					  owner = TextInputItem.this;
					  idle = false;
				      }

				      public final void run()
					  {
					      owner.commitPendingChar();
					  }
				  }, (this.inputState == 2 || this.inputState == 3) ? 50 : 600);
				}
			}
		}

		form.refresh();
	}

	int lastKey = 127;


	/**
	 * Synchronized because the timer thread and the key handler can both call this.
	 */
	final synchronized void commitPendingChar()
	{

		if (this.idle == false) {
			idle = true;
			cycleOffset = -1;

			// move temp char to buffer
			buffer += pendingChar;
			pendingChar = '|';

			// commit to value
			value = buffer;
			form.refresh();
		}
	}


	public final boolean isMasked()
	{
		boolean masked = false;
		if ((inputFlags & TextField.PASSWORD) != 0) {
			masked = true;
		}
		return masked;
	}
}
