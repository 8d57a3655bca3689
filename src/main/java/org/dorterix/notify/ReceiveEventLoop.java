package org.dorterix.notify;

import java.util.List;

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
			// loop until interrupted
			while (true) {
				Message msg;
				// wait for a message on this queue, unless one is already there,
				// and take it off the queue
				synchronized (myQueue) {
					while (myQueue.isEmpty()) {
						myQueue.wait();
					}
					msg = myQueue.remove(0);
				}
				// give message to client
				// do not let client crash it
				try {
					client.messageReceived(msg);
				} catch (Exception e) {
					// client errors are ignored so the loop keeps running
				}
			}
		} catch (InterruptedException e) {
			// kill cycle
			return;
		}
	}
}
