/*
 * Single-slot handoff between threads: exchange stores an object, wakes any waiters and returns
 * the object it replaced, while take blocks until the slot holds an object, then empties it.
 */
package lib.com.sp.common;

public final class Mailbox {  
	private Object item;  

	public final synchronized Object exchange(Object obj) { 
		Object previous = item;
		item = obj; 
		notifyAll(); 
		return previous; 
	}  

	public final synchronized Object take() throws InterruptedException { 
		while (item == null) 
			wait(); 

		Object taken = item; 
		item = null; 
		return taken; 
	} 
}
