/*
 * Displays the image carried in a message on a full-screen canvas that can be moved by keys, key
 * repeat or a second tap, with the message text drawn across the top and its actions in a button
 * menu. showMessage stores the host and a new Message built from the argument, fills the menu and
 * decodes the image through loadImage; paint, the key and pointer handlers and onAction all read
 * that state afterwards. Menu actions follow the same pattern as in the message detail form, plus
 * a text button that shows the text and attachments in an alert, and handleEvent forwards child
 * events to the stored host.
 */
package com.sp.app.forms.messages;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.ConfirmAlert;
import com.sp.app.forms.bookmarks.BookmarkList;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Attachment;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.Person;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.list.ScrollItemList;

/**
 * Canvas showing the image attached to a message, with the message actions in a button menu.
 */
public final class MessageImageCanvas extends ScreenCanvas implements SelectionListener, FormHost
{
	/**
	 * Must run before the canvas is used: parentForm, message and the menu are set here and read
	 * by paint, handleEvent and onAction.
	 */
	public void showMessage( FormHost formHost, Message message, int mapEventCode )
	{
		this.parentForm = formHost;
		// The field is static, so every instance sees the last message stored by any of them.
		this.message = new Message( message );
		this.mapEventCode = mapEventCode;
		this.buttonGroup.clear();
		// The text button always comes first; there are no alarm rules here, so the own profile's
		// message gets bookmark and any other sender gets reply, forward and info.
		this.buttonGroup.addItem( this.textButton );
		if( message.findLocation() != null )
		{
			this.buttonGroup.addItem( this.mapButton );
		}
		if( app.getProfile().getSerialNumber() != this.message.getContactId() )
		{
			this.buttonGroup.addItem( this.replyButton );
			this.buttonGroup.addItem( this.forwardButton );
			this.buttonGroup.addItem( this.infoButton );
		}
		else
		{
			this.buttonGroup.addItem( this.bookmarkButton );
		}
		this.buttonGroup.addItem( this.helpButton );
		// Runs last because it reads the message assigned above.
		this.loadImage();
	}

	private MenuButton mapButton;
	private MenuButton textButton;
	private MenuButton replyButton;
	private MenuButton helpButton;
	private MenuButton infoButton;
	private MenuButton forwardButton;
	private MenuButton bookmarkButton;
	/**
	 * Top-left drawing position of the image; set by loadImage and shifted by keys and taps with
	 * no bounds, so the image can be moved fully off screen.
	 */
	int offsetX = 0;
	int offsetY = 0;
	private static Message message;
	private LeftRightButtonPanel buttonGroup = null;
	/**
	 * Host that receives forwarded events and whose displayable goBack returns to.
	 */
	FormHost parentForm = null;
	int mapEventCode = -1;

	/**
	 * Initializes a new instance of the <code>MessageImageCanvas</code> class.
	 */
	public MessageImageCanvas()
	{
		super();
		this.mapButton = new MenuButton( strings.getMessage( 27 ) );
		this.textButton = new MenuButton( strings.getMessage( 26 ) );
		this.replyButton = new MenuButton( strings.getMessage( 244 ) );
		this.helpButton = new MenuButton( strings.getMessage( 10 ) );
		this.infoButton = new MenuButton( strings.getMessage( 190 ) );
		this.forwardButton = new MenuButton( strings.getMessage( 223 ) );
		this.bookmarkButton = new MenuButton( strings.getMessage( 16 ) );
		buttonGroup = new LeftRightButtonPanel();
		this.buttonGroup.setShowBackground( true );
		this.buttonGroup.setListener( this );
	}

	/**
	 * Decodes the message's image data and centres it on the screen.
	 */
	private void loadImage()
	{
		try
		{
		    byte[] _jpeg = null;
		    if( ( _jpeg = this.message.findData() ) != null )
		    {
		    	backgroundImage = Image.createImage( _jpeg, 0, _jpeg.length );
		    	// Centres the image: for a 240x320 screen and a 100x80 image, offsetX = 120 - 50 =
		    	// 70 and offsetY = 160 - 40 = 120; an image larger than the screen gets negative
		    	// offsets.
		    	this.offsetX = screenWidth / 2 - backgroundImage.getWidth() / 2;
		    	this.offsetY = screenHeight / 2 - backgroundImage.getHeight() / 2;
		    }
		}
		catch( Exception ex )
		{
			if( AppSettings.debugEnabled )
			{
				AppSettings.Logger.appendLog( "GuideViewer(e)->" + ex.getMessage() );
			}
			// On any decoding failure the image is dropped and paint shows only the fill.
			backgroundImage = null;
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint( Graphics g )
	{
		g.setColor( 15132390 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		if( backgroundImage != null )
		{
			g.drawImage( backgroundImage, this.offsetX,  this.offsetY, Graphics.TOP | Graphics.LEFT );
		}
		if( this.message != null )
		{
			g.setColor( 15132390 );
		    // The text is drawn twice, first in the fill colour one pixel right and down, then in
		    // colour 0 at its true position over the first pass.
		    g.drawString( this.message.getText(),  screenWidth / 2 + 1, 21, Graphics.TOP | Graphics.HCENTER );
		    g.setColor( 0 );
		    g.drawString( this.message.getText(), screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER );
		}
		if( this.buttonGroup != null )
		{
			this.buttonGroup.paint( g );
		}

		// refresh calls repaint, so each paint requests the next and the canvas keeps redrawing
		// while shown.
		this.refresh();

		if( progressBar.isVisible() ) progressBar.paint( g );
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	public void keyPressed( int keyCode )
	{
		int action = this.translateKey( keyCode );

		// While the progress bar is visible no key reaches the menu or the offsets, but repaint
		// still runs.
		if( !progressBar.isVisible() )
		{
			// Codes -23 and -21 both press the select button and -22 presses the left one;
			// keyReleased makes the matching releases.
			if( action == -23 )
			{
				this.buttonGroup.pressSelect();
			}
			if( action == -22 )
			{
				this.buttonGroup.pressLeft();
			}
			else if( action == -21 )
			{
				this.buttonGroup.pressSelect();
			}

			// With the menu expanded, -1 and -6 move the selection instead of the image.
			if( this.buttonGroup.isExpanded() )
			{
				if( action == -1 )
				{
					this.buttonGroup.selectNext();
				}
				else if( action == -6 )
				{
					this.buttonGroup.selectPrevious();
				}
			}
			else
			{
				// with the menu closed the direction keys move the image
				if( action == -1 )
				{
					this.offsetY -= 5;
				}
				else if( action == -6 )
				{
					this.offsetY += 5;
				}
				else if( action == -2 )
				{
					this.offsetX -= 5;
				}
				else if( action == -5 )
				{
					this.offsetX += 5;
				}
			}
		}

		this.repaint();
	}

	protected void keyRepeated( int keyCode )
	{
		// Key repeat moves the image in 5-pixel steps whatever the menu or progress bar state, so
		// holding a key keeps it moving.
		int action = this.translateKey( keyCode );
		if( action == -1 )
		{
			this.offsetY -= 5;
		}
		else if( action == -6 )
		{
			this.offsetY += 5;
		}
		else if( action == -2 )
		{
			this.offsetX -= 5;
		}
		else if( action == -5 )
		{
			this.offsetX += 5;
		}
		this.repaint();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	protected void keyReleased( int keyCode )
	{
		int action = this.translateKey( keyCode );

		if( !progressBar.isVisible() )
		{
			// Releases pair with the presses in keyPressed; other codes release nothing.
			switch( action )
			{
				case -21:
					this.buttonGroup.releaseSelect();
					break;
				case -22:
					this.buttonGroup.releaseLeft();
					break;
				case -23:
					this.buttonGroup.releaseSelect();
					break;
			}

			this.repaint();
		}
	}

	public void refresh()
	{
		this.repaint();
	}

	public AppSettings getApp()
	{
		return null;
	}

	public Displayable getDisplayable()
	{
		return this;
	}

	/**
	 * Drops the image before switching back to the host's screen, then asks the runtime to collect
	 * garbage.
	 */
	private void goBack()
	{
		backgroundImage = null;
		app.getDisplay().setCurrent( this.parentForm.getDisplayable() );
		Runtime.getRuntime().gc();
	}

	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.forms.FormHost#handleEvent(int, java.lang.Object)
	 */
	public void handleEvent( int eventCode, Object eventData )
	{
		// parentForm is set in showMessage, so events can only be relayed after that call.
		this.parentForm.handleEvent( eventCode, eventData );
	}

	public void onAction( MenuButton button )
	{
		// Same handling as the detail form, except events go to parentForm and the left button
		// calls goBack; branches that return skip the final reset.
		if( button == this.bookmarkButton )
		{
			MainMenu.activeForm = this;
			BookmarkList.selectedItem = new Message( message );
			( (ScrollItemList)MainMenu.recipientsForm ).setItems( MainMenu.friends );
			MainMenu.recipientsForm.setActionMode( (byte)27, this );
			app.getDisplay().setCurrent( MainMenu.recipientsForm );
			( (BaseForm)MainMenu.recipientsForm ).refresh();
		}
		else if( button == this.replyButton )
		{
			if( this.message != null )
			{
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
					app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, strings.getMessage( 245 ) ) );
				}
				else
				{
					String[] detail = new String[3];
					detail[0] = recipId;
					detail[1] = firstName;
					detail[2] = "Re:" + this.message.getText();
					MainMenu.messageComposer.setParent( this );
					MainMenu.messageComposer.loadMessage( detail );
					app.getDisplay().setCurrent( MainMenu.messageComposer );
				}
			}
			else
			{
				app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, strings.getMessage( 136 ) ) );
			}
			this.buttonGroup.reset();
			return;
		}
		else if( button == this.forwardButton )
		{
			Person p = MainMenu.findFriend( this.message.getContactId() );

			if( p == null )
			{
				p = new Person();
				p.setSerialNumber( this.message.getContactId() );
				p.setFirstName( this.message.getCaption() );
				MainMenu.activeForm = this;
				this.parentForm.handleEvent( 65, p );
			}
			else
			{
				app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, p.getPhoneNumber() + " " + strings.getMessage( 94 ) ) );
			}
			this.buttonGroup.reset();
			return;
		}
		else if( button == this.infoButton )
		{
			if( this.message != null )
			{
				Person p = MainMenu.findFriend( this.message.getContactId() );
				String message = strings.getMessage( 189 ) + " " + strings.getMessage( 190 ) + " " + strings.getMessage( 207 );
				if( p != null )
				{
					message = strings.getMessage( 189 ) + " " + strings.getMessage( 190 ) + ": " + p.getFirstName() ;
				}
				app.getDisplay().setCurrent( new ConfirmAlert( this, strings.getMessage( 198 ), message, app.loadImage( "al_quest.png" ), 37 ) );
			}
			else
			{
				app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, strings.getMessage( 136 ) ) );
			}
			this.buttonGroup.reset();
			return;
		}
		else if( button == this.helpButton )
		{
			if( this.message != null )
			{
				Person p = MainMenu.findFriend( this.message.getContactId() );
				String message = strings.getMessage( 189 ) + " " + strings.getMessage( 208 );
				if( p != null )
				{
					message = strings.getMessage( 189 ) + " " + strings.getMessage( 209 ) + ": " + p.getFirstName();
				}
				app.getDisplay().setCurrent( new ConfirmAlert( this, strings.getMessage( 199 ), message, app.loadImage( "al_quest.png" ), 34 ) );
			}
			else
			{
				app.getDisplay().setCurrent( new SimpleAlert( this, SimpleAlert.TYPE_ERROR, strings.getMessage( 136 ) ) );
			}
			this.buttonGroup.reset();
			return;
		}
		else if( button == this.mapButton )
		{
			LatLon point = message.findLocation().toGisItem();
			MainMenu.mapForm.setParent( this );
			app.getDisplay().setCurrent( MainMenu.mapForm );
			MainMenu.mapForm.handleEvent( this.mapEventCode, point );
		}
		else if( button == this.textButton )
		{
			// Text comes from the message body and its attachments of types 0, 2 and 1; other
			// types, including 8 and 9, add nothing.
			StringBuffer sb = new StringBuffer();
			Attachment attachment = null;
			if( message.getText() != null && !message.getText().startsWith( "NaN" ) )
			{
				sb.append( message.getText() );
				sb.append( "\n" );
			}
			for( int i = 0; i < message.getAttachments().size(); i++ )
			{
				attachment = (Attachment)message.getAttachments().elementAt( i );
				switch( attachment.getType() )
				{
					case 0:
						sb.append( attachment.getBody() );
						sb.append( "\n" );
						break;
					case 2:
						sb.append( "Post Reference:" );
						sb.append( "\n" );
						sb.append( attachment.getValue() );
						sb.append( "\n" );
						break;
					case 1:
						if( this.message.findLocation().getAddress() != null && !this.message.findLocation().getAddress().startsWith( "NaN" ) && this.message.findLocation().getAddress().length() > 0 )
						{
							sb.append( this.message.findLocation().getAddress() );
							sb.append( "\n" );
						}
						break;
				}
			}
			// The caption comes last here, after body and attachments, and the result is shown in
			// an alert titled with string 176.
			sb.append( message.getCaption() );
			app.getDisplay().setCurrent( new SimpleAlert( this, strings.getMessage( 176 ), sb.toString(), null ) );
		}
		else if( this.buttonGroup.getRightButton() == button )
		{
			if( !this.buttonGroup.isExpanded() )
			{
				this.buttonGroup.setExpanded( true );
				return;
			}
		}
		else if( this.buttonGroup.getLeftButton() == button )
		{
			if( !this.buttonGroup.isExpanded() )
			{
				// Leaves the canvas only while the menu is collapsed.
				this.goBack();
			}
		}
		else
		{
			return;
		}

		this.buttonGroup.reset();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
	 */
	public void pointerPressed( int x, int y )
	{
		// A press over the left button goes to pressSelect and one over the right button to
		// pressLeft; pointerReleased uses the same pairing.
		if( this.buttonGroup.isOverLeftButton( x, y ) )
		{
			this.buttonGroup.pressSelect();
		}
		else if( this.buttonGroup.isOverRightButton( x, y ) )
		{
			this.buttonGroup.pressLeft();
		}

		this.repaint();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#pointerReleased(int, int)
	 */
	public void pointerReleased( int x, int y )
	{
		if( this.buttonGroup.isOverLeftButton( x, y ) )
		{
			this.buttonGroup.releaseSelect();
		}
		else if( this.buttonGroup.isOverRightButton( x, y ) )
		{
			this.buttonGroup.releaseLeft();
		}
		else if( this.buttonGroup.isExpanded() )
		{
			// With the menu open, a tap elsewhere picks an item by its y position.
			this.buttonGroup.selectByTouch( y );
		}
		else
		{
			// every second tap moves the tapped point of the image to the screen centre
			if( tapCount > 0 )
			{
				tapCount = 0;
				// Offsets move by the distance from the tap to the centre: on a 240x320 screen a
				// tap at (200, 100) gives -80 and +60, so the image point under the tap ends up at
				// (120, 160).
				int horzDest = screenWidth / 2 - x;
				int vertDest = screenHeight / 2 - y;
				this.offsetX += horzDest;
				this.offsetY += vertDest;
			}
			else
			{
				tapCount += 1;
			}
		}

		this.repaint();
	}
}
