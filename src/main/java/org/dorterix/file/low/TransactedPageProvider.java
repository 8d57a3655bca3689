/*
 * Supplies pages by first taking one from collection 0 of the permanent transaction header, which
 * serves as a recycle bin, and otherwise allocating a new page from the file. reuse() reads the
 * permanent header at the address given at construction, finds collection 0 through its allocation
 * root, takes the first entry of that collection's allocation map and removes it through the
 * shared write list, with this provider passed in. newPage() wraps reuse() and turns its version
 * and database errors into allocation errors.
 */
package org.dorterix.file.low;

import java.io.IOException;

import org.dorterix.Debug;
import org.dorterix.NotImplementedException;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.FileAllocationException;
import org.dorterix.cache.Page;
import org.dorterix.cache.WriteList;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;

/**
 * a provider that reuses pages from the recycle bin of the implicit
 * transaction
 */
class TransactedPageProvider implements PageProvider {
	File file;
	long permanentDataCollectionAddr;
	WriteList writelist;

	public TransactedPageProvider(File f, WriteList wr, long permanentDataCollAddr) {
		file = f;
		writelist = wr;
		permanentDataCollectionAddr = permanentDataCollAddr;
	}

	/**
	 * The permanent header and the recycle-bin header are read under shared locks and released
	 * before the reused page is fetched, so only the result page is taken while no header lock is
	 * held.
	 */
	Page reuse() throws FileAccessException, DatabaseException,
			IOException, CachingException, DatabaseVersionException {
		Debug.getInstance().println("trying to reuse existing page");
		// we try to reuse an existing entry
		// get the headers
		Page permanentDataBuffer = file.cache.getPages().get(
				file.validatedRef(permanentDataCollectionAddr), false);
		TransactionHeader permanentHeader = TransactionHeader
				.getForReading(file, permanentDataBuffer);
		// collection 0 is used to keep recycle bin
		long collectionAddr = AllocationTable.getEntry(file,
				permanentHeader.allocationRootId, 0);
		long pageAddr = 0;
		CollectionHeader recycler = null;
		if (collectionAddr != 0) {
			Page recyclerBuffer = file.cache.getPages().get(
					file.validatedRef(collectionAddr), false);
			recycler = CollectionHeader.getForReading(file, recyclerBuffer);
			// get first leaf in allocation map
			pageAddr = AllocationTable.getFirstEntry(file,
					recycler.allocationRootAddr);
			recyclerBuffer.unlock();
		}
		permanentDataBuffer.unlock();
		Page result = null;
		// pageAddr stays 0 both when collection 0 does not exist and when its allocation map is
		// empty, and either case falls through to a new page from the file.
		if (pageAddr != 0) {
			// there are some recyclable records
			result = file.cache.getPages().get(file.validatedRef(pageAddr), false);
			// remove it from inactive pages
			AllocationTable.removeEntry(file, writelist, this,
					recycler.allocationRootAddr, pageAddr);
		} else
			// creates a new empty page
			result = file.newPage();
		return result;
	}

	/**
	 * Version failures become FileAllocationException("version") and any other database error
	 * becomes FileAllocationException("invalid"), so callers see only the caching and IO exception
	 * types.
	 */
	public Page newPage() throws FileAccessException, CachingException,
			IOException {
		try {
			return reuse();
		} catch (DatabaseVersionException e) {
			throw new FileAllocationException("version");
		} catch (DatabaseException e) {
			throw new FileAllocationException("invalid");
		}
	}

	public void setUsed(long pageId) throws IOException, DatabaseException,
			CachingException {
		throw new NotImplementedException();
	}

	public Page newPage(long fromPos) throws CachingException, IOException {
		throw new NotImplementedException();
	}

	public void deletePage(Page p) throws IOException, CachingException,
			DatabaseException {
		throw new NotImplementedException();
	}
}
