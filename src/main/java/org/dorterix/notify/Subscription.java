package org.dorterix.notify;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A subscription that receives messages
 * 
 */
public class Subscription {

	// events that this subscription catches
	int[] events;

	// the source sending them
	Source source;

	// cycle which handles this subscription eventual call back
	protected ReceiveEventLoop myEventLoop;

	// the queue that gets notified of all events for
	// this subscription
	List<Message> queue;

	/**
	 * base constructor
	 */
	protected Subscription() {
		super();
		// A synchronized list, so send and getMessages can touch it from different threads.
		queue = Collections.synchronizedList(new LinkedList<Message>());
	}

	/**
	 * acknowledge a subscription from given type and ids
	 * 
	 * @param type
	 *            information load expected
	 * @param eventsIds
	 *            code for specified interruptions (define yourself applications
	 *            codes in applications!)
	 * @param onReceive
	 *            receiver called back for each event, or null for none
	 * @return Subscription
	 */
	static public Subscription subscribe(SourceType type, int[] eventsIds, Receiver onReceive) {
		Subscription result;

		result = new Subscription();

		result.events = eventsIds;
		// Throws NullPointerException if no source of this type is registered yet.
		Source source = Source.getByType(type);
		result.source = source;
		// subscriptions may be made from several threads at once
		synchronized (source.dispatch) {
			for (int i = 0; i < eventsIds.length; i++) {
				MessageQueueTable queueTable = source.dispatch.get(eventsIds[i]);
				if (queueTable == null) {
					queueTable = new MessageQueueTable();
				}
				queueTable.addQueue(result.queue);
				// The table is put back even when it already existed, so a new table created above
				// gets stored.
				source.dispatch.put(eventsIds[i], queueTable);
			}
		}
		// if specified as callback, run it: one loop reads the queue of all the events
		if (onReceive != null) {
			ReceiveEventLoop rcv = new ReceiveEventLoop();
			rcv.client = onReceive;
			rcv.myQueue = result.queue;
			result.myEventLoop = rcv;
			rcv.start();
		}
		return result;
	}

	/**
	 * unsubscribe: no more messages reach this subscription, and its call back loop ends
	 */
	public void unsubscribe() {
		synchronized (source.dispatch) {
			for (int i = 0; i < events.length; i++) {
				MessageQueueTable queueTable = source.dispatch.get(events[i]);
				if (queueTable != null) {
					queueTable.removeQueue(queue);
				}
			}
		}
		if (myEventLoop != null) {
			myEventLoop.interrupt();
		}
	}

	public int count() {
		return queue.size();
	}

	/**
	 * Method getMessages. get the actual pending message list from this queue
	 * (do the switch)
	 * 
	 * @return Message[] list of all messages which might represent a step with
	 *         processing
	 */
	public Message[] getMessages() {
		Message[] result;

		// get list of messages
		result = new Message[0];
		synchronized (queue) {
			// wait for queue to wake up if no data
			if (queue.size() == 0) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
				}
			}
			// Takes a snapshot and removes each message in turn, so messages added after the
			// snapshot stay queued for the next call.
			Object[] rawMsgs = queue.toArray();
			if (rawMsgs.length > 0) {
				result = new Message[rawMsgs.length];
			}
			for (int i = 0; i < result.length; i++) {
				result[i] = ((Message) rawMsgs[i]);
				// remove message from queue
				queue.remove(result[i]);
			}
		}
		return result;
	}
}
