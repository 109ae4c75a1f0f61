/*
 * Shows live tracking figures that are updated from location fixes. onLocationUpdate keeps a
 * reference location and a start time from the first fix. Later fixes update speed, altitude and
 * bearing, and add distance only while the converted speed is above 1. The back button sends event
 * 19 to the listener and shows the progress bar, and the side buttons expand, collapse or exit the
 * panel.
 */
package com.sp.app.forms.report;

import java.util.Date;

import lib.com.sp.common.gis.items.Azimuth;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.utils.GeneralUtils;

public final class TrackingForm extends BaseDialog implements SelectionListener {
	
	private MenuButton backButton = new MenuButton( strings.getMessage( 15 ) );
	
	private TextInputItem nameItem = new TextInputItem( this,(byte)2 );
	private TextInputItem statusItem = new TextInputItem( this,(byte)2 );
	private TextInputItem elapsedItem = new TextInputItem( this,(byte)2 );
	private TextInputItem altitudeItem = new TextInputItem( this,(byte)2 );
	private TextInputItem bearingItem = new TextInputItem( this,(byte)2 );
	private TextInputItem distanceItem = new TextInputItem( this,(byte)2 );
	private TextInputItem pointsItem = new TextInputItem( this,(byte)2 );
	private TextInputItem maxSpeedItem = new TextInputItem( this, (byte)2 );
	private TextInputItem countItem = new TextInputItem( this, (byte)2 );
	
	/**
	 * The sum of distanceTo legs between moving fixes, shown unformatted.
	 */
	private float totalDistance;
	private float maxSpeed = 0.0f;
	private float maxAltitude = 0.0f;
	/**
	 * Set at the first fixed location; it stays 0 until then.
	 */
	private long startTime;
	/**
	 * Advances only on moving fixes, so slow fixes are skipped and the next moving fix adds one
	 * leg from the last moving point. For example, with fixes A (first), B (speed 0) and C (speed
	 * 5), the leg A→C is added at C.
	 */
	private GeoLocation lastLocation;
	
	private boolean finished = false;
	
	/**
	 * Static and not changed in this class; each fix displays its current value.
	 */
	public static int sampleCount = 0;
	
	public final float getMaxSpeed() {
		return maxSpeed;
	}

	public final float getMaxAltitude() {
		return maxAltitude;
	}

	/**
	 * Items are added in display order; uidNumber is shown in the name item.
	 */
	public TrackingForm( FormHost parent, String title, int type, String uidNumber ) {
		super( parent, title, type );
		buttons = new LeftRightButtonPanel();
		buttons.addItem( backButton );
		buttons.setListener( this );
		
		nameItem.setLabel( strings.getMessage( 98 )+":" );
		nameItem.setValue( uidNumber );
		statusItem.setLabel( strings.getMessage( 99 ) +":" );
		
		elapsedItem.setLabel( strings.getMessage( 106 ) + ":" );
		distanceItem.setLabel( strings.getMessage( 107 ) + ":" );
		pointsItem.setLabel( strings.getMessage( 108 ) + ":" );
		maxSpeedItem.setLabel( strings.getMessage( 109 ) + ":" );
		countItem.setLabel( strings.getMessage( 110 ) + ":" );
		altitudeItem.setLabel( strings.getMessage( 111 ) + ":" );
		bearingItem.setLabel( strings.getMessage( 167 ) + ":" );
		
		addItem( nameItem );
		addItem( statusItem );
		addItem( elapsedItem );
		addItem( countItem );
		addItem( bearingItem );
		addItem( pointsItem );
		addItem( maxSpeedItem );
		addItem( distanceItem );
		addItem( altitudeItem );		
	}
	
	public final boolean isFinished() {
		return finished;
	}
	
	public final void onAction( MenuButton button ) {
		// A back press sends event 19 and shows the progress bar only while the bar is hidden.
		// While it is visible, the press falls to the other branches.
		if ( !progressBar.isVisible() && button == backButton ) {
			listener.handleEvent( 19, null );
			progressBar.setVisible( true );
		} else if ( buttons.getRightButton() == button ) {
			// The first right press only expands the panel and returns before reset; a press while
			// already expanded reaches reset.
			if ( !buttons.isExpanded() ) {
				buttons.setExpanded( true );
				return;
			}
		} else {
			// Left button
			if ( buttons.getLeftButton() != button )
				return;
			// A left press exits only when the panel is collapsed; reset runs either way.
			if ( !buttons.isExpanded() )
				exitForm();
		}
		buttons.reset();			
	}
	
    private void exitForm() {
    	markHidden();
    	// The progress bar is hidden so the form does not reopen showing it.
    	progressBar.setVisible( false );
    	app.getDisplay().setCurrent( this.listener.getDisplayable() );
    	listener.refresh();
    }
    
	public final void handleEvent( int code, Object args ) {
		// No events are handled here
	}

	public final void onLocationUpdate( GeoLocation loc ) {
		if ( loc != null && loc.isFixed() ) {
			progressBar.setVisible( false );

			int speed = 0;
			int altitude = -1;
			int bearing = -1;
			// The first fix only sets the reference point and start time, so speed 0, altitude -1
			// and bearing -1 are shown for it.
			if ( lastLocation == null ) {
				lastLocation = loc;
				startTime = new Date().getTime();
			}
			else {
				// Speed is converted by toAngleUnits to an int; the moving test below compares
				// against 1 in those units.
				speed = GeneralUtils.toAngleUnits( loc.getSpeed() );
				altitude = (int) loc.getAltitude();
				bearing = (int) loc.getBearing();
				// Moving?
				if ( speed > 1 ) { 
					totalDistance += lastLocation.distanceTo( loc );
					lastLocation = loc;
					distanceItem.setValue( String.valueOf( totalDistance ) );			
					maxSpeed = Math.max( maxSpeed, speed );
					this.maxAltitude = Math.max( maxAltitude, altitude );
				}
				maxSpeedItem.setValue( "" + maxSpeed );
				pointsItem.setValue( "" + speed );		
			}
			countItem.setValue( "" + sampleCount );
			// Elapsed time is counted from the first fix, not from form creation.
			long elapsedTime = new Date().getTime()
				- ( startTime );
			elapsedItem.setValue( GeneralUtils.formatDuration( elapsedTime ) );
			altitudeItem.setValue( "" + altitude );
			bearingItem.setValue( Azimuth.getDirectionName( (long)bearing ) );			
			showStatus( 1 );
		}
		else {
			// Without a fix, only the status and elapsed time change.
			showStatus( 2 );
			// Without a fix the tracking time goes on from startTime; it is 0 before the first fix.
			elapsedItem.setValue( GeneralUtils.formatDuration( startTime > 0 ? System.currentTimeMillis() - startTime : 0 ) );
		}
		this.repaint();
	}

	/**
	 * The count goes into the status item, not the count item, and hides the progress bar.
	 */
	public final void onSampleCount( int count ) {
		statusItem.setValue( "" + count );
		progressBar.setVisible( false );
		this.repaint();
	}
	
	/**
	 * Codes other than 1 to 3 leave the status unchanged.
	 */
	private void showStatus( int status ) {
		switch ( status ) {
			case 1:
				statusItem.setValue( strings.getMessage( 112 ) );
			break;
			case 2:
				statusItem.setValue( strings.getMessage( 113 ) + "..."  );
			break;
			case 3:
				statusItem.setValue( strings.getMessage( 114 ) );
			break;			
		}
	}

}
