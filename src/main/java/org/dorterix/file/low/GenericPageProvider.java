package org.dorterix.file.low;

import java.io.IOException;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.FileAllocationException;
import org.dorterix.cache.LockType;
import org.dorterix.cache.WriteList;
import org.dorterix.file.DatabaseException;

/**
 * Manages memory pages for a database file, re-using free pages
 * whenever it can before adding pages at the end of the file.
 * 
 * @see org.dorterix.file.Database
 * @see org.dorterix.file.traversal.Persistent
 */
class GenericPageProvider implements PageProvider
{
	/**
	 * Creates a provider for the given file and write list
	 */
	public GenericPageProvider(File f, WriteList wr)
	{
		this.myFile = f;
		this.wr = wr;
	}
	FreePageTable loadById(long id, long pageSize, org.dorterix.cache.Page buffer) throws  
			IOException, DatabaseVersionException, DatabaseException {
		Debug.getInstance().println("GenericPageProvider.loadById(): load free page table at #" + Long.toHexString(id));
		FreePageTable result = null;
		if (id == 0) {
			if (buffer.userInfo() != null) {
				DatabaseHeader hdr = (DatabaseHeader)buffer.userInfo();
				result = hdr.freePages;
			}
			else {
				DatabaseHeader hdr = DatabaseHeader.load(myFile, buffer.getReaderWriter());
				buffer.setUserInfo(hdr);
				result = hdr.freePages;
			}
		}
		else {
			if (buffer.userInfo() != null) {
				result = (FreePageTable)buffer.userInfo();
				
			}
			else {
				result = FreePageTable.load(myFile, buffer.getReaderWriter());
				buffer.setUserInfo(result);
			}
		}
		return result;
	}
	/**
	 * Marks one page as used in the free table that covers it; pageId is a byte position, so it is
	 * first divided by the page size.
	 */
	public void setUsed(long pageId) throws IOException, DatabaseException, CachingException {
		final int pageSize =  myFile.cache.getPageSize();
		final long pageIndex = pageId / pageSize;
		// For example page index 5000 rounds down to table page 4096, at offset 904.
		final long freePageId = pageIndex & ~FreePageTable.TABLE_SIZE_MASK;
		org.dorterix.cache.Page freeSpaceBuffer = myFile.cache.getPages().get(
								freePageId * pageSize, (freePageId == 0));
		// Reading happens under a shared lock, then the lock is swapped for an exclusive one
		// before the bit changes.
		freeSpaceBuffer.tryLock(LockType.SHARED, true);
		final FreePageTable freeSpace = loadById(freePageId, pageSize, freeSpaceBuffer);
		freeSpaceBuffer.unlock();
		freeSpaceBuffer.tryLock(LockType.EXCLUSIVE, true);		
		final short offset = (short)(pageIndex & FreePageTable.TABLE_SIZE_MASK);
		freeSpace.setFree(offset, false);
		// Page 0 must be stored as a whole header, not as a bare FreePageTable, or the header
		// fields would be overwritten.
		if (freeSpaceBuffer.getID() == 0)
		{
			DatabaseHeader hdr = (DatabaseHeader)freeSpaceBuffer.userInfo();
			hdr.freePages = freeSpace;
			freeSpaceBuffer.setUserInfo(hdr);
			hdr.store(myFile, freeSpaceBuffer.getReaderWriter());
			freeSpaceBuffer.unlock();
			freeSpaceBuffer.update(wr);
		}			
		else {
			freeSpace.store(myFile, freeSpaceBuffer.getReaderWriter());
			freeSpaceBuffer.setUserInfo(freeSpace);
			freeSpaceBuffer.unlock();
			freeSpaceBuffer.update(wr);
		}
	}	
	public org.dorterix.cache.Page newPage(long fromPageId) 
							throws CachingException, IOException
	{
		final int pageSize =  myFile.cache.getPageSize();
		final long pageIndex = fromPageId / pageSize;
		org.dorterix.cache.Page result = null;
		FreePageTable freeSpace = null;
		try {
			// try putting the page in free space
			if (myFile.logicalFileSize > 0)
			{
				final long freePageId = pageIndex & ~FreePageTable.TABLE_SIZE_MASK;
				org.dorterix.cache.Page freeSpaceBuffer = myFile.cache.getPages().get(
										freePageId * pageSize, (freePageId == 0));
				freeSpaceBuffer.tryLock(LockType.SHARED, true);
				freeSpace = loadById(freePageId, pageSize, freeSpaceBuffer);
				final short offset = (short)(pageIndex & FreePageTable.TABLE_SIZE_MASK);
				if ((freeSpace.isFull()) | unsafe) {
					freeSpaceBuffer.unlock();
				}
				else {
					freeSpaceBuffer.unlock();
					freeSpaceBuffer.tryLock(LockType.EXCLUSIVE, true);
					final short freeOffset = freeSpace.getNextFree(offset);
					freeSpace.setFree(freeOffset, false);
					Debug.getInstance().println("PageProvider.newPage(): adding page from #" + Long.toHexString(fromPageId));
					Debug.getInstance().println("PageProvider.newPage(): page id #" + Long.toHexString(pageIndex));
					Debug.getInstance().println("PageProvider.newPage(): page size " + Integer.toString(pageSize));
					Debug.getInstance().println("PageProvider.newPage(): free page id #" + Long.toHexString(freePageId));
					Debug.getInstance().println("PageProvider.newPage(): offset into page #" + Short.toString(freeOffset));
					// A free bit can point past the logical end of the file; such pages are not
					// reused here and fall through to the end-of-file search.
					if ((freePageId + freeOffset) * pageSize < myFile.logicalFileSize) {
						result = myFile.cache.getPages().get(
								(freePageId + freeOffset) * pageSize, false);
						if (freeSpaceBuffer.getID() == 0)
						{
							DatabaseHeader hdr = (DatabaseHeader)freeSpaceBuffer.userInfo();
							hdr.freePages = freeSpace;
							freeSpaceBuffer.setUserInfo(hdr);
							hdr.store(myFile, freeSpaceBuffer.getReaderWriter());
							freeSpaceBuffer.unlock();
							freeSpaceBuffer.update(wr);
						}			
						else {
							freeSpace.store(myFile, freeSpaceBuffer.getReaderWriter());
							freeSpaceBuffer.setUserInfo(freeSpace);
							freeSpaceBuffer.unlock();
							freeSpaceBuffer.update(wr);
						}
						// page inside file size
						Debug.getInstance().println("PageProvider.newPage(): re-using free page at #" + Long.toHexString(result.getID()));
						// The reused page may still have cached user info and data from an
						// earlier use, which are cleared before it is handed out.
						clear(result);
						result.setUserInfo(null);
						return result;
					}
					Debug.getInstance().println("PageProvider.newPage(): offset returned page out of file size");
					freeSpaceBuffer.unlock();
				}
				
				// see if there are any pages at end of file
				Debug.getInstance().println("PageProvider.newPage(): now looking for pages at end of the file");
				Debug.getInstance().println("GenericPageProvider.newPage(): logical file size : " + Long.toHexString(myFile.logicalFileSize));
				// For example a logical size of 10 pages gives maxPageIndex 9, so table 0 and
				// maxOffset 9.
				final long maxPageIndex = myFile.logicalFileSize / pageSize - 1;
				// use binary &~ to find free page index for max page
				final long lastFreePageTableId = maxPageIndex & ~FreePageTable.TABLE_SIZE_MASK;
				// and binary size mask to find offset of last page index
				final short maxOffset = (short)(maxPageIndex & FreePageTable.TABLE_SIZE_MASK);
				final org.dorterix.cache.Page lastTableBuffer = myFile.cache.getPages().get(
						lastFreePageTableId * pageSize, (lastFreePageTableId == 0));
				// The table is read and changed under one exclusive lock, so that two threads do
				// not take the same free page.
				Debug.getInstance().println("PageProvider.newPage(): exclusive lock on free table #" + Long.toHexString(lastTableBuffer.getID()));
				lastTableBuffer.tryLock(LockType.EXCLUSIVE, true);
				final FreePageTable lastFreeTable = loadById(lastFreePageTableId, pageSize, lastTableBuffer);
				// get free space offset of the last free table buffer
				final short nextOffset = lastFreeTable.getNextFree((short)0);
				Debug.getInstance().println("PageProvider.newPage(): next page offset: " +  Short.toString(nextOffset));
				Debug.getInstance().println("PageProvider.newPage(): last free page index: " + Long.toHexString(lastFreePageTableId));
				// A free bit at or below maxOffset lies inside the current file, so that page is
				// reused rather than growing the file; -1 means the table has no free bit.
				if ((nextOffset >= 0) && (nextOffset <= maxOffset)) {
					// free page fits into last page buffer
					lastFreeTable.setFree(nextOffset, false);
					result = myFile.cache.getPages().get(
							(lastFreePageTableId + nextOffset) * pageSize, false);
					if (lastTableBuffer.getID() == 0) {
						DatabaseHeader hdr = (DatabaseHeader)lastTableBuffer.userInfo();
						hdr.freePages = lastFreeTable;
						lastTableBuffer.setUserInfo(hdr);
						hdr.store(myFile, lastTableBuffer.getReaderWriter());
						lastTableBuffer.unlock();
						lastTableBuffer.update(wr);
					}
					else {
						lastFreeTable.store(myFile, lastTableBuffer.getReaderWriter());
						lastTableBuffer.setUserInfo(lastFreeTable);
						lastTableBuffer.unlock();
						lastTableBuffer.update(wr);
					}
					Debug.getInstance().println("PageProvider.newPage(): re-using page #" + Long.toHexString(result.getID()) );
					clear(result);
					result.setUserInfo(null);
					return result;
				}
				lastTableBuffer.unlock();
			}
			// still here?, so we will now need to add page at end of file
			Debug.getInstance().println("PageProvider.newPage(): now adding page a EOF");
			org.dorterix.cache.Page p2 = myFile.newPage();
			long newPageIndex = p2.getID() / pageSize;
			long newFreePageTableId = newPageIndex & ~FreePageTable.TABLE_SIZE_MASK;
			short newOffset = (short)(newPageIndex & FreePageTable.TABLE_SIZE_MASK);
			org.dorterix.cache.Page freeTableBuffer = null;
			FreePageTable targetTable = null;
			// A new page whose index is a multiple of 2048 is the slot for the next free table, so
			// it becomes that table and a second page is allocated for the caller.
			if (newFreePageTableId == newPageIndex)
			{
				// the page we just allocated is the page is a free table,
				// so we need to allocate another page
				Debug.getInstance().println("PageProvider.newPage(): need to allocate space for a new FreePageTable #" 
						+ Long.toHexString(newFreePageTableId));
				freeTableBuffer = p2;
				freeTableBuffer.tryLock(LockType.EXCLUSIVE, true);
				Debug.getInstance().println("PageProvider.newPage(): FreePageTable #" 
						+ Long.toHexString(newFreePageTableId) + " locked");
				// A new table starts with every page free except its own slot 0.
				targetTable = new FreePageTable();
				result = myFile.newPage();
				newPageIndex = result.getID() / pageSize;
				newFreePageTableId = newPageIndex & ~FreePageTable.TABLE_SIZE_MASK;
				newOffset = (short)(newPageIndex & FreePageTable.TABLE_SIZE_MASK);
			}
			else {
				// the table buffer is reusable
				Debug.getInstance().println("PageProvider.newPage(): loading current FreePageTable #" 
						+ Long.toHexString(newFreePageTableId));
				result = p2;
				freeTableBuffer = myFile.cache.getPages().get(
						newFreePageTableId * pageSize, (newFreePageTableId == 0));
				// The table is loaded under the exclusive lock, as above, so that a change made
				// meanwhile by another thread is not overwritten.
				freeTableBuffer.tryLock(LockType.EXCLUSIVE, true);
				Debug.getInstance().println("PageProvider.newPage(): FreePageTable #" 
						+ Long.toHexString(newFreePageTableId) + " locked");
				targetTable = loadById(newFreePageTableId, pageSize, freeTableBuffer);
			}
			Debug.getInstance().println("PageProvider.newPage(): set page bit as used #" + Long.toHexString(newOffset));
			targetTable.setFree(newOffset, false); // returned page is used
			if (freeTableBuffer.getID() == 0L)
			{
				Debug.getInstance().println("PageProvider.newPage(): now saving database header's free table");
				DatabaseHeader hdr = (DatabaseHeader)freeTableBuffer.userInfo();
				hdr.freePages = targetTable;
				freeTableBuffer.setUserInfo(hdr);
				hdr.store(myFile, freeTableBuffer.getReaderWriter());
				freeTableBuffer.unlock();
				freeTableBuffer.update(wr);
			}
			else
			{
				Debug.getInstance().println("PageProvider.newPage(): now saving free table #" 
						+ Long.toHexString(freeTableBuffer.getID()));
				targetTable.store(myFile, freeTableBuffer.getReaderWriter());
				freeTableBuffer.setUserInfo(targetTable);
				freeTableBuffer.unlock();
				freeTableBuffer.update(wr);
			}
		}
		catch (DatabaseVersionException e)
		{
			// Database errors are translated into cache allocation errors so callers see only the
			// cache exception types.
			throw new FileAllocationException("version");
		}
		catch (DatabaseException e)
		{
			throw new FileAllocationException("invalid");
		}
		Debug.getInstance().println("PageProvider.newPage(): added page at EOF: #"
				+ Long.toHexString(result.getID()));
		result.setUserInfo(null);
		return result;
	}	
	/**
	 * Zeroes a page handed out again.
	 */
	static void clear(org.dorterix.cache.Page p) {
		BufferReaderWriter rw = p.getReaderWriter();
		rw.setPosition(0);
		rw.writeBytes(new byte[rw.remaining()], rw.remaining());
	}
	public org.dorterix.cache.Page newPage() throws CachingException, IOException {
		// With no hint, the search starts from the last page of the file, whose free page table
		// exists.
		return newPage(myFile.logicalFileSize - myFile.cache.getPageSize());			
	}
	public void deletePage(org.dorterix.cache.Page p)
	throws IOException, CachingException, DatabaseException
	{
		Debug.getInstance().println("PageProvider.deletePage() "
				+ Long.toHexString(p.getID()));
		final int pageSize = myFile.cache.getPageSize();
		final long pageIndex = p.getID() / pageSize;
		final long freePageId = pageIndex & ~FreePageTable.TABLE_SIZE_MASK;
		org.dorterix.cache.Page freePageBuffer = myFile.cache.getPages().get(
				freePageId * pageSize, (freePageId == 0));
		Debug.getInstance().println("PageProvider.deletePage(): free page table at #"
				+ Long.toHexString(freePageId));
		// update deleted page for consistency check, before the page is free to be handed out
		// again
		p.tryLock(LockType.EXCLUSIVE, true);
		BufferReaderWriter rw = p.getReaderWriter();
		rw.setPosition(0);
		// Stamps the deleted page with a marker signature so a later consistency check can
		// tell it has been freed.
		rw.writeSignature(PageImpl.SIGNATURE_FREE);
		p.unlock();
		// The exclusive lock is held across the load, the bit change and the store.
		freePageBuffer.tryLock(LockType.EXCLUSIVE, true);
		final short offset = (short)(pageIndex & FreePageTable.TABLE_SIZE_MASK);
		Debug.getInstance().println("PageProvider.deletePage(): offset ="
				+ Short.toString(offset));
		FreePageTable freeTable = null;
		try {
			// load free page table
			freeTable = loadById(freePageId, pageSize, freePageBuffer);
			// set free bit
			freeTable.setFree(offset, true);
			if (freePageBuffer.getID() == 0) {
				// we hit the database header
				DatabaseHeader hdr = (DatabaseHeader)freePageBuffer.userInfo();
				hdr.freePages = freeTable;
				hdr.store(myFile, freePageBuffer.getReaderWriter());
				freePageBuffer.setUserInfo(hdr);
				freePageBuffer.unlock();
				freePageBuffer.update(wr);
			}            
			else {
				freeTable.store(myFile, freePageBuffer.getReaderWriter());
				freePageBuffer.setUserInfo(freeTable);
				freePageBuffer.unlock();
				freePageBuffer.update(wr);
			}
		}
		catch (DatabaseVersionException e)
		{
			throw new DatabaseException("delete_version");
		}
	}
	File myFile;
	WriteList wr;
	boolean unsafe = false;
}
