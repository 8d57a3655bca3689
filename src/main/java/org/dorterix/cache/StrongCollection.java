/*
 * Page cache like the soft variant but holding pages by strong references, so entries stay until
 * removed. A map finds pages by page-start address and a vector keeps order, head most recent. get
 * serves hits from the map or maps a missing page through the driver, newPage registers a fresh
 * driver page, and getLRU removes the tail. Hit and miss counts are kept under the collection's
 * monitor.
 */
package org.dorterix.cache;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

class StrongCollection implements Collection{	
	/**
	 * All ones XOR 0x1FFF equals the complement of 8191, so masking clears the low 13 bits, as in
	 * the soft collection.
	 */
	private final long PAGE_SIZE_MASK = (0xFFFFFFFFFFFFFFFFL ^ 0x1FFF);
	protected Cache container;
	private long hits = 0;
	private long misses = 0;
	protected HashMap<Long,Page> hash = new HashMap<Long,Page>();	
	protected Vector<Page> list = new Vector<Page>();

	StrongCollection(){ }
	StrongCollection(Cache c){
		container = c;
	}

	 public void resetCounters(){
		synchronized (this) {
			hits = misses = 0;
		}
	 }

	  public long getCacheHits(){
		synchronized (this) {
			return hits;
		}
	 }

	  public long getCacheMisses(){
		synchronized (this) {
			return misses;
		}
	 }

	public Page get(long id, boolean addAsLRU, boolean isNullAllowed) throws IOException {
		id = id & PAGE_SIZE_MASK;
		
		if (id == 0 && isNullAllowed == false) {
			throw (new IllegalArgumentException());
		}
		
		boolean newPage = false;
		Page p = null;
		Object newBuffer = null;
		
		synchronized (this) {
			p = hash.get(id);
			if (p != null)
				hits++;
		}
		if (p == null) {
			try {
				newBuffer = null;
				newBuffer = container.driver.mapPage(id);				
			} catch (EOFException eofe) {
				throw eofe;
			} catch (OutOfMemoryError oom) {
				// On memory exhaustion the collector thread is woken and the mapping retried once;
				// a second error propagates.
				oom.printStackTrace(System.out);
				
				synchronized (container.collectorThread) {
					container.collectorThread.notifyAll();
				}
				
				newBuffer = container.driver.mapPage(id);
			}

			if (newBuffer != null) {
				p = new Page();
				p.buffer = newBuffer;
				p.id = id;
				p.lockTimeout = container.lockTimeout;
				p.lockDriver = container.lockDriver;
				p.wr = new BufferReaderWriter(p.buffer);
			}
			newPage = true;
			misses++;
		}
		
		if (newPage) {
			if (p == null) throw new NullPointerException();
			
			synchronized (this) {
				// A page is added only when no entry exists for its id, so an entry already
				// present is never replaced.
				if (hash.get(id) == null){
					hash.put (id, p);
					if (addAsLRU) {
						list.add(p);
					} else {
						list.add(0, p);
					}
				}
			}
		} else {
			synchronized (this) {
				// Hits always move the page to the head, whatever addAsLRU says.
				list.remove(p);
				list.add(0, p);
			}
		}	
		
		return p;
	}

	public Page get(long id, boolean isNullAllowed) throws IOException {
		return get(id, false, isNullAllowed);
	}

	public Page newPage(boolean addAsLRU) throws IOException, FileAllocationException {
		Page result = null;
		try {
			result = container.driver.newPage();
			if (result != null) {
				result.lockTimeout = container.lockTimeout;
				result.lockDriver = container.lockDriver;
				result.wr = new BufferReaderWriter(result.buffer);
			}				
		} catch (EOFException e) {
			throw e;
		} catch (OutOfMemoryError oom) {
			synchronized (container.collectorThread) {
				container.collectorThread.notifyAll();
			}
			result = container.driver.newPage(); 
			if (result != null) {
				result.lockTimeout = container.lockTimeout;
				result.wr = new BufferReaderWriter(result.buffer);
			}				
		}
		if (result==null) throw new NullPointerException();

		synchronized (this) {	
			// The page is put without checking, replacing any entry with the same id.
			hash.put(result.id, result);			
			if (addAsLRU) {
				list.add(result);
			} else {
				list.add(0, result);
			}
			misses++;		
		}
		return result;
	}

	public Page newPage() throws IOException, FileAllocationException {	
		return newPage(false);
	}

	public Page getMRU() {
		synchronized (this) {
			hits++;
			return list.get(0);
		}
	}

	/**
	 * Removes the tail from the vector only, while the map keeps the page; an empty vector makes
	 * lastElement throw NoSuchElementException.
	 */
	public Page getLRU() {
		synchronized (this) {
			hits++;		
			Page p = list.lastElement();		
			list.remove(p);
			return p;
		}
	}

	/**
	 * Does nothing: unlike the soft collection, it does not drive the collector.
	 */
	@Override
	public void flush() {}
}
