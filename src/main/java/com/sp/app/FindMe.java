/*
 * Runs the application's lifecycle. The constructor loads AppSettings, applies the descriptor
 * properties and the saved theme, opens the SMS connection on the configured port, and starts a
 * background thread that loads the language bundle. When that thread finishes it posts event 5,
 * and showMainScreen then shows the sign-up form or the main menu, or the password form first
 * while a session is active. An incoming SMS starts a single receiver thread that reads one
 * message and passes its text to whichever form exists. destroyApp and exitApp both save the
 * settings, close the connection and stop the services.
 */
package com.sp.app;

import com.sp.app.forms.Navigator;
import com.sp.app.forms.PasswordChangeForm;
import com.sp.app.forms.SignUpForm;
import com.sp.app.forms.menu.MainMenu;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import lib.com.sp.common.gui.GuiManager;
import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.lang.LocaleResources;
import lib.com.sp.common.services.ServiceDispatcher;

/**
 * MIDlet entry point that also receives SMS on the configured port and acts as FormHost for the
 * forms. At most one form among menuForm, passwordForm and signUpForm drives startup; signUpForm is
 * only set while the user is unregistered.
 */
public class FindMe extends MIDlet implements MessageListener, Runnable, FormHost {
    
    private final AppSettings settings;
    private final Navigator navigator;
    
    /**
     * Opened in the constructor; receive is called on it only from run.
     */
    MessageConnection smsConnection;
    Message incomingMessage;
    Thread receiverThread;
    /**
     * Written by the receiver thread and passed to a form as the event object.
     */
    String lastPayload;
    
    /**
     * Set by showMainScreen and read by the receiver thread, which waits until menuForm or
     * signUpForm is non-null.
     */
    MainMenu menuForm = null;
    PasswordChangeForm passwordForm = null;
    SignUpForm signUpForm = null;
    /**
     * Set only by event 100, so pauseApp can tell a pause the app asked for from one the system
     * imposed.
     */
    boolean paused = false;
    
    ServiceDispatcher services = null;
    
    public FindMe() {
        String regUrl= "http://203.0.113.10/reg-gateway/gateway";
        String smsPort = "50000";
        String version = "1.4.4";
        int defCountry = 371;
        
        // The JAD may point the registration gateway at another server; the constant is the default.
        if (getAppProperty("Reg-Gateway-URL") != null) regUrl = getAppProperty("Reg-Gateway-URL");
        
        // The three reads run in order in one try, so if a later one throws, the earlier ones keep
        // what they read. defCountry keeps its default when DefCodArea is missing or not an
        // integer.
        try {
            
            version =  getAppProperty("MIDlet-Version");
            smsPort = getAppProperty("SMS-Notify-Port");
            defCountry = Integer.valueOf(getAppProperty("DefCodArea")).intValue();
        } catch (Exception ex) { ex.printStackTrace();}
        
        // Set before loadData so its debug prints stay off.
        AppSettings.debugEnabled = false;
        
        settings = AppSettings.getInstance(this, 1);
        // These fields are not in the saved record, so loadData leaves the values set here in
        // place.
        settings.setRegGatewayUrl(regUrl);
        settings.setVersion(version);
        settings.setSmsPort(smsPort);
        
        settings.loadData();
        
        // Runs only when no country was saved; setCountryCode also replaces the loaded location
        // with that country's default.
        if (settings.getCountryCode() == -1) settings.setCountryCode(defCountry);
        
        Theme theme = Theme.forPalette(settings.getThemeIndex());
        
        GuiManager.setTheme(theme);
        
        if (smsConnection == null) {
            try {
                
                // The listener is set right after opening, so notifyIncomingMessage can fire from
                // here on. A failure is printed and leaves smsConnection null, which both exit
                // paths check.
                smsConnection = (MessageConnection) Connector.open("sms://:" + settings.getSmsPort());
                smsConnection.setMessageListener(this);
                
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        
        // Needs the port set above; it marks the settings ready when the push registry lists this
        // exact connection string.
        checkPushRegistration();
        
        navigator = new Navigator(this);
        
        GuiManager.setSettings(settings);
        GuiManager.init();
        
        // Returns at once, and the main screen appears only when the thread posts event 5, so
        // navigator and GuiManager must be ready before this call.
        loadResources(this);
        
        this.services = new ServiceDispatcher();
    }
    
    
    /**
     * Called by the platform, so unlike exitApp it does not call notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        settings.saveData();
        
        if (smsConnection != null ) {
            try {
                smsConnection.close();
            } catch (IOException e) {}
        }
       smsConnection = null;
       
       // stop the services
       services.stop();
    }
    
    /**
     * On the first start all three forms are still null while resources load, so only the
     * navigator is made current and showMainScreen switches the screen later. Any exception here
     * ends the application.
     */
    protected void startApp() throws MIDletStateChangeException {
        
        try {
            
            paused = false;
            
            if (settings.isSessionActive() && passwordForm != null) {
                
                navigator.showForm(passwordForm, 20);
                
            } else if (menuForm != null) {
                
                navigator.showForm(menuForm, 20);
                
            } else if (signUpForm != null) {
                
                navigator.showForm(signUpForm, 20);
            }
            
            settings.getDisplay().setCurrent(navigator);
            
        } catch (Exception ex) {
            
            notifyDestroyed();
        }
    }
    
    /**
     * When the system pauses the app without event 100 having set paused, the app asks at once to
     * be resumed.
     */
    protected void pauseApp() {
        
        try {
            if (!paused)  resumeRequest();
            
        } catch (Exception ex) {}
    }
    
    // ---------- FormHost Interface Methods -----------------
    
    public final void handleEvent(int event, Object obj) {
        
        // Codes 97 and 5 rebuild the main screen, 100 pauses the app and clears the display, 99
        // restarts and shows the existing menu, and any other code exits the application.
        if (event == 97) {
            
            showMainScreen();
            
        } else if (event == 5) {
            
            // resources loaded
            showMainScreen();
            
        } else if (event == 100) {
            
            paused = true;
            
            notifyPaused();
            
            settings.getDisplay().setCurrent(null);
            
        }  else if (event == 99) {
            
            // Relies on showMainScreen having already created menuForm.
            menuForm.startRunning();
            
            settings.getDisplay().setCurrent(menuForm);
            
        } else exitApp();
    }
    
    public final AppSettings getApp() { return settings; }
    
    public final Displayable getDisplayable() { return null; }
    
    public final void exitApp() {
        
        settings.saveData();
        
        if (smsConnection != null) {
            
            try {
                
                smsConnection.close();
            } catch (IOException e) { }
            
        }
        
        smsConnection = null;
        
        // stop the services
        services.stop();
        
        notifyDestroyed();
    }
    
    public final void refresh() {}
    
    
    // --- Main Result Methods ----
    
    public final void showMainScreen() {
        
        // Needs the language bundle, so it runs only after the loadResources thread has set it,
        // and on that thread when reached through event 5. Each call builds a new MainMenu or
        // SignUpForm.
        try {
            
            GuiManager.setSettings(settings);
            GuiManager.init();
            
            // set language default phone number value
            settings.setPhoneNumber( settings.getLanguageBundle().getMessage(0));
            
            navigator.refresh();
            
            if (settings.isRegistered()) {
                
                // Clearing signUpForm sends later incoming SMS to menuForm in run().
                signUpForm = null;
                
                menuForm = new MainMenu(this);
                
                if (settings.isSessionActive()) {
                    
                    // Only in this branch is passwordForm replaced; otherwise a previous one stays
                    // referenced for startApp.
                    passwordForm = new PasswordChangeForm(this);
                    
                    settings.getDisplay().setCurrent(passwordForm);  // directly to password form
                    
                } else {
                    
                    menuForm.startRunning();
                    
                    settings.getDisplay().setCurrent(menuForm);
                }
                
            } else {
                
                signUpForm = new SignUpForm(this, settings.getLanguageBundle().getMessage(52), settings.getSmsPort());
                
                settings.getDisplay().setCurrent(signUpForm);
            }
            
        } catch(Exception ex) { ex.printStackTrace(); }
    }
    
    /**
     * listConnections(false) returns every connection registered for this suite, not only those
     * with waiting input. Only an exact string match marks the settings ready, and nothing here
     * clears that flag.
     */
    private void checkPushRegistration() {
        
        String ref = "sms://:" +  settings.getSmsPort();
        
        String[] list = PushRegistry.listConnections(false);
        
        for (int i=0; i<list.length; i++) {
            
            if (list[i].compareTo(ref) == 0) {
                
                settings.setReady(true);
            }
        }
    }
    
     /*
      *  The incoming message event handler.
      *  This handler should be registered with the MessageConnection object,
      *  using the <code>setMessageListener</code> method.
      *
      *  @param conn The MessageConnection corresponding to the message
      */
    
    public void notifyIncomingMessage(MessageConnection conn) {
        
        // Runs on the messaging system's thread, so the blocking receive happens on a new thread.
        // While one receiver thread runs, further notifications start none. Each thread calls
        // receive once, so a message notified in the meantime is read only when a later
        // notification starts a new thread.
        if(AppSettings.debugEnabled) { System.out.println("FindMe.notifyIncomingMessage()->"); }
        
        if (receiverThread == null) {
            
            receiverThread = new Thread(this);
            
            receiverThread.start();
        }
    }
    
    public void run() {
        
        try {
            
            incomingMessage = smsConnection.receive();
            
            if (incomingMessage != null) {
                
                incomingMessage.getAddress();
                
                if (incomingMessage instanceof TextMessage) {
                    
                    lastPayload=((TextMessage)incomingMessage).getPayloadText();
                    
                } else {
                    
                    // A binary payload becomes two lowercase hex digits per byte, each followed by
                    // a space: bytes 0x0A and 0xFF give "0a ff ".
                    StringBuffer buffer = new StringBuffer();
                    byte[] packet = ((BinaryMessage)incomingMessage).getPayloadData();
                    
                    for(int i = 0 ; i < packet.length; i++) {
                        
                        int value = (packet[i] & 0xFF);
                        
                        // toHexString gives a single digit for values below 16, so a leading zero
                        // keeps each byte at two digits.
                        if(value < 16) { buffer.append("0"); }
                        
                        buffer.append(Integer.toHexString(value)); buffer.append(' ');
                    }
                    
                    lastPayload = buffer.toString();
                }
            }
            
            // The sign-up form takes the payload directly; otherwise the thread polls once a
            // second until a form exists.
            if (signUpForm != null) { // no menu is visible
                
               signUpForm.handleEvent(0, lastPayload);
                
            } else {
                
               // wait until the menuForm is instantiated
               // (or the signUpForm of an unregistered user, which drops the message)
               while (menuForm == null && signUpForm == null) {
                  
                  try {
                  
                     Thread.sleep(1000);
                     
                  } catch (InterruptedException ie) { }
                  
               }
               
               // If a sign-up form appeared instead, the payload is not delivered.
               if (menuForm != null) menuForm.handleEvent(47, lastPayload);
            }
            
        } catch(Exception ex) { ex.printStackTrace(); }
        
        // Cleared even after an exception, so the next notification can start a new receiver.
        receiverThread = null;
    }
    
    /**
     * Runs on its own thread and matches the language by lowercased prefix, so "LV" or "lv_LV"
     * picks Latvian and any unmatched code gets English. After loading it posts event 5, so
     * showMainScreen runs on this thread. If loading throws, the exception is printed and event 5
     * is never posted.
     */
    private void loadResources(final FormHost formHost) {
        
        new Thread() {
            
            public final void run() {
                
                try {
                    
                    String locale =  settings.getLanguageCode();
                    
                    if(AppSettings.debugEnabled) { System.out.println("Application(locale)->" + locale); }
                    
                    // The saved language (default "en"; setLanguageBundle keeps it) picks the bundle.
                    if (locale.toLowerCase().startsWith("ru")) {
                        
                        settings.setLanguageBundle(new LocaleResources("ru", "Russian", (byte) 2));
                        
                    } else if (locale.toLowerCase().startsWith("lv")) {
                        
                        settings.setLanguageBundle(new LocaleResources("lv", "Latvian", (byte) 3));
                        
                    } else if (locale.toLowerCase().startsWith("lt")) {
                        
                        settings.setLanguageBundle(new LocaleResources("lt", "Lithuanian", (byte) 6));
                        
                    } else if (locale.toLowerCase().startsWith("bg")) {
                        
                        settings.setLanguageBundle(new LocaleResources("bg", "Bulgarian", (byte) 5));
                        
                    } else {
                        
                        settings.setLanguageBundle(new LocaleResources("en", "English", (byte) 0));
                    }
                    
                    // setLanguageBundle above has already copied the bundle's code back into the
                    // settings before the resources are loaded.
                    settings.getLanguageBundle().loadResources();
                    
                    formHost.handleEvent(5, null);
                    
                } catch (Exception ex) {
                    
                    System.out.println("LoadResources().Exception->");
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
