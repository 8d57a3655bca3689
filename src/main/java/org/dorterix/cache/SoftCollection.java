/*
 * Page cache keyed by page-start address that holds pages through soft references, so the garbage
 * collector may clear them under memory pressure. A map finds a page's reference by id while a
 * vector keeps order, head most recent. get serves hits from the map and otherwise maps the page
 * through the cache's driver; newPage asks the driver for a fresh page. Both then register the
 * page in map and vector, and hit and miss counts are kept under the collection's monitor.
 */
package org.dorterix.cache;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Vector;

class SoftCollection implements Collection {
	/**
	 * Equal to the complement of 8191, so masking clears the low 13 bits: id 12293 becomes 8192.
	 */
	private final long PAGE_SIZE_MASK = -8192;
	protected Cache container;
	private long hits = 0;
	private long misses = 0;
	protected HashMap<Long, Reference<Page>> hash = new HashMap<Long, Reference<Page>>();
	protected Vector<Reference<Page>> list = new Vector<Reference<Page>>();

	SoftCollection() {
	}

	SoftCollection(Cache c) {
		this.container = c;
	}

	public void resetCounters() {
		synchronized (this) {
			hits = misses = 0;
		}
	}

	public long getCacheHits() {
		synchronized (this) {
			return hits;
		}
	}

	public long getCacheMisses() {
		synchronized (this) {
			return misses;
		}
	}

	public Page get(long id, boolean isLRU, boolean isNullAllowed) throws IOException {
		// Any address inside a page selects that page; id 0 is refused unless the caller allows
		// it.
		id = id & PAGE_SIZE_MASK;
		if (id == 0 && isNullAllowed == false) {
			throw (new IllegalArgumentException());
		}
		
		boolean newPage = false;
		Page p = null;
		Reference<Page> r = null;
		Object newBuffer = null;

		synchronized (this) {
			r = hash.get(id);
			if (r != null) {
				// Once the collector has cleared the page, get() yields null and the lookup is
				// handled as a miss.
				p = r.get();
			}
			if (p != null) {
				hits++;
			}
		}
		if (p == null) {
			try {
				newBuffer = null;
				newBuffer = container.driver.mapPage(id);				
			} catch (EOFException e) {
				// past the end of the file: callers grow the file on it
				throw e;			
			} catch (OutOfMemoryError oom) {
				// On memory exhaustion the collector thread is woken to free pages and the mapping
				// is tried once more; a second failure propagates.
				oom.printStackTrace(System.out);
				
				synchronized (container.collectorThread) {
					container.collectorThread.notifyAll();
				}
				// Try again to map
				newBuffer = container.driver.mapPage(id);
			}

			if (newBuffer != null) {
				p = new Page();
				p.buffer = newBuffer;
				p.id = id;
				p.lockTimeout = container.lockTimeout;
				p.lockDriver = container.lockDriver;
				p.wr = new BufferReaderWriter(p.buffer);
				p.retentionDuration = container.collectorThread.retentionDuration;
				p.retentionCount = p.retentionDuration;
			}
			newPage = true;
			misses++;
		} else {
			p.retentionDuration = container.collectorThread.retentionDuration;
			p.retentionCount = p.retentionDuration;
		}
		
		if (newPage) {
			if (p == null)
				throw new NullPointerException();
			
			synchronized (this) {
				// Another thread may have loaded the same page meanwhile; the first entry stays
				// and this caller shares it, so that one Page holds the page's data and locks.
				Page loaded = (hash.get(id) != null) ? hash.get(id).get() : null;
				if (loaded == null){
					hash.put(id, new SoftReference<Page>(p));
					// isLRU places the page at the tail, the end getLRU takes from; otherwise it
					// goes to the head.
					if (isLRU) {
						list.add(new SoftReference<Page>(p));
					} else {
						list.add(0, new SoftReference<Page>(p));
					}
				} else {
					p = loaded;
				}
			}
		} else {
			synchronized (this) {
				// A hit moves the page's reference from where it stood to the tail or head, by the
				// same rule as a new page.
				list.remove(r);
				if (isLRU) {
					list.add(r);
				} else {
					list.add(0, r);
				}
			}
		}	
		
		return p;
	}

	public Page get(long id, boolean isNullAllowed) throws IOException {
		return get(id, false, isNullAllowed);
	}

	public Page newPage(boolean isLRU) throws IOException, FileAllocationException {
		Page result = null;
		try {
			result = container.driver.newPage();
			if (result != null) {
				result.lockTimeout = container.lockTimeout;
				result.lockDriver = container.lockDriver;
				result.retentionDuration = container.collectorThread.retentionDuration;
				result.retentionCount = result.retentionDuration;
				result.wr = new BufferReaderWriter(result.buffer);
			}
		} catch (EOFException e) {
			
			e.printStackTrace(System.out);
			throw e;
			
		} catch (OutOfMemoryError oom) {

			oom.printStackTrace(System.out);
			
			synchronized (container.collectorThread) {
				container.collectorThread.notifyAll();
			}
			result = container.driver.newPage();
			
			if (result != null) {
				result.lockTimeout = container.lockTimeout;
				result.lockDriver = container.lockDriver;
				result.retentionDuration = container.collectorThread.retentionDuration;
				result.retentionCount = result.retentionDuration;
				result.wr = new BufferReaderWriter(result.buffer);
			}
		}

		if (result == null)
			throw new NullPointerException();
		
		// Unlike get, a fresh page is registered without checking the map first, and counts as a
		// miss.
		synchronized (this) {
			hash.put(result.id, new SoftReference<Page>(result));
			if (isLRU) {
				list.add(new SoftReference<Page>(result));
			} else {
				list.add(0, new SoftReference<Page>(result));
			}
			misses++;
		}

		return result;
	}

	public Page newPage() throws IOException, FileAllocationException {		
		return newPage(false);
	}

	/**
	 * Even this peek counts as a hit; an empty vector makes get(0) throw, and a cleared reference
	 * gives null.
	 */
	public Page getMRU() {
		synchronized (this) {
			hits++;

			Reference<Page> r = list.get(0);
			if (r != null) {
				return r.get();
			} else {
				return null;
			}
		}
	}

	/**
	 * Removes and returns the tail, from the vector only; an empty vector throws
	 * NoSuchElementException and a cleared reference yields null.
	 */
	public Page getLRU() {
		synchronized (this) {
			hits++;
	
			Reference<Page> r = list.lastElement();
			if (r != null) {
				list.remove(r);
				return r.get();
			} else {
				return null;
			}
		}
	}

	/**
	 * Keeps asking the collector to recycle until the vector holds no entry.
	 */
	public void flush() {
		while (list.size() > 0) {
			container.collectorThread.recycle(true);
		}
	}

}
