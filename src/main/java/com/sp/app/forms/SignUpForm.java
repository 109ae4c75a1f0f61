/*
 * A two-step phone sign-up dialog. Step one takes a country and a phone number, then sends an SMS
 * to that number and waits. handleEvent receives the sender of the incoming SMS, or an "err" that
 * the worker sends after about a minute. A matching sender starts a chain of service requests in
 * dispatch. Reply 0 stores the user id and server URLs, then requests the profile. Reply 1 either
 * ends the flow for an inactive profile or switches to the activation step. In the activation
 * step, the back button rebuilds the form as a profile editor. Its submit sends the encoded
 * profile, and the final reply marks the app as registered.
 */
package com.sp.app.forms;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.LoggerAlert;
import com.sp.app.forms.support.UnitListForm;
import com.sp.app.services.ServiceRequest;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.WidgetListener;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.ChoiceItem;
import lib.com.sp.common.gui.components.items.SpinnerItem;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;
import lib.com.sp.common.services.ServiceDispatcher;
import lib.com.sp.common.services.ServiceListener;
import lib.com.sp.common.sms.SmsSender;
import lib.com.sp.common.utils.DelimiterTokenizer;
import lib.com.sp.common.utils.GeneralUtils;
import lib.com.sp.common.utils.TextCodec;

/**
 * Acts as the listener for its buttons, service replies, the country choice widget, and its own
 * repaint thread.
 */
public final class SignUpForm extends BaseDialog implements SelectionListener, Runnable, ServiceListener, WidgetListener {     

     // Worker thread flag
     protected volatile boolean running = false;
 
     
     
     // Gui
     private MenuButton submitButton = new MenuButton(ScreenCanvas.strings.getMessage(3));
     /**
      * Shown only in the activation step. It replaces the submit button when reply 1 arrives with
      * an active profile.
      */
     private MenuButton backButton = new MenuButton(ScreenCanvas.strings.getMessage(13));
     private WrappedText statusItem = new WrappedText(ScreenCanvas.strings.getMessage(40));
     private TextInputItem nameField = new TextInputItem(this);  
     /**
      * The extra constructor argument only sets up this field. Its input mode is switched to
      * numeric later in the constructor.
      */
     private TextInputItem phoneField = new TextInputItem(this, (byte) 3);
     private TextInputItem emailField = new TextInputItem(this);
     private ChoiceItem genderChoice = new ChoiceItem(this);    
     /**
      * Day, month and year spinners. Their ranges and defaults are set in the constructor.
      */
     private SpinnerItem dayField = new SpinnerItem(this, (byte) 0, new Integer(1));
     private SpinnerItem monthField = new SpinnerItem(this, (byte) 0, new Integer(1));
     private SpinnerItem yearField = new SpinnerItem(this, (byte) 0, new Integer(1));  
     private ChoiceItem countryChoice = new ChoiceItem(this);    
     private TextInputItem passwordField = new TextInputItem(this);
     /**
      * Compared with the trimmed password without being trimmed itself.
      */
     private TextInputItem passwordConfirmField = new TextInputItem(this);
     
     // Send SMS port to use
     SmsSender smsSender = null;
     
     // Timeout placeholders
     int elapsedTicks = 0;
     /**
      * Tick limit checked in run. At 250 ms per tick, 240 ticks is about 60 seconds.
      */
     int timeoutTicks = 240;
 
     /**
      * Ticks are counted only while this is true, and handleEvent clears it.
      */
     boolean awaitingSms = false;
     
     // User data
     String phoneNumber = null;
     /**
      * Holds the validated password between submit and the final service reply, where it is
      * written to the profile a second time.
      */
     String password = null;
  
     // Registration steps
     byte STEP_REGISTER = 0x00;
     /**
      * The step constants are plain instance fields. step starts at register and is moved to
      * activate only in dispatch for reply 1.
      */
     byte STEP_ACTIVATE = 0x01;     
     /**
      * Selects what the submit button does in onAction.
      */
     byte step = STEP_REGISTER;
  
     // Just a finished flag
     boolean finished = false;
       
     /**
      * Public constructor
      */
     public SignUpForm(FormHost formHost, String title, String smsPort) {
         // Registration starts with the register step.
         super(formHost, title, 0x05);
         
         // Hooks the form into the shared state used by the rest of the app.
         smsSender = new SmsSender(smsPort);
         
         // Gui
         TitleBar.setIcon(ScreenCanvas.app.loadImage("app_icon.png"));
         // Text-only status line, centred with alignment value 1. This changes to 4 in the
         // activation step.
         this.statusItem.setIcon(null);
         this.statusItem.setHorizontalAlignment(1);
         this.buttons = new LeftRightButtonPanel();
         // The left button has no MenuButton of its own here. onAction recognises it through
         // buttons.getLeftButton() and leaves the form.
         this.buttons.setLeftLabel(ScreenCanvas.strings.getMessage(4));
         this.buttons.addItem(this.submitButton);
         this.buttons.setListener((SelectionListener)this);
         
         // Field settings         
         this.nameField.setLabel(ScreenCanvas.strings.getMessage(53));
         // The phone field sits next to the country choice, and its value is always seeded with
         // the dial code of the selected country.
         this.phoneField.setLabel(ScreenCanvas.strings.getMessage(54));

         // Layout
         this.countryChoice.setLabel(ScreenCanvas.strings.getMessage(226));
         // Choice indexes match the country indexes of the string tables, so getSelectedIndex can
         // be passed straight to getCountryCode and getCountryId.
         for(int i=0; i < ScreenCanvas.strings.getCountryCount(); i++) this.countryChoice.addChoice("("+ScreenCanvas.strings.getCountryCode(i)+") "+ScreenCanvas.strings.getCountryName(i));      
         
         // If the app's stored country code is not in the string tables, the index falls back to
         // 0, the first country.
         int currentCountry = ScreenCanvas.strings.indexOfCode(ScreenCanvas.app.getCountryCode());
         if (currentCountry < 0)
             currentCountry = 0;
             
         this.countryChoice.setSelectedIndex(currentCountry);
         // Changing the choice calls onAction(Widget), which reseeds the phone field and stores
         // the country in the app.
         this.countryChoice.setListener(this);
         
         // The remaining fields are only configured here. They are added to the form later, when
         // the back button builds the profile editor.
         this.genderChoice.setLabel(ScreenCanvas.strings.getMessage(55));
         this.dayField.setLabel(ScreenCanvas.strings.getMessage(56));
         this.monthField.setLabel(ScreenCanvas.strings.getMessage(57));
         this.yearField.setLabel(ScreenCanvas.strings.getMessage(58));
         this.passwordField.setLabel(ScreenCanvas.strings.getMessage(59));
         this.passwordConfirmField.setLabel(ScreenCanvas.strings.getMessage(271));
         this.passwordField.setMasked(true);
         this.passwordConfirmField.setMasked(true);
         
         // E-mail field
         this.emailField.setLabel("E-mail:");
         // Email input mode. This field's value is checked with isEmailAddress in the activation
         // step.
         this.emailField.setEmailState();
         
         // Gender choices
         this.genderChoice.addChoice(ScreenCanvas.strings.getMessage(60));
         this.genderChoice.addChoice(ScreenCanvas.strings.getMessage(61));
         
         // Default date
         this.dayField.setValue(new Integer(14));
         // Day is clamped to 1–31 and month to 1–12. Day and month are not checked against each
         // other, so 31 with month 2 can be submitted.
         this.dayField.setMinValue(new Integer(1));
         this.dayField.setMaxValue(new Integer(31));
         this.monthField.setValue(new Integer(6));
         this.monthField.setMinValue(new Integer(0x01));
         this.monthField.setMaxValue(new Integer(0x0C));
         // The default date is 14, 6, 1980. The year range is 1900–2015.
         this.yearField.setValue(new Integer(1980));
         this.yearField.setMinValue(new Integer(1900));
         this.yearField.setMaxValue(new Integer(2015));
                
         // Prefill the dial code of the selected country
         phoneField.setValue(""+ScreenCanvas.strings.getCountryCode(this.countryChoice.getSelectedIndex()));  
         // The country choice starts selected, so key -23 in keyPressed opens the country list at
         // once.
         this.countryChoice.setSelected(true);
         
         // Input modes
         this.nameField.setNormalState();
         // The phone field is numeric, while the name field uses normal text input.
         this.phoneField.setNumericState();
         
         // Regular bind
         this.addItem(this.statusItem);
         // At first only the status line, country choice and phone field are shown.
         this.addItem(this.countryChoice);
         this.addItem(this.phoneField);
                  
         // Set the alert form
		 AppSettings.Logger = new LoggerAlert(this);
   }
   
   
    
    /**
     * All submit and back handling is skipped while the progress bar is visible, so a repeated
     * press cannot start a second request. The left-button check at the end runs even then.
     */
    public final void onAction(MenuButton clickedButton) {
        if (!ScreenCanvas.progressBar.isVisible()) {

            // Set button
            if (clickedButton == submitButton) {

                // In the register step, the number must pass isPhoneNumber and begin with the
                // country's dial code. For example, with code 44, "44..." passes and "0..." is
                // rejected with an alert naming 44.
                if (step == STEP_REGISTER) {

                    if (
                        GeneralUtils.isPhoneNumber(phoneField.getValue().trim())
                    &&
                        phoneField.getValue().trim().startsWith(""+ScreenCanvas.strings.getCountryCode(this.countryChoice.getSelectedIndex()))

                            ) {

                        // Clears the string cache and the form before the waiting screen is shown.
                        ScreenCanvas.strings.clearCache();

                        // Save the phone number
                        this.phoneNumber = phoneField.getValue().trim();

                        // Clear 
                        this.clearItems();
                        // Only the status line remains. The phone number is already copied into
                        // phoneNumber for dispatch.
                        System.gc();

                        // Set up status item
                        this.statusItem.setText(ScreenCanvas.strings.getMessage(35));

                        this.addItem(this.statusItem);

                        // Move up
                        scrollBar.setPosition(0);

                        // Show signal animation
                        ScreenCanvas.progressBar.setMode((byte) 2);
                        // Progress mode 2 is used while waiting for the SMS, and the visible bar
                        // also blocks further button presses.
                        ScreenCanvas.progressBar.setVisible(true);

                        // Start registration process
                        startWorker();
                        // The worker was started just before this, so tick counting begins with
                        // this flag. The SMS goes to the entered number in "+" form, and its text
                        // is that same number. handleEvent compares its parameter against the
                        // entered number.
                        this.awaitingSms = true;


                        // Send the SMS to the entered number
                        smsSender.send("+"+this.phoneField.getValue().trim(), "+"+this.phoneField.getValue().trim());
                    } else {
                        // The alert adds the dial code of the selected country, followed by a
                        // period.
                        ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(41)+" "+ScreenCanvas.strings.getCountryCode(this.countryChoice.getSelectedIndex())+"."));
                    }

                } else {
                    // Validate passwords
                    this.password = passwordField.getValue().trim();
                    // The password is trimmed, then it must have at least 3 characters and pass
                    // isSafeText.
                    if (
                            this.password == null
                                    ||
                                            this.password.length() < 3
                                    ||
                                   !GeneralUtils.isSafeText(this.password)

                                    ) {
                        // The password alert uses message 45, the same message as the name check
                        // below.
                        ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(45)));

                    } else if (
                        this.passwordConfirmField.getValue() == null
                            ||
                        this.password.compareTo(this.passwordConfirmField.getValue()) != 0
                            ) {
                            // The confirmation is compared exactly, so "abc " against a trimmed
                            // "abc" is a mismatch.
                            ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(49)));
                    } else if (
                        this.nameField.getValue() == null || this.nameField.getValue().length() < 2
                        || !GeneralUtils.isSafeText(this.nameField.getValue())
                            ) {
                            // The name needs at least 2 characters, counted before trimming, and
                            // must pass isSafeText.
                            ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(45)));
                    } else if (!GeneralUtils.isEmailAddress(this.emailField.getValue())) {
                        // The email is the last field checked. Only when every check passes is the
                        // profile changed and a request sent.
                        ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, "Wrong E-mail address."));
                    } else {
                        // Showing the bar blocks further submits until a reply or error hides it.
                        ScreenCanvas.progressBar.setVisible(true);
                        
                        // Save data
                        ScreenCanvas.app.getProfile().setLastName(this.nameField.getValue().trim());
                        // The one name field fills both the last name and the first name.
                        ScreenCanvas.app.getProfile().setFirstName(this.nameField.getValue().trim());
                        ScreenCanvas.app.getProfile().setGender((byte)this.genderChoice.getSelectedIndex());
                        ScreenCanvas.app.getProfile().setPassword(this.password);
                        ScreenCanvas.app.getProfile().setTypeCode((byte)1);
                        // Stores the country id, not the dial code, taken at the same choice
                        // index.
                        ScreenCanvas.app.getProfile().setCode(""+ScreenCanvas.strings.getCountryId(this.countryChoice.getSelectedIndex()));
                        ScreenCanvas.app.getProfile().setEmail(this.emailField.getValue());
                        
                        // Compile birth date
                        StringBuffer dateField = new StringBuffer();
                        // Builds the birth date as day-month-year with hyphens. Day and month go
                        // through padToTwoDigits, and the year is trimmed.
                        dateField.append(GeneralUtils.padToTwoDigits(this.dayField.getValue()));
                        dateField.append("-");
                        dateField.append(GeneralUtils.padToTwoDigits(this.monthField.getValue()));
                        dateField.append("-");
                        dateField.append(this.yearField.getValue().trim());
                        
                        ScreenCanvas.app.getProfile().setBirthDate(dateField.toString().trim());
                        
                        // Service 2 receives the serial number and the profile encoded with the
                        // values just set.
                        ServiceDispatcher.enqueue(new ServiceRequest(
                                        this, 
                                        (byte)0x02, 
                                        new String[] { String.valueOf(ScreenCanvas.app.getProfile().getSerialNumber()), ScreenCanvas.app.getProfile().encode(),}
                                ) );
                    }
                }

            } else if (clickedButton == backButton) {

                    // Rebuilds the form as a profile editor, filled from the profile that reply 1
                    // decoded. Any exception during the rebuild is only printed.
                    try {
                        // Clear 
                        this.clearItems();
                        System.gc();
                        // Restores the submit button in place of the back button. submit then runs
                        // the activation-step branch, because step is no longer register.
                        this.buttons.clear();
                        this.buttons.addItem(this.submitButton);
                        this.buttons.setLeftLabel(ScreenCanvas.strings.getMessage(4));

                        // Set up item
                        this.statusItem.setHorizontalAlignment(1);
                        this.statusItem.setText(ScreenCanvas.strings.getMessage(44));

                        this.addItem(this.statusItem);

                        // The stored gender byte is used directly as the choice index, matching
                        // the setGender call on submit.
                        this.genderChoice.setSelectedIndex(ScreenCanvas.app.getProfile().getGender());

                        this.nameField.setValue(GeneralUtils.nullToEmpty(ScreenCanvas.app.getProfile().getFirstName()));
                        this.dayField.setValue(ScreenCanvas.app.getProfile().getBirthDay());
                        this.monthField.setValue(ScreenCanvas.app.getProfile().getBirthMonth());
                        this.yearField.setValue(ScreenCanvas.app.getProfile().getBirthYear());
                        // A stored email that starts with "NaN" is shown as an empty field. Any
                        // other value is shown as stored.
                        if (ScreenCanvas.app.getProfile().getEmail().startsWith("NaN"))
                            this.emailField.setValue("");
                        else
                            this.emailField.setValue(ScreenCanvas.app.getProfile().getEmail());
                        
                        this.addItem(this.nameField);
                        this.addItem(this.genderChoice);
                        this.addItem(this.dayField);
                        this.addItem(this.monthField);
                        this.addItem(this.yearField);
                        this.addItem(this.emailField);
                        
                        // Prefills the stored password. If it is not empty, the field is switched
                        // to mode 2.
                        this.passwordField.setValue(GeneralUtils.nullToEmpty(ScreenCanvas.app.getProfile().getPassword()));
                        
                        if (this.passwordField.getValue().trim().length() > 0)
                                this.passwordField.setMode((byte) 2);

                        this.addItem(this.passwordField);
                        this.addItem(this.passwordConfirmField);
                        
                        // Focus starts on the name field, the first editable item.
                        this.nameField.setSelected(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }               
            }            
        }
        
        // Left button leaves the form
        if (clickedButton == this.buttons.getLeftButton())
            leaveToMenu();
    }
    
    /**
     * Type 62 carries a country index. Every other type is treated as the result of the SMS wait,
     * and its parameter is cast to String.
     */
    public final void handleEvent(int messageType, Object messageParam) {
        
        if (messageType == 62) {
            // Country picked from the list
            Integer countryIndex = (Integer)messageParam;
            // The index comes from the country list and is used the same way as the choice index,
            // for both dial code and id.
            this.countryChoice.setSelectedIndex(countryIndex.intValue());
            this.phoneField.setValue(""+ScreenCanvas.strings.getCountryCode(this.countryChoice.getSelectedIndex()));
            ScreenCanvas.app.setCountryCode(ScreenCanvas.strings.getCountryId(this.countryChoice.getSelectedIndex()));
            repaint();
            return;
        }

        // Both the sender and the entered number are passed through stripPlus, so "+44…" and "44…"
        // compare as equal.
        String smsFrom = GeneralUtils.stripPlus((String)messageParam);
        
        // Stop waiting for the SMS
        this.awaitingSms = false;
        // Tick counting stops and resets, so a later wait starts again from zero.
        elapsedTicks = 0;
        
        // Get the entered number
        String phoneNumberStripped = GeneralUtils.stripPlus(this.phoneField.getValue().trim());
        
        // Register
        if (smsFrom != null && smsFrom.length() > 0 && phoneNumberStripped.equals(smsFrom)) {
            // Stays "Unknown" only if reading the property throws. A null result is passed to
            // TextCodec.encode as it is.
            String platform = "Unknown";
            // Wraps only the platform lookup. If the property read throws, the exception is
            // ignored and "Unknown" is sent.
            try {
                platform = System.getProperty("microedition.platform");
            } catch (Exception e) {}

            // Invoke service with phone and platform
            ServiceDispatcher.enqueue(new ServiceRequest(
                                    this, 
                                    (byte)0x00, 
                                    new String[] { phoneNumberStripped, TextCodec.encode(platform)} 
                            ) );            
        } else {
            // Sender does not match the entered number
            ScreenCanvas.progressBar.setVisible(false);

            // Includes the worker's "err" timeout, which gives a non-matching sender. The form
            // returns to the phone entry screen with an alert. The worker flag is not cleared
            // here.
            this.clearItems();

            // Set up status item
            this.statusItem.setText(ScreenCanvas.strings.getMessage(40));
            this.addItem(this.statusItem);  

            this.addItem(this.phoneField);

            // Alert
            ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(42)));
        }
    }
   
    /**
     * Chains the requests. A reply to 0 enqueues 1, and a reply to 1 either ends the flow or moves
     * to the activation step. Any other number is treated as the reply to the profile update sent
     * by submit.
     */
    public final void dispatch(byte serviceNumber, byte eventType, Object data) {
        // Reply 0 is a ";"-separated string: the user id first, then the server URL.
        if (serviceNumber == 0x00) {
            // Parse data
            DelimiterTokenizer dt = new DelimiterTokenizer((String)data, ";");
            
            // Get user id first
            String lastUserId = dt.nextToken();
            
            // Get server URL next
            String fmServerUrl = dt.nextToken();
            
            // Derive the broker URL from the server URL
            String gisBrokerUrl = fmServerUrl.substring(0, fmServerUrl.indexOf("fm-server/gateway"))+"gis-broker/gis-broker";

            // Set URL
            ScreenCanvas.app.setFmServerUrl(fmServerUrl);
            // Both URLs are set before the profile is saved, so they are kept together with the
            // new serial number.
            ScreenCanvas.app.setGisBrokerUrl(gisBrokerUrl);

            // Save last phone number
            ScreenCanvas.app.getProfile().setPhoneNumber(this.phoneNumber);
          
            // Set locally
            ScreenCanvas.app.getProfile().setSerialNumber(Long.parseLong(lastUserId));
            // The user id must be numeric, or Long.parseLong throws before anything is saved.
            ScreenCanvas.app.saveData();
                        
            // Request the profile
            ServiceDispatcher.enqueue(new ServiceRequest(this, (byte)0x01, new String[] { lastUserId }));
            
        } else if (serviceNumber == 0x01) {
            
            // Decode and fill in profile data
            String properProfile = TextCodec.decode((String)data);
            
            // Replaces the profile with the decoded reply. The status is read from that new data.
            ScreenCanvas.app.setProfileValue(properProfile);
           
            // Any status above 0 ends the flow. finished makes showNotify report 98 once the alert
            // is dismissed.
            if (ScreenCanvas.app.getProfile().getStatus() > 0) {

                // Inactive user
                ScreenCanvas.progressBar.setVisible(false);
                
                
                // Stop worker
                stopWorker();
                
                // Set lock
                finished = true;
        
                // The same message 51 is used for a non-zero status in the password dialog.
                ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(51)));
            } else {

                // Clear
                this.clearItems();
                System.gc();
                
                // Changing step makes the next submit run the profile checks instead of the phone
                // check.
                this.step = this.STEP_ACTIVATE;

                this.buttons.clear();
                // The panel now holds only the back button, which builds the profile editor.
                this.buttons.setLeftLabel(ScreenCanvas.strings.getMessage(2));
                this.buttons.addItem(this.backButton);

                this.statusItem.setHorizontalAlignment(4);
                // The activation text can be long. keyPressed scrolls it when it has more than 5
                // lines and the progress bar is hidden.
                this.statusItem.setText(ScreenCanvas.strings.getActivationText());
                this.addItem(this.statusItem);  

                // Hiding the bar here lets the back button work, since onAction ignores presses
                // while the bar is visible.
                ScreenCanvas.progressBar.setVisible(false);
            }
        } else {
            // Validation reply
            
            // Set the password now, it was fine!
            ScreenCanvas.app.getProfile().setPassword(this.password);
            
            // Set alert message
            ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_CONFIRMATION, ScreenCanvas.strings.getMessage(48)));

            // Mark as registered
            ScreenCanvas.app.setRegistered(true);

            //Save data
            ScreenCanvas.app.saveData();
            
            // Reset
            ScreenCanvas.progressBar.setVisible(false);

            // Clear
            this.clearItems();   
        }
    }
    
    /**
     * Error callback for every service number. It shows an error alert, stops the worker, and sets
     * finished, so showNotify leaves the form once the alert closes.
     */
    public final void dispatch(byte serviceNumber, byte ex, String errorMessage) {
        ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(43)));
        ScreenCanvas.progressBar.setVisible(false);
        
        // Stop worker
        stopWorker();

        // Remove progress
        finished = true;
    }
    
    /**
     * Same guard as the password dialog: no new thread is started while the flag is set.
     */
    private void startWorker() {
        if (this.running == false) {
            this.running = true;
            
            // Run
            Thread worker = new Thread(this);
            worker.start();
        }
    }
    
    private void stopWorker() {
        // The loop in run sees the cleared flag only after its current sleep ends.
        this.running = false;
    }
    
    private static void sleepQuietly(int millis) {
        try {
            // Unlike the password dialog, an interrupted sleep here prints its stack trace before
            // the loop goes on.
            Thread.sleep(millis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
        
    /**
     * Besides repainting, each tick counts toward the SMS timeout while awaitingSms is set.
     */
    public final void run() {
        
        while (this.running) {

            // Possible SMS timeout
            if (this.awaitingSms && this.elapsedTicks++ > this.timeoutTicks) {
                // Handled like an SMS from the sender "err". This does not match the entered
                // number, so the form goes back to phone entry with an alert.
                handleEvent(0, "err");
            }
            
            // Tick every quarter second
            sleepQuietly(250);
            
            repaint();
        }
    }

    /**
     * Runs each time the form is shown again, including after an alert closes. Registration is
     * checked before finished, so 97 wins when both hold.
     */
    public final void showNotify() {
        super.showNotify();
        
        if (ScreenCanvas.app.isRegistered()) {
            this.listener.handleEvent(97, null);
        } else if (this.finished) {
            this.listener.handleEvent(98, null);
        }
    }
   
     private void leaveToMenu() {
        // Used by the left button even while the progress bar is visible. It hides the bar, stops
        // the worker, and reports 6.
        ScreenCanvas.progressBar.setVisible(false);

        stopWorker();
        
        this.listener.handleEvent(6, null);
    }
    
    protected final void keyRepeated(int keyCode) {
        // Repeated keys are passed to super.keyPressed, so a held key acts like repeated presses.
        super.keyPressed(keyCode);
        int code = translateKey(keyCode);
      
	 // Scrolls only when the status text has more than 5 lines and no progress is shown. The
	 // scroll bar follows the text's scroll offset.
	 if (!ScreenCanvas.progressBar.isVisible() && this.statusItem.getLineCount() > 5) {
		if (code == -1) {
			this.statusItem.scrollUp();
			this.scrollBar.setPosition(this.statusItem.getScrollOffset());
		}							
		if (code == -6) {
			this.statusItem.scrollDown();							
			this.scrollBar.setPosition(this.statusItem.getScrollOffset());
		}
		repaint();
	 }
	}
    
    protected final void keyPressed(int keyCode) {

        super.keyPressed(keyCode);
        int code = translateKey(keyCode);
      
        if (!ScreenCanvas.progressBar.isVisible()) {
            
            // Codes -1 and -6 scroll the status text up and down, keeping the scroll bar at the
            // item's offset.
            if (this.statusItem.getLineCount() > 5) {
                if (code == -1) {
                    this.statusItem.scrollUp();
                    this.scrollBar.setPosition(this.statusItem.getScrollOffset());
                }							
                if (code == -6) {
                    this.statusItem.scrollDown();							
                    this.scrollBar.setPosition(this.statusItem.getScrollOffset());
                }   
                repaint();
            }
        }

        // Open the country list
        if (this.countryChoice != null && this.countryChoice.isEnabled() && this.countryChoice.isSelected() && code == -23) {
            ScreenCanvas.app.getDisplay().setCurrent(
                            new UnitListForm(
                                    this,
                                    ScreenCanvas.strings.getMessage(246)                                        ));   
		}    
	}  
    
    /**
     * Lets other code request a repaint of this form.
     */
    public final void refreshScreen() {
        repaint();
    }
    // WidgetListener
    public final void onAction(Widget sender) {
        // Called when the country choice changes. It replaces whatever was typed in the phone
        // field with the new dial code and stores the country id in the app.
        this.phoneField.setValue(""+ScreenCanvas.strings.getCountryCode(this.countryChoice.getSelectedIndex()));
        ScreenCanvas.app.setCountryCode(ScreenCanvas.strings.getCountryId(this.countryChoice.getSelectedIndex()));
    }

    
    
    
}
