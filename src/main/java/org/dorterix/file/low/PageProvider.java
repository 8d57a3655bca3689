package org.dorterix.file.low;

import java.io.IOException;

import org.dorterix.cache.CachingException;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;

/**
 * Internal interface for memory pages used for deffered file writting operations
@see org.dorterix.file.Database
 */
interface PageProvider {
	/**
	 * Marks the page at this byte position as used in its free page table without allocating it.
	 */
	void setUsed(long pageId) throws IOException, DatabaseException, CachingException ;
	/** creates a new memory page */
	org.dorterix.cache.Page newPage(long fromPageId) throws FileAccessException, CachingException, IOException;
	/** creates a new memory page from an unknown location */
	org.dorterix.cache.Page newPage() throws FileAccessException, CachingException, IOException;
	/** deletes a memory page */
	void deletePage(org.dorterix.cache.Page p) throws IOException, CachingException, DatabaseException;
}
