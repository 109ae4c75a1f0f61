/*
 * Holds a list entry's text, description, optional icon, numeric id and three flags. Text and
 * description default to "." and the id defaults to -1. Only the text has a setter. active and
 * expanded are never assigned here, so they stay false.
 */
package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Image;

public final class ItemDescriptor {

    protected String text = ".";
    protected String description = ".";
    private Image icon = null;
    private int id = -1;
    private boolean active = false;
    private boolean expanded = false;
    private boolean marked = false;

    public final boolean isMarked()
	{
	    return marked;
	}	

    public final boolean isExpanded()
	{

	    return expanded;
	}


    public final boolean isActive()
	{

	    return active;
	}


    public ItemDescriptor(String text, Image icon, int id) 
	{
	    this.text = text;
	    this.id = id;
	    this.icon = icon;
	}


    public ItemDescriptor(String text, Image icon, int id, boolean active) 
	{
	    this.text = text;
	    this.id = id;
	    this.icon = icon;
	    // The boolean argument sets marked, not active, so isActive still returns false.
	    this.marked = active;
	}

	
    public final Image getIcon()
	{

	    return this.icon;
	}


    public final int getId()
	{
    
	    return this.id;
	}

	
    public ItemDescriptor()
	{
	}


    /**
     * This name/value form leaves the icon null and the id at -1.
     */
    public ItemDescriptor(String name, String value) 
	{
	    this.text = name;
	    this.description = value;
	}
    
	
    public final String getText()
	{

	    return this.text;
	}

    public final void setText(String s)
	{

	    this.text = s;
	}

    public final String getDescription()
	{

	    return this.description;
	}
}
