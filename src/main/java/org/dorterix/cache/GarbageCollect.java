package org.dorterix.cache;

import java.io.IOException;
import java.lang.ref.Reference;

import org.dorterix.Debug;

/**
 * 
 * reviews items in cache to be recycled.
 * 
 */
class GarbageCollect extends Thread {
	/**
	 * millisecond wait period between collection cycles.
	 */
	public int cycleTime=300;
	/**
	 * maximum number of pages released from the cache in each cycle.
	 */
	public int pagePerCycle=30;
	/**
	 * number of cycles that a page will be retained without explicit continued use,
	 * before it is liable for recycling
	 */
	public int retentionDuration=15;
	/**
	 * source of data from which the garbage collector will scavenge data.
	 */
	SoftCollection source;
	/**
	 * source of channel to which data will be synced
	 */
	BufferedIo driver=null;
	/**
	 * general stop signal
	 */
	Boolean stopSignal=new Boolean(false);
	/**
	 * error of a page that could not be written once the collector was stopped
	 */
	IOException syncFailure=null;
	/**
	 * indicate GC thread should stop when next returning to wait
	 */
	public void stopGC() {
		synchronized(stopSignal) {
			// A new Boolean object replaces the lock object, so threads synchronizing on the old
			// and new objects do not exclude each other.
			stopSignal=new Boolean(true);
		}
	}
	/**
	 * request stopping of GC thread for safe object finalisation
	 * @return true if thread is to be stopped as soon as possible
	 */
	public boolean isStopped() {
		synchronized (stopSignal) {
			return stopSignal.booleanValue();
		}
	}
	/**
	 * create a thread collecting from the given source and synchronising
	 * data into the given channel.
	 * @param c data source as created by the provider of the global cache.
	 * @param currentDriver driver to which modified pages are written
	 */
	public GarbageCollect(SoftCollection c, BufferedIo currentDriver) {
		source=c;
		driver=currentDriver;
	}
	/**
	 * independent thread of page synchronisation and orphaned page collection
	 */
	public void run() {
		// The flag is not cleared here, so a stopGC call made before the thread runs is kept.
		while (!isStopped()) {
			try {
				this.recycle(true);
				synchronized (this) {
					// A timed wait rather than sleep, so notify on this thread can wake it early.
					this.wait(cycleTime);
				}
			}
			catch (InterruptedException killException) {
				Debug.getInstance().println("garbage collector thread killed");
				return;
			}
			catch (Exception e) {
				e.printStackTrace(System.out);
			}
			catch (Error e) {
				e.printStackTrace(System.out);
			}
		}
		Debug.getInstance().println("garbage collector terminated");			
	}
	
	/**
	 * recycle the data blocks without reducing the retention count
	 */
	public void recycle() {
		this.recycle(false);
	}
	
	/**
	 * write oldest uncommitted elements from buffer out to file, or remove from cache entry
	 * @param setDuration if true, reduce the current duration for which a page should be 
	 * retained if it is positive. Pages whose retention count is zero are released from memory
	 * after being committed to disk.
	 */
	public void recycle(boolean setDuration) {
		Reference r=null;
		Page p=null;
		// Asks the JVM to run collection so cleared soft references show up below; the JVM may
		// ignore the request.
		System.gc();
		// The map is shared with the threads reading pages, which change it under the
		// collection's monitor.
		synchronized(source) {
			if (source.hash.size() > 0) {
				Object keys[]=source.hash.keySet().toArray();
				int i=0;
				for (i=0;i<keys.length;i++) {
					r=source.hash.get(keys[i]);
					if (r != null) {
						if (r.get() == null) {
							// Drops entries whose page has been reclaimed, from both the map and
							// the list.
							source.hash.remove(keys[i]);
							source.list.remove(r);
						}
					} 
					else if (keys[i] != null){
						source.hash.remove(keys[i]);						
					}
				}
			}
		}
		int i=pagePerCycle;
		Object allPages[];
		synchronized(source.list) {
			allPages=source.list.toArray();
		}
		// walk the list from its end towards its start
		int pos=allPages.length-1;
		while ((i > 0) && (pos >= 0)) {
			try {
				r=(Reference)allPages[pos--];
			}
			catch (Exception e) {
				//we're reduced to printing trace results to std out, because i don't know which 
				//debug stream is appropriate. As it is presumed that this is a major interrupt
				//we'll store the trace results in the regular output log.
				e.printStackTrace(System.out);
			}
			if (r != null) {
				p=(Page)r.get();
				if (p == null) {
					synchronized(source.list) {
						source.list.remove(r);
					}
				}
				else {
					synchronized(p) {
						if (!p.isSync){
							try {
								synchronized(p.wr) {
									// Sync writes from byte 0 regardless; resetting the position
									// keeps the reader consistent with the written page.
									p.wr.setPosition(0);
									driver.sync(p.buffer,p.id);
									p.isSync=true;
								}
							} catch (IOException e) {
								e.printStackTrace(System.out);
								// the page is evicted below once the collector is stopped; close reports it
								if (isStopped()) {
									syncFailure=e;
								}
							}
						}
						// The count is lowered only on timed cycles, never by recycle().
						if ((p.retentionCount > 0) && (setDuration)){
							p.retentionCount--;
						}
					}
					// Pages are evicted only once retention reaches zero and they are written; a
					// page whose write failed stays to be written again, until the collector stops.
					if ((p.retentionCount == 0) && (p.isSync || isStopped())) {
						synchronized(source) {
							// The list may still refer to an older object of a page that was
							// loaded again since; the map entry is then the new object's, and stays.
							Reference current=source.hash.get(p.id);
							if (current != null && current.get() == p)
								source.hash.remove(p.id);
							source.list.remove(r);
							i--;
						}
					}
				}
			}
			else {
				// A null reference stops the cycle.
				i=0;
			}
			synchronized(source.list) {
				if (source.list.isEmpty()) {
					i=0;
				}
			}
		}
	}
}
