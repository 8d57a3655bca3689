package org.dorterix.file.low;

import java.io.IOException;

import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.Page;
import org.dorterix.cache.WriteList;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.ValidationFailureException;

/**
 *         restore the content of a database
 */

public class RestoreProcess {
	protected File _file;
	protected BackupType _type;
	protected TransactedOp _transaction;
	protected long _permanentTransactionAddr;
	/**
	 * version of the data restored, which the file takes when complete
	 */
	protected int _version;

	protected RestoreProcess() {
	}

	/**
	 * begin restore process.
	 */
	public void start() throws FileAccessException, DatabaseException,
			TransactionFailureException {
		// if we are restoring an incremental or differential backup
		// then start a read committed transaction
		// otherwise get writable implicit transaction header
		try {
			// With a transaction, write() updates the pages it finds through it; the pages it
			// does not find, and all of a full backup, are written in the permanent data.
			if (_type == BackupType.INCREMENTAL_BACKUP
					| _type == BackupType.DIFFERENTIAL_BACKUP) {
				// an incremental or differential backup is applied
				_transaction = _file.getTransaction(TransactionMode.READ_COMMITTED);
				_transaction.begin();
			}
			// get our permanent writable transaction
			Page headerPage = _file.cache.getPages().get(0, true);
			DatabaseHeader hdr = DatabaseHeader.getForReading(_file,
					headerPage);
			headerPage.unlock();
			// read in the implicit transaction header
			_permanentTransactionAddr = AllocationTable.getEntry(_file,
					hdr.rootAllocationMapId, 0);
		} catch (IOException e) {
			throw new FileAccessException(e);
		}

	}

	/**
	 * write a piece of data.
	 */
	public void write(DataChange d) throws FileAccessException,
			DatabaseException, FileOperationException {
		try {
			if (_transaction != null && (d.isDeletion() || _transaction.getPage(d
					.getCollectionId(), false, d.getPageId()) != null)) {
				// Deleting a row that is not found is silently ignored.
				if (d.isDeletion()) {
					// get the row
					PageImpl p = (PageImpl) _transaction.getPage(d
							.getCollectionId(), false, d.getPageId());
					if (p != null)
						p.startUpdate().delete();
				} else {
					// in other cases
					// get the row
					org.dorterix.file.low.Page p = _transaction.getPage(d
							.getCollectionId(), false, d.getPageId()).startUpdate();
					// copy the contents that follow the page header
					BufferReaderWriter rw = p.getReaderWriter();
					rw.copyFrom(d._data, rw.getPosition(), d._data.length - rw.getPosition());
					p.endUpdate();
				}
			} else {
				// we perform data restore on implicit transaction
				WriteList wr = _file.cache.getWriteList();
				// access transaction allocation table
				Page trsHeaderBuffer = _file.cache.getPages().get(
						_permanentTransactionAddr, false);
				TransactionHeader trsHeader = TransactionHeader
						.getForWriting(_file, trsHeaderBuffer);
				PageProvider provider = new GenericPageProvider(_file, wr);
				// the lock is released whatever happens, or the file's threads would wait for it
				try {
				// Deletion on the implicit transaction removes the allocation entry first, then
				// frees the page.
				if (d.isDeletion()) {
					// get the collection address
					long collectionAddr = AllocationTable.getEntry(_file,
							trsHeader.allocationRootId, d.getCollectionId());
					if (collectionAddr != 0) {
						Page collectionHdrBuffer = _file.cache.getPages()
								.get(collectionAddr, false);
						CollectionHeader collectionHdr = CollectionHeader
								.getForWriting(_file, collectionHdrBuffer);
						// then remove page from page allocation table too
						long pageAddr = AllocationTable.getEntry(_file,
								collectionHdr.allocationRootAddr, d.getPageId());
						if (pageAddr != 0) {
							Page pageBuffer = _file.cache.getPages().get(
									pageAddr, false);
							AllocationTable.removeEntry(_file, wr, provider,
									collectionHdr.allocationRootAddr, d
											.getPageId());
							// pass-thru deletion on provider
							provider.deletePage(pageBuffer);
						}
						collectionHdrBuffer.unlock();
					}
				} else {
					// get or create collection header record in page table
					// create if not found
					long collectionAddr = AllocationTable.getEntry(_file,
							trsHeader.allocationRootId, d.getCollectionId());
					// A missing collection gets a fresh page allocation table and header page
					// before any data page is added.
					if (collectionAddr == 0) {
						Page collectionAllocationBuffer = provider.newPage();
						AllocationTable allocation = new AllocationTable(
								AllocationPageKind.PAGE_RELATED);
						allocation.store(_file, collectionAllocationBuffer
								.getReaderWriter());
						collectionAllocationBuffer.update(wr);
						// now get the collection header buffer
						Page collectionHdrBuffer = provider.newPage();
						CollectionHeader collectionHdr = new CollectionHeader();
						collectionHdr.allocationRootAddr = collectionAllocationBuffer
								.getID();
						collectionHdr.collectionId = d.getCollectionId();
						collectionHdr.store(collectionHdrBuffer.getReaderWriter());
						collectionHdrBuffer.update(wr);
						// add the collection's reference to the transaction
						// here we should gain the new root page id, if
						// transaction's allocation root has been changed as the
						// result of a split
						long newRoot = AllocationTable.addEntry(_file, wr,
								provider, trsHeader.allocationRootId, d
										.getCollectionId(),
								collectionHdrBuffer.getID(),
								AllocationPageKind.COLLECTION_RELATED);
						// Adding an entry may split the root page; the new root must be saved in
						// the transaction header or the added collection is unreachable. New
						// collections must take ids above the restored one.
						// save new allocation map root
						trsHeader.allocationRootId = newRoot;
						if (d.getCollectionId() >= trsHeader.nextCollectionId)
							trsHeader.nextCollectionId = (short) (d.getCollectionId() + 1);
						trsHeader.store(_file, trsHeaderBuffer
								.getReaderWriter());
						trsHeaderBuffer.update(wr);
						collectionAddr = collectionHdrBuffer.getID();
					}
					// get the header
					Page collectionHdrBuffer = _file.cache.getPages().get(
							collectionAddr, false);
					CollectionHeader collectionHdr = CollectionHeader
							.getForWriting(_file, collectionHdrBuffer);
					// get or create a data page inside collection allocation
					// table
					long pageAddr = AllocationTable.getEntry(_file,
							collectionHdr.allocationRootAddr, d.getPageId());
					// Only pages not present yet are created; a page already in the table is left
					// as it is.
					if (pageAddr == 0) {
						Page pageBuffer = provider.newPage();
						// the page is restored as it was saved, its header included
						BufferReaderWriter rw = pageBuffer.getReaderWriter();
						rw.setPosition(0);
						rw.copyFrom(d._data, 0, d._data.length);
						pageBuffer.update(wr);
						// the page joins its collection, whose new pages take ids above it
						collectionHdr.allocationRootAddr = AllocationTable.addEntry(_file, wr,
								provider, collectionHdr.allocationRootAddr, d.getPageId(),
								pageBuffer.getID(), AllocationPageKind.PAGE_RELATED);
						collectionHdr.nextPageId = Math.max(collectionHdr.nextPageId, d.getPageId() + 1);
						collectionHdr.store(collectionHdrBuffer.getReaderWriter());
						collectionHdrBuffer.update(wr);
					}
					collectionHdrBuffer.unlock();
				}
				} finally {
					trsHeaderBuffer.unlock();
				}
				// Each write on the implicit transaction is synced immediately.
				wr.sync();
			}
		} catch (IOException e) {
			throw new FileAccessException(e);
		} catch (CachingException e) {
			throw new FileAccessException(e);
		}
	}

	/**
	 * complete restore process
	 */
	public void complete() throws FileAccessException, DatabaseException,
			TransactionFailureException {
		if (_transaction != null) {
			try {
				// A validation failure on commit is reported as a failed restore.
				_transaction.commit();
			} catch (ValidationFailureException e) {
				throw new DatabaseException("failedRestore");
			}
		}
		// the file now holds the data of the backup set
		try {
			if (_type == BackupType.FULL_BACKUP)
				_file.setLastFullBackupVersion(_version);
		} catch (IOException e) {
			throw new FileAccessException(e);
		} catch (CachingException e) {
			throw new FileAccessException(e);
		}
		_file.setFileVersion(_version);
	}

	/**
	 * cancel the restore process
	 */
	public void cancel() throws FileAccessException, DatabaseException,
			TransactionFailureException {
		if (_transaction != null)
			_transaction.rollback();
	}
}
