package lib.com.sp.common;

public final class Mailbox {  
	private Object item;  

	/**
	 * Stores obj and returns what was there before, waking any thread blocked in take. Passing
	 * null empties the slot.
	 */
	public final synchronized Object exchange(Object obj) { 
		Object obj2 = item;
		item = obj; 
		notifyAll(); 
		return obj2; 
	}  

	/**
	 * Blocks until a non-null item is present, then removes and returns it.
	 */
	public final synchronized Object take() throws InterruptedException { 
		while (item == null) 
			wait(); 

		Object obj2 = item; 
		item = null; 
		return obj2; 
	} 
}
