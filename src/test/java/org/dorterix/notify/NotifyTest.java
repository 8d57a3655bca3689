/*
 * Tests notifications: a Source registered for a type sends Messages, and each Subscription to
 * that type gets the ones whose event code it lists. Messages are either pushed to a Receiver on
 * the subscription's own event loop or, when the receiver is null, queued until getMessages pulls
 * them. send wraps one value in a message, and Collect records the first data item of each message
 * it gets.
 */
package org.dorterix.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class NotifyTest {

	static class Collect implements Receiver {
		/**
		 * A Vector, since the event loop thread adds while the test thread reads.
		 */
		List<Object> got = new Vector<Object>();

		public void messageReceived(Message msg) {
			got.add(msg.data[0]);
		}
	}

	static void send(Source s, int event, Object value) {
		Message m = new Message();
		m.eventCode = event;
		m.data = new Object[] { value };
		s.send(m);
	}

	/**
	 * Polls up to 100 times, 20 ms apart, then waits 50 ms more so that any extra message would
	 * arrive before the asserts.
	 */
	static void waitFor(List<Object> got, int count) throws InterruptedException {
		for (int i = 0; i < 100 && got.size() < count; i++)
			Thread.sleep(20);
		Thread.sleep(50);
	}

	@Test
	public void callbacksGetEachMessageOnceInOrderUntilUnsubscribed() throws Exception {
		Source s = Source.register(SourceType.ENGINE);
		Collect first = new Collect();
		Collect second = new Collect();
		Subscription sub1 = Subscription.subscribe(SourceType.ENGINE, new int[] { 1, 2 }, first);
		Subscription sub2 = Subscription.subscribe(SourceType.ENGINE, new int[] { 1 }, second);
		send(s, 1, "a");
		send(s, 2, "b");
		send(s, 1, "c");
		send(s, 3, "not subscribed");
		waitFor(first.got, 3);
		assertEquals(List.of("a", "b", "c"), first.got);
		assertEquals(List.of("a", "c"), second.got);

		sub1.unsubscribe();
		sub1.myEventLoop.join(2000);
		assertFalse(sub1.myEventLoop.isAlive());
		send(s, 1, "d");
		waitFor(second.got, 3);
		assertEquals(List.of("a", "b", "c"), first.got);
		assertEquals(List.of("a", "c", "d"), second.got);
		sub2.unsubscribe();
		s.unregister();
	}

	@Test
	public void pulledMessagesAreTakenOffTheQueue() throws Exception {
		Source s = Source.register(SourceType.SCHEMA);
		// With no receiver, messages stay queued until they are pulled.
		Subscription sub = Subscription.subscribe(SourceType.SCHEMA, new int[] { 5 }, null);
		send(s, 5, "x");
		send(s, 5, "y");
		Message[] got = sub.getMessages();
		assertEquals(2, got.length);
		assertEquals("y", got[1].data[0]);
		assertEquals(0, sub.count());
		sub.unsubscribe();
		// After unsubscribe the queue receives nothing more.
		send(s, 5, "z");
		assertEquals(0, sub.count());
		s.unregister();
	}

	@Test
	public void unsubscribeRemovesOnlyItsOwnQueue() throws Exception {
		Source s = Source.register(SourceType.RUNTIME);
		Subscription x = Subscription.subscribe(SourceType.RUNTIME, new int[] { 7 }, null);
		Subscription y = Subscription.subscribe(SourceType.RUNTIME, new int[] { 7 }, null);
		y.unsubscribe();
		send(s, 7, "m");
		assertEquals(1, x.count());
		assertEquals(0, y.count());
		x.unsubscribe();
		s.unregister();
	}
}
