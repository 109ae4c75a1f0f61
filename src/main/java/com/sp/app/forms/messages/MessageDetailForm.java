/*
 * Shows one message as a scrolling block of wrapped text with a button menu that depends on the
 * message, and turns button presses into navigation to other screens. showMessage must run before
 * the form is used: it stores the host, the map event code and the message, builds the text from
 * the caption, body and attachments, and picks which menu buttons appear. onAction then reads the
 * stored message to reply, forward, bookmark, open the map or raise confirmation alerts.
 * handleEvent passes events from child screens up to the host.
 */
package com.sp.app.forms.messages;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.ConfirmAlert;
import com.sp.app.forms.bookmarks.BookmarkList;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Attachment;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.Person;

import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.BaseAlert;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.list.ScrollItemList;
import lib.com.sp.common.utils.GeneralUtils;

public final class MessageDetailForm extends BaseAlert implements SelectionListener
{
	// Instance members
	private MenuButton mapButton;
	private MenuButton replyButton;
	private MenuButton helpButton;
	private MenuButton infoButton;
	private MenuButton forwardButton;
	private MenuButton bookmarkButton;
	/**
	 * Static, so every instance of this form shares it: each showMessage call replaces it, and
	 * onAction acts on the last message shown by any instance.
	 */
	private static Message message;
	/**
	 * Stays -1 from the constructor until showMessage supplies a code; the map button passes it
	 * unchanged to the map form's handleEvent.
	 */
	int mapEventCode;

	/**
	 * Initializes a new instance of the <code>MessageDetailForm</code> class.
	 */
	public MessageDetailForm()
	{
		super( ScreenCanvas.strings.getMessage( 32 ) );
		this.mapEventCode = -1;
		this.mapButton = new MenuButton( ScreenCanvas.strings.getMessage( 27 ) );
		this.replyButton = new MenuButton( ScreenCanvas.strings.getMessage( 244 ) );
		this.helpButton = new MenuButton( ScreenCanvas.strings.getMessage( 10 ) );
		this.infoButton = new MenuButton( ScreenCanvas.strings.getMessage( 190 ) );
		this.forwardButton = new MenuButton( ScreenCanvas.strings.getMessage( 223 ) );
		this.bookmarkButton = new MenuButton( ScreenCanvas.strings.getMessage( 16 ) );
		// The inherited button panel reports presses to onAction because this form registers
		// itself as the listener; showMessage refills the panel on each call.
		this.buttons = new LeftRightButtonPanel();
		this.buttons.setListener( this );
	}

	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.forms.FormHost#handleEvent(int, java.lang.Object)
	 */
	public void handleEvent( int eventCode, Object eventData )
	{
		// Relays events from child screens to the host; listener is assigned in showMessage, so
		// this relies on that call having run first.
		this.listener.handleEvent( eventCode, eventData );
	}

	/**
	 * Rebuilds the text and the buttons from the given message each call; mapEventCode is kept in the field
	 * and later passed to the map form with the point.
	 */
	public void showMessage( FormHost formHost, Message message, int mapEventCode )
	{
		boolean hasAlarmAttachment = false;
		// The host, map code and message are stored before any text or button is built, since
		// onAction and handleEvent later read these fields.
		this.listener = formHost;
		this.mapEventCode = mapEventCode;
		this.message = message;

		StringBuffer sb = new StringBuffer();

		sb.append( this.message.getCaption() );
		sb.append( "\n" );
		// Body text is skipped when null or when it begins with "NaN"; for caption "Ann" and text
		// "Hi" the buffer holds "Ann\nHi\n" at this point.
		if( message.getText() != null && !message.getText().startsWith( "NaN" ) )
		{
			sb.append( message.getText() );
			sb.append( "\n" );
		}
		for( int i = 0; i < message.getAttachments().size(); i++ )
		{
			Attachment attachment = (Attachment)message.getAttachments().elementAt( i );
			if( AppSettings.debugEnabled )
			{
				AppSettings.Logger.appendLog( "getType()->" + attachment.getType() );
			}

			// Each attachment adds text by its type, so several attachments of one type each add
			// their own text; types not listed here add nothing.
			switch( attachment.getType() )
			{
				case 0:
					sb.append( attachment.getBody() );
					sb.append( "\n" );
					break;
				case 1:
					// The address comes from the message's location, not from this attachment, and
					// is added only when it is non-null, non-empty and does not start with "NaN".
					if( this.message.findLocation().getAddress() != null && !this.message.findLocation().getAddress().startsWith( "NaN" ) && this.message.findLocation().getAddress().length() > 0 )
					{
						sb.append( this.message.findLocation().getAddress() );
						sb.append( "\n" );
					}
					break;
				case 2:
					sb.append( "Post Reference:" );
					sb.append( "\n" );
					sb.append( attachment.getValue() );
					sb.append( "\n" );
					break;
				// Types 8 and 9 write string 261, the caption and string 262 or 263 with no
				// trailing newline, and set the flag that switches the button rules below.
				case 8:
					sb.append( ScreenCanvas.strings.getMessage( 261 ) );
					sb.append( " " );
					sb.append( message.getCaption() );
					sb.append( " " );
					sb.append( ScreenCanvas.strings.getMessage( 262 ) );
					hasAlarmAttachment = true;
					break;
				case 9:
					sb.append( ScreenCanvas.strings.getMessage( 261 ) );
					sb.append( " " );
					sb.append( message.getCaption() );
					sb.append( " " );
					sb.append( ScreenCanvas.strings.getMessage( 263 ) );
					hasAlarmAttachment = true;
					break;
				default:
			}
		}

		// A blank line separates the content from the creation time, which always ends the text,
		// e.g. "Ann\nHi\n\n" followed by the formatted time.
		sb.append( "\n" );
		sb.append( GeneralUtils.formatDateTime( message.getCreatedTime() ) );
		this.messageItem = new WrappedText( sb.toString() );
		this.messageItem.setFont( ScreenCanvas.theme.getLabelFont() );
		this.messageItem.setWidth( ScreenCanvas.getContentWidth() );
		this.messageItem.setX( ScreenCanvas.theme.getMarginLeft() + 5 );
		this.messageItem.setY( ScreenCanvas.theme.getTitleHeight() + 5 );

		// The line count is read only after font and width are set, and the item list is cleared
		// so a reused form shows just the new message.
		this.scrollBar.setTotal( this.messageItem.getLineCount() );
		this.clearItems();
		this.addItem( this.messageItem );

		// The menu is rebuilt from empty on each call; the map button appears only when the
		// message has a location, which the map branch of onAction depends on.
		this.buttons.clear();
		if( message.findLocation() != null )
		{
			this.buttons.addItem( this.mapButton );
		}

		// Sender differs from the own profile and no alarm attachment: reply, forward and info.
		// With an alarm attachment, KIND_ALARM_B gets reply and KIND_ALARM_A gets forward then
		// reply. Every other case, such as the own profile's message without an alarm or an alarm
		// of another category, gets bookmark. Help is always last.
		if( ScreenCanvas.app.getProfile().getSerialNumber() != message.getContactId() && !hasAlarmAttachment )
		{
			this.buttons.addItem( this.replyButton );
			this.buttons.addItem( this.forwardButton );
			this.buttons.addItem( this.infoButton );
		}
		else if( ( hasAlarmAttachment ) && message.getCategory() == Message.KIND_ALARM_B )
		{
			this.buttons.addItem( this.replyButton );
		}
		else if( ( hasAlarmAttachment ) && message.getCategory() == Message.KIND_ALARM_A )
		{
			this.buttons.addItem( this.forwardButton );
			this.buttons.addItem( this.replyButton );
		}
		else
		{
			this.buttons.addItem( this.bookmarkButton );
		}

		this.buttons.addItem( this.helpButton );
	}

	public void showNotify()
	{
		super.showNotify();
		// Hides the shared progress bar once the base class has handled being shown.
		ScreenCanvas.progressBar.setVisible( false );
	}

	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.components.buttons.SelectionListener#onAction(lib.com.sp.common.gui.components.buttons.MenuButton)
	 */
	public void onAction( MenuButton button )
	{
		// Branches that return early skip the panel reset at the end; bookmark, map and the
		// panel's own left and right buttons fall through to it.
		if( button == this.bookmarkButton )
		{
			MainMenu.activeForm = this;
			// The bookmark target is a new Message built from the shared message, so later
			// showMessage calls do not change it.
			BookmarkList.selectedItem = new Message( message );
			( (ScrollItemList)MainMenu.recipientsForm ).setItems( MainMenu.friends );
			// The recipient list is filled with the friends list and given action mode 27 with
			// this form as caller, then shown and refreshed.
			MainMenu.recipientsForm.setActionMode( (byte)27, this );
			ScreenCanvas.app.getDisplay().setCurrent( MainMenu.recipientsForm );
			( (BaseForm)MainMenu.recipientsForm ).refresh();
		}
		else if( button == this.replyButton )
		{
			if( this.message != null )
			{
				// A friend with the message's contact id supplies the name and serial for the
				// recipient id; otherwise the caption and contact id are used, e.g. contact 42
				// gives "u42".
				Person p = MainMenu.findFriend( this.message.getContactId() );
				String lastName = null;
				String firstName = null;
				String recipId = null;
				if( p != null )
				{
					firstName = p.getFirstName();
					recipId = "u" + p.getSerialNumber();
				}
				else
				{
					firstName = this.message.getCaption();
					recipId = "u" + this.message.getContactId();
				}

				if( recipId.length() < 1 )
				{
					ScreenCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage( 245 ) ) );
				}
				else
				{
					String[] detail = new String[3];
					detail[0] = recipId;
					detail[1] = firstName;
					// The composer receives recipient id, name and subject in that order; the
					// subject is "Re:" plus the message text.
					detail[2] = "Re:" + this.message.getText();
					MainMenu.messageComposer.setParent( this );
					MainMenu.messageComposer.loadMessage( detail );
					ScreenCanvas.app.getDisplay().setCurrent( MainMenu.messageComposer );
				}
			}
			else
			{
				ScreenCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage( 136 ) ) );
			}
			this.buttons.reset();
			return;
		}
		else if( button == this.forwardButton )
		{
			// With no friend for this contact id, a Person is built from the contact id and
			// caption and sent to the host as event 65; with a friend, an error alert naming its
			// phone number is shown instead.
			Person p = MainMenu.findFriend( this.message.getContactId() );

			if( p == null )
			{
				p = new Person();
				p.setSerialNumber( this.message.getContactId() );
				p.setFirstName( this.message.getCaption() );
				MainMenu.activeForm = this;
				this.listener.handleEvent( 65, p );
			}
			else
			{
				ScreenCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, p.getPhoneNumber() + " " + ScreenCanvas.strings.getMessage( 94 ) ) );
			}
			this.buttons.reset();
			return;
		}
		else if( button == this.infoButton )
		{
			if( this.message != null )
			{
				Person p = MainMenu.findFriend( this.message.getContactId() );
				// The prompt uses strings 189, 190 and 207 unless the contact is a friend, in
				// which case it ends with the friend's first name; the alert gets code 37 and this
				// form as host.
				String message = ScreenCanvas.strings.getMessage( 189 ) + " " + ScreenCanvas.strings.getMessage( 190 ) + " " + ScreenCanvas.strings.getMessage( 207 );
				if( p != null )
				{
					message = ScreenCanvas.strings.getMessage( 189 ) + " " + ScreenCanvas.strings.getMessage( 190 ) + ": " + p.getFirstName() ;
				}
				ScreenCanvas.app.getDisplay().setCurrent( new ConfirmAlert( this, ScreenCanvas.strings.getMessage( 198 ), message, ScreenCanvas.app.loadImage( "al_quest.png" ), 37 ) );
			}
			else
			{
				ScreenCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage( 136 ) ) );
			}
			this.buttons.reset();
			return;
		}
		else if( button == this.helpButton )
		{
			if( this.message != null )
			{
				Person p = MainMenu.findFriend( this.message.getContactId() );
				String message = ScreenCanvas.strings.getMessage( 189 ) + " " + ScreenCanvas.strings.getMessage( 208 );
				if( p != null )
				{
					message = ScreenCanvas.strings.getMessage( 189 ) + " " + ScreenCanvas.strings.getMessage( 209 ) + ": " + p.getFirstName();
				}
				// Same pattern as info, with title string 199, prompt strings 189 plus 208 or 209,
				// and code 34.
				ScreenCanvas.app.getDisplay().setCurrent( new ConfirmAlert( this, ScreenCanvas.strings.getMessage( 199 ), message, ScreenCanvas.app.loadImage( "al_quest.png" ), 34 ) );
			}
			else
			{
				ScreenCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage( 136 ) ) );
			}
			this.buttons.reset();
			return;
		}
		else if( button == this.mapButton )
		{
			// No null check on findLocation because the map button exists only for messages with a
			// location; the map form gets this form as parent before it is shown, then receives
			// the stored map code and the point.
			LatLon point = message.findLocation().toGisItem();
			MainMenu.mapForm.setParent( this );
			ScreenCanvas.app.getDisplay().setCurrent( MainMenu.mapForm );
			MainMenu.mapForm.handleEvent( this.mapEventCode, point );
		}
		else if( this.buttons.getRightButton() == button )
		{
			// The first press of the right panel button only expands the menu and returns without
			// a reset; a press while expanded falls through to the reset.
			if( !this.buttons.isExpanded() )
			{
				this.buttons.setExpanded( true );
				return;
			}
		}
		else if( this.buttons.getLeftButton() == button )
		{
			// Closes the form only while the menu is collapsed; while expanded it just resets the
			// panel below.
			if( !this.buttons.isExpanded() )
			{
				this.dismiss();
			}
		}
		else
		{
			// Presses from unknown buttons leave the panel state unchanged.
			return;
		}

		this.buttons.reset();
	}
}
