package org.dorterix.cache;

import java.io.IOException;

/**
 * a table of reserved page references; "this data might be used again"
 * this interface provides data storage during most of the life cycle of an 
 * application, and provides the classes with access to on-disk storage.
 */
public interface Collection {
	/**
	 * reset cache hit and miss counters
	 */
	public void resetCounters();
	/**
	 * get the number of cache accesses that were successful (i.e. did not have to read from file)
	 */
	public long getCacheHits();
	/**
	 * get the number of cache accesses that were unsuccessful (i.e. did have to read from file)
	 */
	public long getCacheMisses();
	/**
	 * map a cache page into memory with given offset position. If object is not found
	 * in the cache, try to retrieve it from the backing store.
	 * @param offset the position of cache page in file, expressed as an offset from the beginning of file.
	 * @param forUpdate true if and only if this page is retrieved for updating 
	 * @return page whose data block begins at offset within file, or null if page is beyond limits of file.
	 * @throws IOException the cache page might need to be fetched from the backing store. If this operation fails, this method will throw an exception.
	 */
	public Page get(long offset, boolean forUpdate) throws IOException;
	
	/**
	 * create new cached memory page in the underlying cache. Internal
	 * implementation defines the means by which such a page is written
	 * to.
	 * @return the newly allocated page
	 * @throws IOException cache page cannot be retrieved from, or returned to, external source 
	 * @throws FileAllocationException the underlying source can't be expanded 
	 */
	public Page newPage() throws IOException,FileAllocationException ;
	/**
	 * get Most Recently Used in memory cache page. If no such page has yet been
	 * accessed, this returns a null.
	 * @return most recently accessed cache page, or null if cache empty
	 */
	public Page getMRU();
	/**
	 * get Least Recently Used in memory cache page. If no such page has yet been
	 * accessed, this returns a null.
	 * @return least recently accessed cache page, or null if cache empty
	 */
	public Page getLRU();
	/**
	 * synchronise pages with backing store
	 */
	public void flush();
}
