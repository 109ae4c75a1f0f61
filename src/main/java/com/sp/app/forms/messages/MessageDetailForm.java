package com.sp.app.forms.messages;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.ConfirmAlert;
import com.sp.app.forms.bookmarks.BookmarkList;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Attachment;
import com.sp.app.sobjects.Message2;
import com.sp.app.sobjects.Person;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gui.BaseCanvas;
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

/**
 * Dialog that lays out one message as wrapped text and offers the actions that fit its sender and
 * category in a left/right button panel.
 */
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
	 * Static, so every instance shares the last message shown; the assignment in showMessage
	 * writes this shared field, not a per-form copy.
	 */
	private static Message2 message;
	int index;

	/**
	 * Initializes a new instance of the <code>MessageDetailForm</code> class.
	 */
	public MessageDetailForm()
	{
		super( BaseCanvas.strings.get( 32 ) );
		this.index = -1;
		this.mapButton = new MenuButton( BaseCanvas.strings.get( 27 ) );
		this.replyButton = new MenuButton( BaseCanvas.strings.get( 244 ) );
		this.helpButton = new MenuButton( BaseCanvas.strings.get( 10 ) );
		this.infoButton = new MenuButton( BaseCanvas.strings.get( 190 ) );
		this.forwardButton = new MenuButton( BaseCanvas.strings.get( 223 ) );
		this.bookmarkButton = new MenuButton( BaseCanvas.strings.get( 16 ) );
		this.buttonPanel = new LeftRightButtonPanel();
		this.buttonPanel.setListener( this );
	}

	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.forms.FormHost#handleEvent(int, java.lang.Object)
	 */
	public void handleEvent( int eventCode, Object eventData )
	{
		this.listener.handleEvent( eventCode, eventData );
	}

	/**
	 * Rebuilds the text and the buttons from the given message each call; _alpha is kept in index
	 * and later passed to the map form with the point.
	 */
	public void showMessage( FormHost formHost, Message2 message, int _alpha )
	{
		// Set when an attachment of type 8 or 9 is found; it later replaces the reply/forward/info
		// set with the category-specific buttons.
		boolean _error = false;
		this.listener = formHost;
		this.index = _alpha;
		this.message = message;

		StringBuffer sb = new StringBuffer();

		sb.append( this.message.getCaption() );
		sb.append( "\n" );
		// Text beginning with "NaN" is left out along with null text, so such a body never reaches
		// the screen.
		if( message.getText() != null && !message.getText().startsWith( "NaN" ) )
		{
			sb.append( message.getText() );
			sb.append( "\n" );
		}
		for( int _alfa = 0; _alfa < message.getAttachments().size(); _alfa++ )
		{
			Attachment attachment = (Attachment)message.getAttachments().elementAt( _alfa );
			if( AppSettings.debugEnabled )
			{
				AppSettings.Logger.error( "getType()->" + attachment.getType() );
			}

			// Types other than 0, 1, 2, 8 and 9 add nothing to the text.
			switch( attachment.getType() )
			{
				case 0:
					sb.append( attachment.getBody() );
					sb.append( "\n" );
					break;
				case 1:
					// findLocation() is called without a null check here, so a type 1 attachment
					// assumes the message has a location.
					if( this.message.findLocation().getDescription() != null && !this.message.findLocation().getDescription().startsWith( "NaN" ) && this.message.findLocation().getDescription().length() > 0 )
					{
						sb.append( this.message.findLocation().getDescription() );
						sb.append( "\n" );
					}
					break;
				case 2:
					sb.append( "Post Reference:" );
					sb.append( "\n" );
					sb.append( attachment.getValue() );
					sb.append( "\n" );
					break;
				// Types 8 and 9 differ only in the closing string (262 versus 263); both put the
				// caption between the two strings.
				case 8:
					sb.append( BaseCanvas.strings.get( 261 ) );
					sb.append( " " );
					sb.append( message.getCaption() );
					sb.append( " " );
					sb.append( BaseCanvas.strings.get( 262 ) );
					_error = true;
					break;
				case 9:
					sb.append( BaseCanvas.strings.get( 261 ) );
					sb.append( " " );
					sb.append( message.getCaption() );
					sb.append( " " );
					sb.append( BaseCanvas.strings.get( 263 ) );
					_error = true;
					break;
				default:
			}
		}

		// The creation time always ends the text, after a blank line, whatever the attachments
		// were.
		sb.append( "\n" );
		sb.append( GeneralUtils.formatDateTime( message.getCreatedTime() ) );
		this.messageItem = new WrappedText( sb.toString() );
		this.messageItem.setFont( BaseCanvas.theme.getFont() );
		this.messageItem.setWidth( BaseCanvas.getContentWidth() );
		this.messageItem.setX( BaseCanvas.theme.getLeft() + 5 );
		this.messageItem.setY( BaseCanvas.theme.getTop() + 5 );

		// The scroll bar needs the line count of the wrapped text, so the width is set first.
		this.scrollBar.setLineCount( this.messageItem.getLineCount() );
		this.addItem( this.messageItem );

		// Cleared first so repeated calls do not pile up buttons from earlier messages.
		this.buttonPanel.clear();
		if( message.findLocation() != null )
		{
			this.buttonPanel.addButton( this.mapButton );
		}

		// A message from another user with no type 8/9 attachment gets reply, forward and info;
		// one from the current user gets only bookmark.
		if( BaseCanvas.app.getCurrentUser().getId() != message.getContactId() && !_error )
		{
			this.buttonPanel.addButton( this.replyButton );
			this.buttonPanel.addButton( this.forwardButton );
			this.buttonPanel.addButton( this.infoButton );
		}
		else if( ( _error ) && message.getCategory() == Message2.KIND_ALARM_B )
		{
			this.buttonPanel.addButton( this.replyButton );
		}
		else if( ( _error ) && message.getCategory() == Message2.KIND_ALARM_A )
		{
			this.buttonPanel.addButton( this.forwardButton );
			this.buttonPanel.addButton( this.replyButton );
		}
		else
		{
			this.buttonPanel.addButton( this.bookmarkButton );
		}

		// Help is always the last button.
		this.buttonPanel.addButton( this.helpButton );
	}

	public void showNotify()
	{
		super.showNotify();
		// Hides any popup still shown when this form comes up.
		BaseCanvas.popup.setVisible( false );
	}

	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.components.buttons.SelectionListener#onAction(lib.com.sp.common.gui.components.buttons.MenuButton)
	 */
	public void onAction( MenuButton button )
	{
		if( button == this.bookmarkButton )
		{
			MainMenu.activeForm = this;
			// The bookmark target is a new Message2 built from the shared message, so later
			// showMessage calls do not change it.
			BookmarkList.selectedItem = new Message2( message );
			( (ScrollItemList)MainMenu.groupListForm ).setItems( MainMenu.friends );
			// Action code 27 tells the group list what to do on selection; this form is passed so
			// it can come back here.
			MainMenu.groupListForm.setAction( (byte)27, this );
			BaseCanvas.app.getDisplay().setCurrent( MainMenu.groupListForm );
			( (BaseForm)MainMenu.groupListForm ).refresh();
		}
		else if( button == this.replyButton )
		{
			if( this.message != null )
			{
				Person p = MainMenu.findFriend( this.message.getContactId() );
				String lastName = null;
				String fristName = null;
				String recipId = null;
				if( p != null )
				{
					fristName = p.getFirstName();
					recipId = "u" + p.getSerialNumber();
				}
				else
				{
					fristName = this.message.getCaption();
					recipId = "u" + this.message.getContactId();
				}

				// recipId always starts with "u", so this branch cannot run as written.
				if( recipId.length() < 1 )
				{
					BaseCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, BaseCanvas.strings.get( 245 ) ) );
				}
				else
				{
					String[] temp = new String[3];
					temp[0] = recipId;
					temp[1] = fristName;
					// The reply subject is "Re:" plus the message text, even when that text is
					// null or starts with "NaN".
					temp[2] = "Re:" + this.message.getText();
					MainMenu.messageDetailForm.setParent( this );
					MainMenu.messageDetailForm.loadMessage( temp );
					BaseCanvas.app.getDisplay().setCurrent( MainMenu.messageDetailForm );
				}
			}
			else
			{
				BaseCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, BaseCanvas.strings.get( 136 ) ) );
			}
			this.buttonPanel.reset();
			return;
		}
		else if( button == this.forwardButton )
		{
			// Forwarding goes to the listener only when the contact is not a known friend; a known
			// friend gets an error alert instead.
			Person p = MainMenu.findFriend( this.message.getContactId() );

			if( p == null )
			{
				p = new Person();
				p.setSerialNumber( this.message.getContactId() );
				p.setFirstName( this.message.getCaption() );
				MainMenu.activeForm = this;
				// Event 65 carries a Person built from the message's contact id and caption.
				this.listener.handleEvent( 65, p );
			}
			else
			{
				BaseCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, p.getMiddleName() + " " + BaseCanvas.strings.get( 94 ) ) );
			}
			this.buttonPanel.reset();
			return;
		}
		else if( button == this.infoButton )
		{
			if( this.message != null )
			{
				Person p = MainMenu.findFriend( this.message.getContactId() );
				// This local shadows the static message field inside this block.
				String message = BaseCanvas.strings.get( 189 ) + " " + BaseCanvas.strings.get( 190 ) + " " + BaseCanvas.strings.get( 207 );
				if( p != null )
				{
					message = BaseCanvas.strings.get( 189 ) + " " + BaseCanvas.strings.get( 190 ) + ": " + p.getFirstName() ;
				}
				// Event code 37 goes with the ConfirmAlert for info, and 34 with the one for help.
				BaseCanvas.app.getDisplay().setCurrent( new ConfirmAlert( this, BaseCanvas.strings.get( 198 ), message, BaseCanvas.app.loadImage( "al_quest.png" ), 37 ) );
			}
			else
			{
				BaseCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, BaseCanvas.strings.get( 136 ) ) );
			}
			this.buttonPanel.reset();
			return;
		}
		else if( button == this.helpButton )
		{
			if( this.message != null )
			{
				Person p = MainMenu.findFriend( this.message.getContactId() );
				String message = BaseCanvas.strings.get( 189 ) + " " + BaseCanvas.strings.get( 208 );
				if( p != null )
				{
					message = BaseCanvas.strings.get( 189 ) + " " + BaseCanvas.strings.get( 209 ) + ": " + p.getFirstName();
				}
				BaseCanvas.app.getDisplay().setCurrent( new ConfirmAlert( this, BaseCanvas.strings.get( 199 ), message, BaseCanvas.app.loadImage( "al_quest.png" ), 34 ) );
			}
			else
			{
				BaseCanvas.app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, BaseCanvas.strings.get( 136 ) ) );
			}
			this.buttonPanel.reset();
			return;
		}
		else if( button == this.mapButton )
		{
			// Only reached when the map button was added, which happens only when findLocation()
			// was non-null.
			GeoPoint point = message.findLocation().toPoint();
			MainMenu.mapForm.setParent( this );
			BaseCanvas.app.getDisplay().setCurrent( MainMenu.mapForm );
			MainMenu.mapForm.showPoint( this.index, point );
		}
		else if( this.buttonPanel.getRightButton() == button )
		{
			// The first press of the right button just opens the menu and skips the reset below.
			if( !this.buttonPanel.isExpanded() )
			{
				this.buttonPanel.setExpanded( true );
				return;
			}
		}
		else if( this.buttonPanel.getLeftButton() == button )
		{
			if( !this.buttonPanel.isExpanded() )
			{
				// The left button closes the form only while the menu is collapsed.
				this.dismiss();
			}
		}
		else
		{
			// Unknown buttons return without resetting the panel.
			return;
		}

		this.buttonPanel.reset();
	}
}
