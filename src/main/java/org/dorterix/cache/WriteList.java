package org.dorterix.cache;

import java.io.IOException;

/**
 * The Write List (WL) implements a cache that links all 
 * written pages in the cache. Using this, the pages thus associated 
 * can be synchronized with the drivers permanent storage.
 */

public class WriteList
{
	/**
	 * Pages with unwritten changes; the page hash keeps one entry per page id.
	 */
	protected StrongCollection list;
	private Cache parent;

	WriteList(Cache c) {
	    parent = c;
		list = new StrongCollection(parent);
	}

	/**
	 * Write the WL to permanent storage.
	 * 
	 * @exception java.io.IOException error
	 */
	public void sync() throws IOException {
		Page p = null;
		do {
			synchronized (list) {
				try {	
					p = null;
					// Pages are taken from the head one at a time; an empty list throws, which
					// leaves p null and ends the loop.
					p = list.list.remove(0);
				} catch (Exception allocEx) {
				}
			}
			if (p != null) {
				synchronized (p) {
					if (p.isSync == false) {
						synchronized (p.locks) {
							// force release of mapped page lock, without
							// requiring the current thread is the owner
							try {
								// Unlocking throws unless the current thread holds the lock, and
								// that is ignored; locks held by other threads remain.
								p.locks.writeLock().unlock();
							} catch (IllegalMonitorStateException imse) {
							}
							try {
								p.locks.readLock().unlock();
							} catch (IllegalMonitorStateException imse) {
							}
						}
						synchronized (p.wr) {
							p.wr.setPosition(0);
							// Position is reset before forcing the buffer, and isSync is only set
							// after the write succeeded.
							parent.driver.sync(p.buffer, p.id);
							p.isSync = true;
						}
					}
				}
			}
		} while (p != null);
	}

	@Override
	protected void finalize() {
		try {
			sync();
		} catch (Exception e) {
		}
	}
}
