/*
 * Builds an outgoing message from the dialog's fields and hands it to the listener. The
 * constructor, resetForNewMessage and loadMessage put the fields and the shared state
 * (attachmentData, currentLocation, target) into a starting state. After that, onAction(Widget)
 * and handleEvent fill that state from the toggles, the recipient list, the attachment picker or
 * another message's location. rebuildItems recomputes which items are listed after every such
 * change. The send button checks that a header and a body are present, then assembles the body,
 * location and image attachments and picks a subject.
 */
package com.sp.app.forms.messages;

import com.sp.app.AppSettings;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Attachment;
import com.sp.app.sobjects.Message;

import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.WidgetListener;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.ChoiceItem;
import lib.com.sp.common.gui.components.items.CheckItem;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;
import lib.com.sp.common.gui.forms.list.ScrollItemList;
import lib.com.sp.common.location.GeoLocation;

/**
 * Compose dialog for a new message or a reply. Items are rebuilt by rebuildItems whenever their
 * visibility rules change, and the send button hands the built message to the listener with event
 * 41.
 */
public final class MessageComposer extends BaseDialog implements SelectionListener, WidgetListener {
	
	private MenuButton sendButton = new MenuButton( strings.getMessage( 3 ) );
	private WrappedText titleLabel = new WrappedText( strings.getMessage( 195 )+":" );
	private TextInputItem subjectField = new TextInputItem( this );
	private TextInputItem placeField = new TextInputItem( this );
	private TextInputItem latitudeField = new TextInputItem( this, (byte)2 );
	private TextInputItem longitudeField = new TextInputItem( this, (byte)2 );
	private ChoiceItem categoryChoice = new ChoiceItem( this );
	private CheckItem locationToggle = new CheckItem( this );
	private TextInputItem prefillField = new TextInputItem( this );
	private CheckItem attachmentToggle = new CheckItem( this );
	private TextInputItem recipientField = new TextInputItem( this, (byte)4 );
	
	/**
	 * Bytes received through handleEvent code 0; they become the image attachment's data when the
	 * attachment toggle is checked at send time.
	 */
	private byte[] attachmentData = null;
	/**
	 * Filled from app.getLocation when the location toggle is checked, or from a message via event
	 * 44; a location attachment is only added while this is non-null.
	 */
	private GeoLocation currentLocation = null;
	/**
	 * First element of the params given to loadMessage or event 42; it is stored as the outgoing
	 * message's note.
	 */
	private String target = null;

	/**
	 * Listed only when non-blank, and sending is refused while it is blank.
	 */
	private WrappedText headerLabel = new WrappedText( "" );
	/**
	 * Listed only when non-blank; showNotify copies the prefill field's value into it.
	 */
	private WrappedText bodyText = new WrappedText( "" );
	private WrappedText attachmentLabel = new WrappedText( "" );
	
	/**
	 * Decides whether recipientField is listed as the first item.
	 */
	boolean isNewMessage = false;
	
	public MessageComposer( FormHost parent, String title ) {
		super( parent, title, 5 );
		buttons = new LeftRightButtonPanel();
		buttons.addItem( sendButton );
		buttons.setListener( (SelectionListener) this );
		prefillField.setLabel( strings.getMessage( 197 )+":" );
		recipientField.setLabel( strings.getMessage( 191 )+":" );
		categoryChoice.setLabel( strings.getMessage( 116 ) + ":" );
		locationToggle.setText( strings.getMessage( 193 ) );
		attachmentToggle.setText( strings.getMessage( 196 ) );		
		subjectField.setLabel( strings.getMessage( 161 ) + ":" );
		placeField.setLabel( strings.getMessage( 162 ) + ":" );
		latitudeField.setLabel( strings.getMessage( 163 ) + ":" );
		longitudeField.setLabel( strings.getMessage( 164 ) + ":" );
		// The choice index later becomes the message kind through a byte cast, so choice order
		// matters.
		for ( int i=0; i<MainMenu.intervalOptions.size(); i++ )
			categoryChoice.addChoice( (String) MainMenu.intervalOptions.elementAt( i ) );
		selectedIndex = 0;
		attachmentToggle.setListener( this );
		categoryChoice.setListener( this );
		locationToggle.setListener( this );
		recipientField.setListener( this );		
		bodyText.setVisible( false );
		isNewMessage = true;
		// isNewMessage is set true just before this, so the first build lists the recipient field.
		rebuildItems();
	}
	
	public final void showNotify() {
		super.showNotify();
		// When returning to the dialog, a non-empty prefill value becomes the body text, and the
		// rebuild makes the body row appear.
		if ( prefillField.getValue().length() > 0 ) {
			bodyText.setText( prefillField.getValue() );
			rebuildItems();
		}
	}

	public final void resetForNewMessage() {
		scrollBar.setPosition( 0 );
		this.attachmentData = null;
		this.currentLocation = null;
		this.target = null;
		selectedIndex = 0;
		subjectField.setValue( "" );
		placeField.setValue( "" );
		prefillField.setValue( "" );
		latitudeField.setValue( "" );
		longitudeField.setValue( "" );
		attachmentLabel.setText( "" );
		bodyText.setText( "" );		
		attachmentToggle.setChecked( false );
		locationToggle.setChecked( false );	
		prefillField.setSelected( false );
		placeField.setSelected( false );
		latitudeField.setSelected( false );
		longitudeField.setSelected( false );
		recipientField.setSelected( true );
		attachmentToggle.setSelected( false );
		locationToggle.setSelected( false );
		isNewMessage = true;
		rebuildItems();
		// The value is set after the rebuild; it goes onto the same item object that the rebuilt
		// list already holds.
		recipientField.setValue( strings.getMessage( 282 ) );		
	}
	
	/**
	 * params needs at least two elements (target, header); a third, if present, becomes the
	 * subject. As a reply, no recipient field is listed.
	 */
	public final void loadMessage( String[] params ) {
		scrollBar.setPosition( 0 );
		this.attachmentData = null;
		this.currentLocation = null;
		this.target = null;
		selectedIndex = 0;
		subjectField.setValue( "" );
		placeField.setValue( "" );
		prefillField.setValue( "" );
		latitudeField.setValue( "" );
		longitudeField.setValue( "" );
		attachmentLabel.setText( "" );
		recipientField.setValue( "" );
		bodyText.setText( "" );		
		attachmentToggle.setChecked( false );
		locationToggle.setChecked( false );	
		prefillField.setSelected( false );
		placeField.setSelected( false );
		latitudeField.setSelected( false );
		longitudeField.setSelected( false );
		attachmentLabel.setSelected( false );
		recipientField.setSelected( true );
		attachmentToggle.setSelected( false );
		locationToggle.setSelected( false );
		target = params[0];
		headerLabel.setText( params[1] );
		if ( params.length == 3 ) {
			subjectField.setValue( params[2] );
		}
		isNewMessage = false;
		rebuildItems();
		// With a non-blank header, the rebuilt list starts with headerLabel then subjectField, so
		// index 1 selects the subject.
		selectedIndex = 1;
		subjectField.setSelected( true );
		
	}
	
	// Rebuilds the item list, keeping the current selection
	private void rebuildItems() {
		// The selection is restored by position, not by item: if unchecking the location toggle
		// drops three fields, the same index can land on a different item.
		int index = this.selectedIndex;
		clearItems();
		if ( isNewMessage ) {
			addItem( recipientField );
		}
		if ( headerLabel.getText().trim().length() > 0 ) {
			addItem( headerLabel );
		}
		addItem( subjectField );
		addItem( prefillField );
		if ( bodyText.getText().trim().length() > 0 ) {
			addItem( bodyText );
		}
		addItem( titleLabel );	
		addItem( locationToggle );	
		if ( locationToggle.isChecked() ) {
			addItem( placeField );
			addItem( latitudeField );
			addItem( longitudeField );	
		}
		addItem( attachmentToggle );	
		// The attachment name row appears only after handleEvent code 0 has set a name while the
		// toggle is checked.
		if ( attachmentToggle.isChecked() && attachmentLabel.getText().length() > 0 ){
			addItem( attachmentLabel );
		}
		selectedIndex = index;
		repaint();		
	}
	
	
	/**
	 * Overwrites the subject only when it is blank or starts with "No subject" or "NaN", so a
	 * typed subject survives. Text longer than 12 characters keeps its first 11 plus "...":
	 * "Meeting at the park" becomes "Meeting at ...". Text of exactly 12 characters is kept whole.
	 */
	private void autoSubject( String newAutoSubject ) {
		if ( subjectField.getValue().trim().length() == 0 
				|| subjectField.getValue().startsWith( "No subject" ) 
				|| subjectField.getValue().startsWith( "NaN" ) ) {
			if ( newAutoSubject.length() > 12 )
				subjectField.setValue( newAutoSubject.substring( 0, 11 ) + "..." );
			else if ( newAutoSubject.length() > 0 )
				subjectField.setValue( newAutoSubject );
		}
	}
	
	public final void onAction( MenuButton button ) {
		// The left button leaves without sending.
		if ( button == buttons.getLeftButton() ) {
			exitForm();
		} else {
			try {
				// Create message
				if ( headerLabel.getText().trim().length() < 1 ) {
					app.getDisplay()
					.setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, strings.getMessage( 248 ) ) );
					return;	
				} else if ( bodyText.getText().trim().length() < 1 ) {
					app.getDisplay()
					.setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, "Please write some text in this message." ) );
					return;	
				} else {
					Message message = new Message();
					// Default subject
					autoSubject( "No subject" );
					message.setCreatedTime( System.currentTimeMillis() );
					// The kind is the selected category index, matching the order filled in by the
					// constructor.
					message.setKind( (byte) categoryChoice.getSelectedIndex() );
					
					// Add body
					if ( bodyText.getText().trim().length() > 0 ) {
						Attachment body = Attachment.create( (byte)0, false, false );
						body.setBody( bodyText.getText().trim() );
						message.addAttachment( body );	
						// Derive the subject from the body text
						autoSubject( bodyText.getText().trim() );
					}												
					// Add location
					if ( locationToggle.isChecked() && currentLocation != null ) {
						Attachment location = Attachment.create( (byte)1, true, true );
						GeoLocation mItem = this.currentLocation;
						// A trimmed place text longer than 2 characters is written onto the same
						// GeoLocation object held in currentLocation, because mItem is that
						// reference.
						if ( placeField.getValue().trim().length() > 2 ) {
							mItem.setAddress( placeField.getValue().trim() );
							autoSubject( placeField.getValue() );
						}
						location.setLocation( mItem );
						message.addAttachment( location );
					}					
					// Image
					if ( attachmentToggle.isChecked() ) {
						Attachment image = Attachment.create( (byte)4, true, true );
						image.setPosition( (byte)0 );
						image.setDescription( "NaN" );
						image.setData( attachmentData );
						message.addAttachment( image );
					}									
					// The note carries the target chosen through loadMessage or the recipient
					// list.
					message.setNote( target );
					// Subject check
					if ( subjectField.getValue().trim().length() != 0 ) {
						subjectField.getValue().startsWith( "No subject" );
					}
					if ( AppSettings.debugEnabled )
						AppSettings.Logger.appendLog( "sendMessage(1)->" + subjectField.getValue() );					
					// The trimmed subject becomes the message text.
					message.setText( subjectField.getValue().trim() );
					
					// Send
					this.listener.handleEvent( 41, message );		
					markHidden();
				}
				// Reached only after a send, because both validation branches return. Any
				// exception is printed and leaves the dialog shown.
				exitForm();				
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			
		}
	}	
	
	/**
	 * The listener set here receives forwarded events and sent messages, and exitForm returns to
	 * it.
	 */
	public final void setParent( FormHost parent ) {
		this.listener = parent;
	}	
	
	/**
	 * Header and body are cleared so the next open does not show the previous recipient or text.
	 */
	private void exitForm() {
		headerLabel.setText( "" );
		bodyText.setText( "" );
		markHidden();
		app.getDisplay().setCurrent( listener.getDisplayable() );
		listener.refresh();
	}
	
	/**
	 * Whatever the code, including codes forwarded to the listener, this dialog is made current
	 * again at the end.
	 */
	public final void handleEvent( int code, Object args ) {		
		switch ( code ) {
			case 0:
				// A null result unchecks the attachment toggle, so no image attachment is sent.
				if ( args != null ) {
					attachmentData = (byte[]) args;
					attachmentLabel.setText( MainMenu.infoForm.getAttachmentName() );
				} else {
					attachmentToggle.setChecked( false );
				}
				rebuildItems();
			break;
			case 42:
				// Same layout as loadMessage: target first, header text second.
				String[] params = (String[]) args; 
				target = params[0];
				headerLabel.setText( params[1] );
				rebuildItems();				
			break;
			case 43:
				// Ignore. 
			break;
			case 44:
				Message sos = (Message) args;
				currentLocation = sos.findLocation();
				// An address starting with "NaN" is not copied into the place field, but the
				// coordinates still are.
				if ( !currentLocation.getAddress().startsWith( "NaN" ) ) {
					placeField.setValue( currentLocation.getAddress() );
				}
				latitudeField.setValue( "" + currentLocation.getLatitude() );
				longitudeField.setValue( "" + currentLocation.getLongitude() );				
			break;
			default:
				listener.handleEvent( code, args );
			break;
		}
		app.getDisplay().setCurrent( this );
	}
	
	/**
	 * Always ends with rebuildItems, so place and coordinate fields appear or disappear as the
	 * toggles change.
	 */
	public final void onAction( Widget item ) {
		if ( item == locationToggle ) {
			if ( locationToggle.isChecked() ) {
				currentLocation = app.getLocation();
				currentLocation = app.getLocation();
				if ( !currentLocation.getAddress().startsWith( "NaN" ) ) {
					placeField.setValue( currentLocation.getAddress() );
				}
				latitudeField.setValue( "" + currentLocation.getLatitude() );
				longitudeField.setValue( "" + currentLocation.getLongitude() );
			}
		}
		else if ( item == attachmentToggle ) {
			if ( attachmentToggle.isChecked() ) {
				// Passes this dialog to the picker; handleEvent code 0 is where the picked bytes
				// and name are stored.
				MainMenu.infoForm.pickAttachment( this );
			}
		}
		else if ( item == recipientField ) {
				((ScrollItemList)MainMenu.recipientsForm)
				.setItems( MainMenu.friends );
				// The list is opened in mode 42 with this dialog attached; handleEvent code 42
				// reads the chosen target and header.
				MainMenu.recipientsForm.setActionMode( (byte)42, this );
				app.getDisplay()
				.setCurrent( MainMenu.recipientsForm );
				MainMenu.recipientsForm.refresh();				
		}
		rebuildItems();
	}
}
