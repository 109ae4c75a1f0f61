/*
 * A full-screen MIDP TextBox with localized Cancel and OK commands, created in one of three roles.
 * The first role edits a TextInputItem's value, the second dials the entered number through
 * AppSettings, and the third hands the text to the form as an action event. Each constructor sets
 * the OK label from a different LocaleResources message. commandAction then tells the roles apart
 * by comparing that label's prefix with the same messages. After either command, the display
 * returns to the form's displayable and the form refreshes.
 */
package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.sp.app.AppSettings;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.lang.LocaleResources;
import lib.com.sp.common.utils.GeneralUtils;

public final class InputTextBox extends TextBox
    implements CommandListener
{
    private final Command cancelCommand;
    private Command okCommand;
    private final FormHost form;
    private final TextInputItem item;
    private LocaleResources language = null;
    private AppSettings app = null;
    /**
     * Only the third constructor sets this; otherwise it stays -1.
     */
    private byte actionCode = -1; // unset

    
    public InputTextBox(FormHost form, TextInputItem textItem, String label, 
                        String val, int maxlen, int inputFlags, String suffix, 
                        LocaleResources lang)
    {
        super(label, val, maxlen, inputFlags);

        this.language = lang;
        this.form = form;
        this.item = textItem;

        // Message 4 labels Cancel in all three constructors; here message 3 labels OK for the
        // editing role.
        String temp = language.getMessage(4);
        cancelCommand = new Command(temp, Command.CANCEL, 1);
        this.addCommand(cancelCommand);
        temp = language.getMessage(3);
        okCommand = new Command(temp, Command.OK, 2);
        this.addCommand(okCommand);

        // The suffix becomes part of the text and counts against maxlen; TextBox.setString throws
        // IllegalArgumentException if the result exceeds the box's maximum size.
        this.setString(this.getString() + suffix);

        this.setCommandListener(this);
    }

	
    public InputTextBox(FormHost host, String label, String val, int maxlen, 
                        int inputFlags, LocaleResources lang, AppSettings apps)
    {
        super(label, val, maxlen, inputFlags);

        this.language = lang;
        this.app = apps;
        this.form = host;
        this.item = null;

        String temp = language.getMessage(4);
        cancelCommand = new Command(temp, Command.CANCEL, 1);
        this.addCommand(cancelCommand);
        // Message 24 as the OK label, together with a non-null app, selects the dialing branch in
        // commandAction.
        temp = language.getMessage(24);
        okCommand = new Command(temp, Command.OK, 2);
        this.addCommand(okCommand);

        this.setCommandListener(this);
    }

	
    public InputTextBox(FormHost host, String label, String val, int maxlen, 
                        int inputFlags, LocaleResources lang, byte actionCode)
    {
        super(label, val, maxlen, inputFlags);

        this.language = lang;
        this.actionCode = actionCode;
        this.form = host;
        this.item = null;

        String temp = language.getMessage(4);
        cancelCommand = new Command(temp, Command.CANCEL, 1);
        this.addCommand(cancelCommand);
        // Message 16 as the OK label selects the branch that passes the text to form.handleEvent.
        temp = language.getMessage(16);
        okCommand = new Command(temp, Command.OK, 2);
        this.addCommand(okCommand);

        this.setCommandListener(this);
    }

	
    public final void commandAction(Command com, Displayable dsp)
    {

        if (com == okCommand)
        {
            // The dialing branch is checked first and also needs app to be non-null, so the order
            // of these tests decides which role runs.
            if (app != null && (okCommand.getLabel().startsWith(
                    language.getMessage(24))))
            {
                try
                {
                    StringBuffer val = new StringBuffer();
                    // This builds a tel: URI; text such as "+4412" becomes "tel:+4412". Text
                    // without a leading "+" gets one only when GeneralUtils.startsWithAny returns
                    // true for it.
                    val.append("tel:");
                    if (this.getString().startsWith("+"))
                    {
                        val.append(this.getString());
                    }
                    else
                    {

                        if (GeneralUtils.startsWithAny(this.getString(), language))
                        {
                            val.append("+");
                        }

                        val.append(this.getString());
                    }

                    // Any exception from platformRequest is printed, and the box still closes
                    // through the lines after this block.
                    app.getMidlet().platformRequest(val.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (okCommand.getLabel().startsWith(
                             language.getMessage(16)))
            {
                // The form receives the stored action code along with the entered text.
                form.handleEvent(actionCode, this.getString());
                form.getApp().getDisplay().setCurrent(form.getDisplayable());
                form.refresh();
            }
            else
            {
                // This fallback writes the text into the item given to the first constructor; the
                // other two constructors leave item null.
                String input = this.getString();
                item.setValue(input);
                form.getApp().getDisplay().setCurrent(form.getDisplayable());
                form.refresh();
            }
        }

        // These lines run for Cancel and for every OK branch, so OK sets the display and refreshes
        // again after its own branch has done so.
        form.getApp().getDisplay().setCurrent(form.getDisplayable());
        form.refresh();
    }

}
