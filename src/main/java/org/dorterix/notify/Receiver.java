package org.dorterix.notify;

/**
 * Methods that may be called when a message is received
 * 
 */
public interface Receiver {

	/*
	 * Method messageReceived
	 * 
	 * @param msg the received message
	 */
	public abstract void messageReceived(Message msg);
}
