/*
 * A dialog that asks the user to re-enter their password, then signs the session out. On save, a
 * typed value of at least three characters is first compared with the password in the stored
 * profile. A match sets the session inactive, saves, and reports 99 to the listener. A mismatch
 * instead enqueues a profile request keyed by the serial number. dispatch decodes the reply into
 * the profile and repeats the comparison against the fresh password. While the running flag is
 * set, a worker thread repaints every 250 ms so the progress indicator animates.
 */
package com.sp.app.forms;

import com.sp.app.services.ServiceRequest;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;
import lib.com.sp.common.services.ServiceDispatcher;
import lib.com.sp.common.services.ServiceListener;
import lib.com.sp.common.utils.TextCodec;

public final class PasswordChangeForm extends BaseDialog implements SelectionListener, ServiceListener, Runnable {
  
	
	 // Worker thread flag
    protected volatile boolean running = false;
    
    // Gui
    private MenuButton saveButton = new MenuButton(ScreenCanvas.strings.getMessage(3));
    /**
     * Informational text shown above the password field, with a key icon.
     */
    private WrappedText keyItem = new WrappedText(ScreenCanvas.strings.getMessage(47), ScreenCanvas.app.loadImage("key.png"));
    /**
     * The only input. Its trimmed value is compared in both onAction and dispatch.
     */
    private TextInputItem passwordField = new TextInputItem(this);
    
    /**
     * Public constructor
     * @param formHost
     */
    public PasswordChangeForm(FormHost formHost) {
        // Super gets title
        super(formHost, ScreenCanvas.strings.getMessage(0), 5);
        
        // Gui
        TitleBar.setIcon(ScreenCanvas.app.loadImage("app_icon.png"));
        // Only the save button is added to the panel. Any other button that reaches onAction falls
        // through to cancel().
        this.buttons = new LeftRightButtonPanel();
        this.buttons.addItem(this.saveButton);
        this.buttons.setListener(this);
        
        this.passwordField.setLabel(ScreenCanvas.strings.getMessage(59));     
        this.passwordField.setMasked(true);
        // Selecting the field at construction gives it focus, so the user can type at once.
        this.passwordField.setSelected(true);        
        
      
        // Add
        this.addItem(this.keyItem);
        this.addItem(this.passwordField);
        
        // Force repaint
        repaint();
    } 
    
    /**
     * Hides the progress bar and clears the worker flag before reporting 98 to the listener, so
     * nothing keeps repainting after the dialog is left.
     */
    private void cancel() {
        ScreenCanvas.progressBar.setVisible(false);
        this.stopWorker();
        
        // Go back
        listener.handleEvent(98, null);
    }
    
    public final void handleEvent(int messageType, Object messageParam) {
      
    }
    /**
     * The worker is started before the sender is checked, so repaint ticks begin even on the
     * cancel path. cancel then clears the flag again.
     */
    public final void onAction(MenuButton sender) {
        
        // Start the repaint worker
        this.startWorker();
        
        // The length check uses the trimmed value. For example, "  ab " trims to "ab", which has
        // length 2 and is rejected with an alert. No request is sent in that case.
        if (sender == this.saveButton) {
            // Validate the current field
            if (
                this.passwordField.getValue() != null
            &&
                    this.passwordField.getValue().trim().length() >= 3
                ) {

            // Compare with the stored password
            if (ScreenCanvas.app.getProfile().getPassword().compareTo(this.passwordField.getValue().trim()) == 0) {

                // Reset session
                ScreenCanvas.app.setSessionActive(false);
                // The session flag is changed before saveData, so the persisted state already
                // shows the session as inactive.
                ScreenCanvas.app.saveData();

                // Reset progress
                ScreenCanvas.progressBar.setVisible(false);
                this.stopWorker();

                // The progress bar is hidden and the worker flag cleared before this call, so the
                // listener takes over a quiet screen.
                listener.handleEvent(99, null);

            } else {

                // Show the progress circle
                ScreenCanvas.progressBar.setVisible(true);

                // Request the profile
                String[] params = new String[1];
                // The long serial number is turned into a string and sent as the single request
                // parameter.
                params[0] = ""+ScreenCanvas.app.getProfile().getSerialNumber();

                // Add service request
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte)0x01, params));
            }

            } else {

                // Show alert about wrong size
                ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(45))   ); 
            }
        } else {
            // Cancel
            cancel();
        }
    }
    
    
    // Implement service listener
    public final void dispatch(byte serviceType, byte dataType, Object data) {

		// Reply : profile response
        if (serviceType == 0x01) {

            // Any exception from the cast, the decode or the profile update is only printed. The
            // progress bar is still hidden after the try block.
            try {
                Object dprofile = null;

                // Decode and fill in profile data
                String properProfile = TextCodec.decode((String)data);

                ScreenCanvas.app.setProfileValue(properProfile);          
                
                // Only a status of 0 goes on to the password check. Any other status shows an
                // error alert instead.
                if (ScreenCanvas.app.getProfile().getStatus() == 0) {

                    // The comparison now uses the password from the freshly decoded profile, not
                    // the one held before the request.
                    if (ScreenCanvas.app.getProfile().getPassword().compareTo(this.passwordField.getValue().trim()) != 0) {
                        
                        ScreenCanvas.app.getDisplay().setCurrent(
                                new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(49))            );
                        
                    } else {
                        
                        // The password is validated... 
                        ScreenCanvas.progressBar.setVisible(false);
                        this.stopWorker();

                        // Reset session
                        ScreenCanvas.app.setSessionActive(false);
                        ScreenCanvas.app.saveData();

                        listener.handleEvent(99, null);
                    }

                } else {
                    
                    ScreenCanvas.app.getDisplay().setCurrent(
                            new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(51))            );    
                }

                // Stop the worker
                this.stopWorker();   
            } catch (Exception e) {
                // A failed reply leaves the dialog open with no alert. Only the stack trace is
                // printed.
                e.printStackTrace();
            }
        }
        
        // Reset
        ScreenCanvas.progressBar.setVisible(false);
    }    
    /**
     * Error overload of the service callback. Whatever the service number or message, it shows a
     * fixed alert and stops the progress display.
     */
    public final void dispatch(byte serviceNumber, byte extra, String errorMessage) {
        ScreenCanvas.app.getDisplay().setCurrent(
                            new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(43))            );                  
        
        // Reset
        ScreenCanvas.progressBar.setVisible(false);
        this.stopWorker();
    }
    
    // Private start and stop
    private void startWorker() {
        // The guard stops a second thread from being started while the flag is already set.
        if (this.running == false) {
            this.running = true;
            
            // Run
            Thread worker = new Thread(this);
            worker.start();
        }
    }   
    private void stopWorker() {
        // Clearing the flag does not interrupt the thread. The loop in run ends after its current
        // 250 ms sleep.
        this.running = false;
    }    
    private static void sleepQuietly(int millis) {
        // An interrupted sleep is ignored, so the loop simply goes on to its next check.
        try { Thread.sleep(millis); } catch (Exception ex) { }
    }
    /**
     * Loops for as long as the flag stays set, with one repaint per tick.
     */
    public final void run() {
        
        while (this.running) {
            
            // Tick every quarter second
            sleepQuietly(250);
            
            repaint();
        }
    }
}
