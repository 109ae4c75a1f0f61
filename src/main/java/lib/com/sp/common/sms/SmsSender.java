package lib.com.sp.common.sms;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.com.sp.common.gui.forms.FormHost;

/**
 * A class for sending sms messages.
 */
public final class SmsSender implements Runnable {
	
    //sms port number
    String port;
    //reciepient's telephone number
    String address;
    //message to send
    String text;
    //a callback to notify on success or failure
    FormHost listener = null;
	
    public SmsSender(String port){
        this.port = port;
        this.address=null;
    }

    /**
     * Creates a new sender without a port
     */
    public SmsSender() {
    	port =null;
        address=null;
    }
    
    /**
     * Message sending method
     * @param address reciepient's telephone number
     * @param text message to send
     */
    public final void send(String address, String text) {
        // The thread sends from a copy of its own, so a second send before the first thread reads
        // the address and text does not replace them.
        SmsSender copy = new SmsSender(port);
        copy.listener=listener;
        copy.address=address;
        copy.text=text;
        try
        {
            //wrap sending operations into a thread in order to avoid flow blocking
            Thread thread = new Thread(copy);
            thread.start();
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Message sending method
     * @param address reciepient's telephone number
     * @param text message to send
     * @param listener a callback to pass result to
     */
    public final void send(String address, String text, FormHost listener) {
    	// The listener stays set on this sender after the call, so later two-argument sends also
    	// report to it.
    	this.listener = listener;
        // as above, the thread sends from a copy of its own
        SmsSender copy = new SmsSender(port);
        copy.listener = listener;
        copy.address = address;
        copy.text = text;
        try {
            //wrap sending operations into a thread in order to avoid flow blocking
            Thread thread = new Thread(copy);
            thread.start();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Thread for sending an sms message
     */
    public final void run(){
        //connection string
        String url = null;
        
        //build the address, with the port if one is set
        if (port != null) {
        	url = "sms://" + address + ":" + port;
        } 
        else {
        	url = "sms://" + address;
        }
        MessageConnection smsconn = null;
        try {
        	smsconn = (MessageConnection)Connector.open(url);
 
            //preparing a message
            TextMessage smsmsg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
                smsmsg.setAddress(url);
                smsmsg.setPayloadText(text);
 
            //send; 50 reports success to the listener
            smsconn.send(smsmsg);
            // Event code 50 is reported only after send returns without throwing.
            if(listener!=null) listener.handleEvent(50, null);
        }
        catch(Throwable e)
        {
            // Any Throwable, including a bad cast or a null address, is reported to the listener
            // as event 51.
            e.printStackTrace();
            //51 reports failure to the listener
            if(listener!=null) listener.handleEvent(51, null);
        } 
 
        //close connection
        if(smsconn!=null) try{smsconn.close();} catch(IOException e){e.printStackTrace();}
    }
}
