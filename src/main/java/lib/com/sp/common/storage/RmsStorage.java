package lib.com.sp.common.storage;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * A class for storing data in RMS.
 * Uses a string name of the storage area as an identifier
 */
public final class RmsStorage
{

    /** RecordStore object used for operating with data recods */
    protected RecordStore store = null;

    /** string identifier of the storage area */
    private String name = "";

    public RmsStorage( String _name ){
    	this.name = _name;
    }

    /**
     * Opens the specified storage area, creating it if <code>canCreate</code> is set.
     */
    private void openStore( boolean canCreate ) throws RecordStoreException
    {
		// A store created here is private to this suite (AUTHMODE_PRIVATE).
		store = RecordStore.openRecordStore( name, canCreate );
    }

    /**
     * Tries to open specified storage area.
     * 
     * @return <code>true</code> if opened successfully
     */
    public final boolean open()
    {
		try
		{
		    // Fails, returning false, when the store does not exist yet.
		    openStore( false );
		    return true;
		}
		catch ( Exception e )
		{
 		    return false;
		}
    }

    /**
     * Tries to open specified storage area. If it is not exists, then it tries to create it.
     * 
     * @return <code>true</code> if opened successfully
     */
    public final boolean openOrCreate()
    {
		try
		{
		    openStore( true );
		    return true;
		}
		catch ( Exception e )
		{
		    return false;
		}
    }

    /**
     * Tries to close record store.
     * 
     * @return <code>true</code> if closed successfully
     */
    public final boolean close()
    {
		try
		{
		    // Throws a NullPointerException if neither open method has succeeded, since store is
		    // still null.
		    store.closeRecordStore();
		    return true;
		}
		catch ( RecordStoreException e )
		{
		    return false;
		}
    }

    /**
     * Inserts a new record in data storage.
     * 
     * @param _data data to save
     * @return the record id of the new record or
     *         <code>-1</code> in a case of error
     */
    public final int addRecord( byte _data[] )
    {
		try
		{
		    // A null array throws NullPointerException, which is not caught here.
		    return store.addRecord( _data, 0, _data.length );
		}
		catch ( RecordStoreFullException e )
		{
		    // Only the full-store case is logged; other store errors return -1 silently.
		    System.out.println( "RMSStorage.insertRecord()->" + e );
		    return -1;
		}
		catch ( RecordStoreException e )
		{
		    return -1;
		}
    }

    /**
     * Gets an array holding a data from storage with specified index
     * 
     * @return <code>byte[]</code> - a data or
     *         <code>null</code> if an errors has occoured
     */
    public final byte[] getRecord( int _index )
    {
		try
		{
		    // Returns null both for a missing record id and for any other store error, so callers
		    // cannot tell them apart.
		    return store.getRecord( _index );
		}
		catch ( RecordStoreException e )
		{
		    return null;
		}
    }

    /**
     * Replaces a specified index record in storage
     * 
     * @param index index to replace
     * @param data new data
     * 
     * @return <code>true</code> if replaced successfully
     */
    public final boolean setRecord( int index, byte[] data )
    {
		try
		{
		    // A null data array throws NullPointerException rather than returning false.
		    store.setRecord( index, data, 0, data.length );
		    return true;
		}
		catch ( RecordStoreException e )
		{
		    return false;
		}
    }

}
