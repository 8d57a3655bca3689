package org.dorterix;

import java.util.LinkedList;
import java.util.List;

/**
 * contains global debug state.
 */
public class Debug {
	/**
	 * Shared instance, created lazily on first call to getInstance.
	 */
	static Debug instance;
	/**
	 * debug messages kept for later retrieval by {@link Debug#getNext()}
	 */
	List<String> debugLog = new LinkedList<String>();
	/**
	 * create the debug object; use {@link Debug#getInstance()} to obtain the shared instance
	 */
	protected Debug() {
	}
	
	/**
	 * get global debug object, creating the object if necessary.
	 * @return debug object.
	 */
	public static Debug getInstance() {
		// The check and creation are not synchronized, so two threads calling this for the first
		// time may each create a separate instance.
		if (instance == null) {
			instance = new Debug();
		}
		return instance;
	}
	
	/**
	 * print debug message to standard tracing log.
	 * @param text text to be written to standard out
	 */
	public void println(String text) {
		System.out.println(text);
		// Nothing is added to debugLog here, so getNext keeps returning null unless other code
		// fills the list.
	}
	
	/**
	 * print context-sensitive debugging message
	 * @param className name of class from which this method called.
	 * @param method debug function called
	 * @param text text to print out
	 */
	public void println(String className, String method, String text) {
		this.println(className+"."+method+": "+text);
	}
	
	/**
	 * get the next debug message that may be stored for later retrieval
	 * @return the message to be retrieved by this call, or null if none is stored
	 */
	public String getNext() {
		synchronized(debugLog) {
			if (debugLog.size() > 0) {
				// Takes the most recently added message first, so messages come back newest-first.
				return debugLog.remove(debugLog.size()-1);
			}
			else {
				return null;
			}
		}
	}
}
