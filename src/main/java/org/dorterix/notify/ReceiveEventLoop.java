package org.dorterix.notify;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Loop polling notifications and propagating to user client
 * 
 */
class ReceiveEventLoop extends Thread {

	// event queue to wake up from
	List<Message> myQueue;

	// user client
	Receiver client;

	/**
	 * Method run. infinite loop to poll events and get to client
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			// loop forever
			while (true) {
				// wait for a notification on this queue
				synchronized (myQueue) {
					// Waits without looking at the queue first, so a message added before this
					// wait begins does not wake the loop.
					myQueue.wait();
				}
				// get head of queue
				try {
					// Reads the head without removing it; on a List, get(0) on an empty list
					// throws IndexOutOfBoundsException, not the exception caught below.
					Message msg = myQueue.get(0);
					// give message to client
					// do not let client crash it
					try {
						client.messageReceived(msg);
					} catch (Exception e) {
						// client errors are ignored so the loop keeps running
					}
				} catch (NoSuchElementException e) {
					// treat as if no events happened
				}
			}
		} catch (InterruptedException e) {
			// kill cycle
			return;
		}
	}
}
