package org.dorterix.notify;

import java.util.List;
import java.util.Vector;

/**
 * Table of message queues waiting for an event from source
 * 
 */
class MessageQueueTable {

	// queues of incoming messages waiting to be delivered
	Vector<List<Message>> table;

	/**
	 * Constructor for MessageQueueTable.
	 */
	public MessageQueueTable() {
		super();
		// A Vector so adds, removes and indexed reads are each synchronized against the others.
		table = new Vector<List<Message>>();
	}

	/**
	 * Method addQueue. Adds the specified queue to the list
	 * 
	 * @param queue
	 */
	public void addQueue(List<Message> queue) {
		// queue list must not contain nulls
		if (queue != null) {
			// Nulls are skipped so send never has to check for a null queue.
			table.add(queue);
		}
	}

	/**
	 * Method removeQueue. remove a queue form sources
	 * 
	 * @param queue
	 *            the anticipated queue
	 */
	public void removeQueue(List<Message> queue) {
		if (queue != null) {
			// by identity: queues with the same messages are equal lists
			table.removeIf(q -> q == queue);
		}
	}

	/**
	 * Method send. send a directly message form here
	 * 
	 * @param msg
	 */
	public void send(Message msg) {
		List<Message> lst;

		// send event to all of its client's queues
		int i = 0;
		// Size is read again on each pass, so a queue removed while sending shortens the loop
		// instead of overrunning it.
		while (i < table.size()) {
			// get queue
			lst = table.elementAt(i);

			// add message at end
			lst.add(msg);

			// notify threds waiting at this
			// queue that an event occured!
			// note that receiver must clone anything necessary to keep in its
			// client
			// as many other receivers may get the same message
			synchronized (lst) {
				// notify wakes only one waiter per queue, so each queue should have a single
				// waiting reader.
				lst.notify();
			}

			// next
			i++;
		}
	}
}
