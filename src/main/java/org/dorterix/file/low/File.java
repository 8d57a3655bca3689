/*
 * Opens, creates, closes and deletes a paged database file, and keeps its logical size and an
 * in-memory map of transaction states. Every header access fetches page 0 from the Cache, reads or
 * rewrites a DatabaseHeader, then unlocks the page. openFile builds the Cache and loads or
 * initializes the header. It then walks the transaction headers through the root allocation table
 * to fill transactionLifecycle, and starts the commit and recycler threads unless in recovery
 * mode. getTransaction draws a new id from the header and builds its pages through
 * createTransactionHeader. close must stop both threads before the cache is closed.
 */
package org.dorterix.file.low;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.dorterix.Debug;
import org.dorterix.LanguageNeutralException;
import org.dorterix.OptionList;
import org.dorterix.cache.Cache;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.FileAllocationException;
import org.dorterix.cache.LockType;
import org.dorterix.cache.Page;
import org.dorterix.cache.WriteList;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;

/**
 * Top level interface to the storage engine. This class represents a transactional, recoverable, collection of collections.
 *
 */
public class File
{
	/**
	 * Id of the transaction that holds permanent data: initializeFile creates it, getTransaction
	 * reads its address from allocation-table entry 0, and openFile leaves it out of
	 * transactionLifecycle.
	 */
	public static final short PERMANENT_DATA_TRANSACTION_ID = 0;

	/**
	 * Returned by getEngineFormatVersion; this is the engine's constant, not the value stored in a
	 * given file's header.
	 */
	protected static final byte DATABASE_FORMAT_VERSION = 1;
	protected static final byte DATABASE_FORMAT_RELEASE = 0;

	/**
	 * Bytes of the file in use, which is also the address the next page gets. newPage adds one
	 * page size per call; for example, with 4096-byte pages the header gets address 0 and the next
	 * page gets 4096. It is loaded from the header on open, and validatedRef rejects addresses
	 * above it.
	 */
	long logicalFileSize;

	/**
	 * The version number of the file.
	 */
	protected int fileVersion;

	/**
	 * This structure contains the status of each known transaction, by id.
	 */
	protected HashMap<Short, TransactionStatus> transactionLifecycle = new HashMap<Short, TransactionStatus>();

	protected boolean rebuildInProgress = false;

	/** Full database path and name */
	private String filePath;

	/** Buffers pool used to access the file */
	protected Cache cache;

	protected boolean isLittleEndianFile;

	/** set from the "recoveryMode" option; background threads are not started */
	protected boolean recoveryMode;

	/**
	 * Set by openFile and consulted there for the "recoveryMode" key; createFile gives its
	 * temporary instance an empty list.
	 */
	protected OptionList options;

	/**
	 * Commit thread, started by openFile outside recovery mode. waitForCommits polls whether it is
	 * alive, and close stops it before closing the cache.
	 */
	protected CommitThread doCommit;

	/**
	 * Recycler thread, started right after the commit thread and stopped by close after it.
	 */
	protected Recycler recycle;

	/**
	 * Only openFile and createFile build instances, and they fill the cache and other fields
	 * themselves.
	 */
	protected File()
	{
	}


	/**
	 * Same as newPage(true), so the header's logical size is rewritten for every page past page 0.
	 */
	Page newPage()
		throws IOException, CachingException
	{
		return newPage(true);
	}


	/**
	 * Takes the page at the current logical size and advances the size by one page; when safe is
	 * true it also persists the new size in the header.
	 */
	Page newPage(boolean safe)
		throws IOException, CachingException
	{
		Page p = null;

		try
		{
			synchronized(this)
			{
				// Only address 0 is requested with true. The read and the size increment share one
				// monitor, so concurrent callers get distinct addresses.
				p = cache.getPages().get(logicalFileSize, logicalFileSize == 0);
				logicalFileSize += cache.getPageSize();
			}
		}
		catch (EOFException e)
		{
			// EOFException means the physical file has no page at that address yet, so the cache
			// appends one.
			p = cache.getPages().newPage();

			synchronized(this)
			{
				logicalFileSize += cache.getPageSize();
			}
		}

		Debug.getInstance().println("File.newPage(): got new page #" + Long.toHexString(p.getID()));

		// Page 0 is the header itself and has nothing to update yet. Callers pass false while
		// building the header, as initializeFile does, because they store the size themselves.
		if (p.getID() != 0 && safe)
		{
			// now rewrite logical file size in header
			Page headerBuffer = cache.getPages().get(0, true);
			WriteList wr = cache.getWriteList();

			Debug.getInstance().println("File.newPage(): now rewrite database header");

			DatabaseHeader header = null;

			try
			{
				header = DatabaseHeader.getForWriting(this, headerBuffer);
			}
			catch (DatabaseVersionException e)
			{
				e.printStackTrace(System.out);

				throw new FileAllocationException("version");
			}
			catch (DatabaseException e)
			{
				e.printStackTrace(System.out);

				throw new FileAllocationException("invalid");
			}

			// The header is stored, cached on the page as userInfo, queued, and then the write
			// list is synced, so the larger size is written before the caller uses the page.
			header.logicalFileSize = logicalFileSize;
			header.store(this, headerBuffer.getReaderWriter());
			headerBuffer.setUserInfo(header);
			headerBuffer.update(wr);
			headerBuffer.unlock();
			wr.sync();
		}

		Debug.getInstance().println("File.newPage(): added page at #" + Long.toHexString(p.getID()));

		return p;
	}

	/**
	 * Opens a database file.
	 * 
	 * @param createIfNeeded
	 *            <code>true</code> to create the file if it does not already
	 *            exist.
	 * @param path
	 *            the name of the database file to open.
	 * @param handler
	 *            object to be notified if the file has been created.
	 * @param options
	 *            list of options used to impact the operation of the engine.
	 * @return a new, valid File object pointing to the database file.
	 * @throws FileAccessException
	 *             if any error occurs while accessing the database file.
	 */
	public static File openFile(String path, boolean createIfNeeded, OnDatabaseCreated handler, OptionList options)
		throws DatabaseVersionException, DatabaseException, FileAccessException
	{
		boolean hasBeenCreated = false;
		// Set only just before the return, so the finally block can tell a failed open from a
		// successful one.
		boolean opened = false;
		File f = new File();

		try
		{
			// checked before the cache opens the file, which would create it
			if (!createIfNeeded && !new java.io.File(path).exists()) throw new FileNotFoundException(path);
			f.filePath = path;
			f.options = options;
			// Creating the Cache opens the file, creating it if needed, which is why the existence
			// check must come first.
			f.cache = new Cache(path, options);
			WriteList wr = f.cache.getWriteList();
			DatabaseHeader header = null;
			Page headerBuffer = null;

			try
			{
				// EOFException here means the file is empty, with not even a header page.
				headerBuffer = f.cache.getPages().get(0, true);
				headerBuffer.tryLock(LockType.SHARED, true);
			}
			catch (EOFException e)
			{
				// the file has no header: fail unless the caller allows
				// creation, otherwise create and re-read
				if (!createIfNeeded) throw new FileNotFoundException();

				// initializeFile writes the header, the root allocation map and transaction 0.
				// Page 0 is then fetched again so the code below reads the freshly stored header.
				initializeFile(f, wr);
				hasBeenCreated = true;
				headerBuffer = f.cache.getPages().get(0, true);
				headerBuffer.tryLock(LockType.SHARED, true);
				wr.sync();
			}

			// A header already parsed and attached to the page as userInfo is reused; otherwise it
			// is loaded from the page bytes and attached for later readers.
			if (headerBuffer.userInfo() != null)
				header = (DatabaseHeader) headerBuffer.userInfo();
			else
			{
				header = DatabaseHeader.load(f, headerBuffer.getReaderWriter());
				headerBuffer.setUserInfo(header);
			}

			f.logicalFileSize = header.logicalFileSize;
			f.fileVersion = header.fileVersion;

			if (options != null)
			{
				Debug.getInstance().println("File.openFile(): recovery mode option is:" + options.get("recoveryMode", ""));
				// Recovery mode is on only when the option equals exactly "yes". With null options
				// it stays false.
				f.recoveryMode = "yes".equals(options.get("recoveryMode", ""));
			}

			headerBuffer.unlock();

			Page trsHdrBuffer = null;

			try
			{
				// walk the transaction headers in id order
				int nextId = 0;
				long nextAddr = 0;

				do
				{
					Debug.getInstance().println("File.open(): loading transaction state");
					// Starting from nextId, the next transaction id in the root allocation map is
					// found and turned into its header address. A negative id, or an address of 0,
					// ends the loop.
					long id = AllocationTable.getIdAfter(f, header.rootAllocationMapId, nextId, false);

					if (id >= 0)
						nextAddr = AllocationTable.getEntry(f, header.rootAllocationMapId, id);
					else
						nextAddr = 0;


					if (nextAddr != 0)
					{
						Debug.getInstance().println("File.open(): loading transaction state at #" + Long.toHexString(nextAddr));
						trsHdrBuffer = f.cache.getPages().get(nextAddr, false);
						TransactionHeader trsHdr = TransactionHeader.getForWriting(f, trsHdrBuffer);

						// Transaction 0 holds permanent data and is not tracked as a lifecycle
						// entry, although its id still advances nextId below.
						if (trsHdr.transactionId != 0)
						{
							// Transactions found open or validating on open are canceled and
							// written back.
							if ((trsHdr.status == TransactionHeader.TRANSACTION_OPEN | trsHdr.status == TransactionHeader.TRANSACTION_VALIDATING))
							{
								trsHdr.status = TransactionHeader.TRANSACTION_CANCELED;
								trsHdr.store(f, trsHdrBuffer.getReaderWriter());
								trsHdrBuffer.update(wr);
							}

							// Transactions found closed are moved on to be collected; only closed
							// transactions and those to collect allow a commit later on.
							if (trsHdr.status == TransactionHeader.TRANSACTION_CLOSED)
							{
								trsHdr.status = TransactionHeader.TRANSACTION_COLLECT;
								trsHdr.store(f, trsHdrBuffer.getReaderWriter());
								trsHdrBuffer.update(wr);
							}

							TransactionStatus cacheEntry = new TransactionStatus(trsHdr.transactionId);

							cacheEntry.status = trsHdr.status;
							cacheEntry.closedId = trsHdr.closedTransactionId;
							// CLOSED headers were just turned into COLLECT, so at this point
							// allowCommit is true exactly for COLLECT entries. Canceled ones get
							// false.
							cacheEntry.allowCommit = trsHdr.status == TransactionHeader.TRANSACTION_CLOSED | trsHdr.status == TransactionHeader.TRANSACTION_COLLECT;
							cacheEntry.transactionHeaderAddr = trsHdrBuffer.getID();

							f.transactionLifecycle.put(trsHdr.transactionId, cacheEntry);
						}

						// The walk resumes after this header's id, so each transaction is visited
						// once in id order.
						nextId = trsHdr.transactionId;
						trsHdrBuffer.unlock();
					}
				} while (nextAddr != 0);

				// Writes out every status change queued in the loop in one sync.
				wr.sync();

				// In recovery mode no threads are started and no pending commits are waited on, so
				// the file can be inspected without being changed in the background.
				if (!f.recoveryMode)
				{
					f.doCommit = new CommitThread(f);
					f.doCommit.log = System.out;
					f.doCommit.start();

					f.recycle = new Recycler(f);
					f.recycle.log = System.out;
					f.recycle.start();
					Debug.getInstance().println("File.openFile(): started recycler");
					// commits left pending are moved into the permanent data before the file is used
					f.waitForCommits(TransactionStatus.getToCommit(f.transactionLifecycle));
				}
			}
			catch (AllocationTableFormatException e)
			{
				// The header page fetched last may still be locked when the allocation table
				// fails, so it is released here. In recovery mode the error is swallowed, and the
				// file opens with the transactions read so far.
				if (trsHdrBuffer != null) trsHdrBuffer.unlock();

				if (!f.recoveryMode) throw e;
			}
			catch (DatabaseException e)
			{
				// Other header or table errors are likewise ignored only in recovery mode.
				if (!f.recoveryMode) throw e;
			}

			// The handler is told only when this call created the file, not on an ordinary open.
			if (hasBeenCreated&& handler != null)
			{
				try
				{
					handler.databaseCreated(f);
				}
				catch (LanguageNeutralException e)
				{
					// Handler failures reach the caller as a DatabaseException under the
					// "eventHandler" key.
					throw new DatabaseException(e, "eventHandler");
				}
			}

			opened = true;
			return f;
		}
		catch (IOException e)
		{
			// This includes the FileNotFoundException thrown when creation is not allowed, since
			// it is an IOException.
			throw new FileAccessException(e);
		}
		catch (CachingException e)
		{
			throw new FileAccessException(e);
		}
		finally
		{
			// A failed open releases the threads it started, which would keep the program
			// running.
			if (!opened && f.cache != null) f.close();
		}
	}

	/**
	 * Lays out an empty database. The header goes at address 0 and the root transaction-id
	 * allocation map on the next page, then transaction 0 is created through a
	 * GenericPageProvider. The WriteList is synced before the provider is built.
	 */
	static void initializeFile(File f, WriteList w)
		throws FileAccessException, DatabaseException
	{
		//
		// create a new empty database
		// 
		f.logicalFileSize = 0;

		try
		{
			// Called with false because no header exists yet to receive the size.
			Page headerBuffer = f.newPage(false);

			// create database header
			DatabaseHeader header = new DatabaseHeader(f.cache.getPageSize());

			header.store(f, headerBuffer.getReaderWriter());
			headerBuffer.setUserInfo(header);
			headerBuffer.update(w);

			// create root transaction id map
			Page allocPageBuffer = f.newPage(false);
			// The header is fetched and reloaded from page 0 before being changed, so the stored
			// copy is the one that gets the map address.
			headerBuffer = f.cache.getPages().get(0, true);
			header = DatabaseHeader.load(f, headerBuffer.getReaderWriter());

			AllocationTable allocationRoot = new AllocationTable(AllocationPageKind.TRANSACTION_RELATED);

			allocationRoot.store(f, allocPageBuffer.getReaderWriter());
			allocPageBuffer.update(w);

			header.rootAllocationMapId = allocPageBuffer.getID();

			Debug.getInstance().println("File.initializeFile(): root allocation map at #" + Long.toHexString(header.rootAllocationMapId));

			// The two newPage(false) calls did not write the size, so it is stored here along with
			// the root map address.
			header.logicalFileSize = f.logicalFileSize;
			header.store(f, headerBuffer.getReaderWriter());
			headerBuffer.setUserInfo(header);
			headerBuffer.update(w);

			// This re-read only feeds the debug trace of the stored root map address.
			Page hdrBuf2 = f.cache.getPages().get(0, true);
			DatabaseHeader hdr2 = DatabaseHeader.getForReading(f, hdrBuf2);

			Debug.getInstance().println("File.initializeFile(): reloaded root allocation map at #" + Long.toHexString(hdr2.rootAllocationMapId));

			hdrBuf2.unlock();

			w.sync();

			// create first transaction (empty) for permanent data
			PageProvider provider = new GenericPageProvider(f, w);

			provider.setUsed(allocPageBuffer.getID()); // reserve transaction
			// id map

			hdrBuf2 = f.cache.getPages().get(0, true);
			hdr2 = DatabaseHeader.getForReading(f, hdrBuf2);
			hdrBuf2.unlock();

			Debug.getInstance().println("File.initializeFile(): root allocation map at #" + Long.toHexString(header.rootAllocationMapId));
			Debug.getInstance().println("File.initializeFile(): reloaded root allocation map at #" + Long.toHexString(hdr2.rootAllocationMapId));

			// create new container for permanent data
			Debug.getInstance().println("File.initializeFile(): creating permanent data transaction");
			// Creates the permanent-data container, whose header address becomes entry 0 of the
			// root map.
			f.createTransactionHeader(provider, PERMANENT_DATA_TRANSACTION_ID);
		}
		catch (CachingException e)
		{
			e.printStackTrace(System.out);
			throw new FileAccessException(e);
		}
		catch (IOException e)
		{
			e.printStackTrace(System.out);
			throw new FileAccessException(e);
		}
	}

	/**
	 * @return The database signature.
	 * @throws IOException
	 * @throws DatabaseException
	 */
	long getSignature()
		throws IOException, DatabaseException
	{
		// Each header reader synchronizes on this File, so reads never overlap a header rewrite
		// done by the setters below.
		DatabaseHeader header = null;

		synchronized(this)
		{
			Page headerBuffer = cache.getPages().get(0, true);

			header = DatabaseHeader.getForReading(this, headerBuffer);
			headerBuffer.unlock();
		}

		return header.signature;
	}

	public int getFileVersion()
		throws FileAccessException, DatabaseException
	{
		DatabaseHeader header = null;

		synchronized(this)
		{
			try
			{
				Page headerBuffer = cache.getPages().get(0, true);

				header = DatabaseHeader.getForReading(this, headerBuffer);
				headerBuffer.unlock();
			}
			catch (IOException e)
			{
				throw new FileAccessException(e);
			}
		}

		return header.fileVersion;
	}

	/**
	 * Updates both the stored header and the in-memory fileVersion field. Unlike the schema
	 * setters, it does not sync the write list itself.
	 */
	protected void setFileVersion(int version)
		throws FileAccessException, DatabaseException
	{
		DatabaseHeader header = null;

		synchronized (this)
		{
			try
			{
				Page headerBuffer = cache.getPages().get(0, true);

				header = DatabaseHeader.getForWriting(this, headerBuffer);
				header.fileVersion = version;
				// pages stored from now on carry the new version
				fileVersion = version;
				header.store(this, headerBuffer.getReaderWriter());

				WriteList wr = cache.getWriteList();

				headerBuffer.update(wr);
				headerBuffer.setUserInfo(header);
				headerBuffer.unlock();
			}
			catch (IOException e)
			{
				throw new FileAccessException(e);
			}
			catch (CachingException e)
			{
				throw new FileAccessException(e);
			}
		}
	}

	/**
	 * Records the version of the last full backup, which initBackup and initRestore compare
	 * against. Like setFileVersion, it only queues the page on the write list.
	 */
	protected void setLastFullBackupVersion(int version)
		throws IOException, DatabaseException, CachingException
	{
		DatabaseHeader header = null;

		synchronized(this)
		{
			Page headerBuffer = cache.getPages().get(0, true);

			header = DatabaseHeader.getForWriting(this, headerBuffer);
			header.fullBackupVersion = version;
			header.store(this, headerBuffer.getReaderWriter());

			WriteList wr = cache.getWriteList();

			headerBuffer.update(wr);
			headerBuffer.setUserInfo(header);
			headerBuffer.unlock();
		}
	}

	/**
	 * Reads the version stored by setLastFullBackupVersion from the header.
	 */
	public int getLastFullBackupVersion()
		throws FileAccessException, DatabaseException
	{
		DatabaseHeader header = null;

		synchronized(this)
		{
			try
			{
				Page headerBuffer = cache.getPages().get(0, true);

				header = DatabaseHeader.getForReading(this, headerBuffer);
				headerBuffer.unlock();
			}
			catch (IOException e)
			{
				throw new FileAccessException(e);
			}
		}

		return header.fullBackupVersion;
	}

	/**
	 * @return The file format version.
	 * @throws FileAccessException
	 * @throws DatabaseException
	 */
	public int getFileFormatVersion()
		throws FileAccessException, DatabaseException
	{
		DatabaseHeader header = null;

		synchronized(this)
		{
			try
			{
				Page headerBuffer = cache.getPages().get(0, true);

				header = DatabaseHeader.getForReading(this, headerBuffer);
				headerBuffer.unlock();
			}
			catch (IOException e)
			{
				throw new FileAccessException(e);
			}
		}

		return header.fileFormatVersion;
	}

	public short getFileSchemaIndexId()
		throws FileAccessException, DatabaseException
	{
		DatabaseHeader header = null;

		synchronized(this)
		{
			try
			{
				Page headerBuffer = cache.getPages().get(0, true);

				header = DatabaseHeader.getForReading(this, headerBuffer);
				headerBuffer.unlock();
			}
			catch (IOException e)
			{
				throw new FileAccessException(e);
			}
		}

		return header.schemaIndexId;
	}

	/**
	 * Stores the value in the header and syncs the write list before returning.
	 */
	public void setFileSchemaIndexId(short value)
		throws FileAccessException, DatabaseException
	{
		DatabaseHeader header = null;

		synchronized (this)
		{
			try
			{
				Page headerBuffer = cache.getPages().get(0, true);

				header = DatabaseHeader.getForWriting(this, headerBuffer);
				header.schemaIndexId = value;

				WriteList wr = cache.getWriteList();

				header.store(this, headerBuffer.getReaderWriter());
				headerBuffer.update(wr);
				headerBuffer.setUserInfo(header);
				headerBuffer.unlock();
				wr.sync();
			}
			catch (IOException e)
			{
				throw new FileAccessException(e);
			}
			catch (CachingException e)
			{
				throw new FileAccessException(e);
			}
		}
	}

	/**
	 * Works like setFileSchemaIndexId, but for the schema population id.
	 */
	public void setFileSchemaPopulationId(short value)
		throws FileAccessException, DatabaseException
	{
		DatabaseHeader header = null;

		synchronized (this)
		{
			try
			{
				Page headerBuffer = cache.getPages().get(0, true);

				header = DatabaseHeader.getForWriting(this, headerBuffer);
				header.schemaPopulationId = value;

				WriteList wr = cache.getWriteList();

				header.store(this, headerBuffer.getReaderWriter());
				headerBuffer.update(wr);
				headerBuffer.setUserInfo(header);
				headerBuffer.unlock();
				wr.sync();
			}
			catch (IOException e)
			{
				throw new FileAccessException(e);
			}
			catch (CachingException e)
			{
				throw new FileAccessException(e);
			}
		}
	}

	public short getFileSchemaPopulationId()
		throws FileAccessException, DatabaseException
	{
		DatabaseHeader header = null;

		synchronized(this)
		{
			try
			{
				Page headerBuffer = cache.getPages().get(0, true);

				header = DatabaseHeader.getForReading(this, headerBuffer);
				headerBuffer.unlock();
			}
			catch (IOException e)
			{
				throw new FileAccessException(e);
			}
		}

		return header.schemaPopulationId;
	}

	/**
	 * @return The engine format version.
	 */
	public int getEngineFormatVersion()
	{
		return DATABASE_FORMAT_VERSION;
	}

	/**
	 * Create a new empty file ready to be loaded or to receive new information.
	 * 
	 * @param path
	 *            the path and name of the database file.
	 * @param handler
	 *            object to be notified with creation event.
	 * @return <code>true</code> on success, <code>false</code> if the file
	 *         already exists.
	 * @throws FileAccessException
	 * @throws DatabaseException
	 */
	public static boolean createFile(String path, OnDatabaseCreated handler)
		throws FileAccessException, DatabaseException
	{
		// An existing path is left untouched and false is returned. Otherwise the file is
		// initialized through a temporary File with its own Cache, and no background threads are
		// started.
		java.io.File f = new java.io.File(path);

		if (!f.exists())
		{
			// perfect time to go ahead and create it

			try
			{
				Cache c = new Cache(path, null);
				WriteList w = c.getWriteList();
				File f2 = new File();

				f2.cache = c;
				f2.options = new OptionList();
				// The temporary instance has no filePath and empty options, which is enough for
				// initializeFile.
				initializeFile(f2, w);

				if (handler != null)
				{
					try
					{
						handler.databaseCreated(f2);
					}
					catch (LanguageNeutralException e)
					{
						throw new DatabaseException(e, "eventHandler");
					}
				}

				// The handler runs before the final sync, so anything it writes is flushed
				// together with the new database before the cache closes.
				w.sync();
				c.close();

				return true;
			}
			catch (IOException e)
			{
				// Here I/O errors surface as a DatabaseException under the "IOException" key,
				// while openFile uses FileAccessException.
				throw new DatabaseException(e, "IOException");
			}
		}

		return false;
	}

	/**
	 * Deletes the database file.
	 */
	public void delete()
		throws FileAccessException
	{
		// close sets cache to null, so this File cannot be used afterwards.
		synchronized(this)
		{
			// The background threads are stopped before the cache closes, as on close.
			close();

			java.io.File toDelete = new java.io.File(filePath);

			toDelete.delete();
		}
	}

	public void close()
		throws FileAccessException
	{
		if (doCommit != null)
		{
			try
			{
				// Each pass asks the thread to stop and waits up to 5 seconds. It repeats until
				// the thread has ended, so close can block for a long time on a busy thread.
				while (doCommit.isAlive())
				{
					Debug.getInstance().println("File.close(): interrupt commit thread");
					doCommit.stopCommit();
					doCommit.join(5000);
				}
			}
			catch (InterruptedException e)
			{
			}
		}

		if (recycle != null)
		{
			try
			{
				while (recycle.isAlive())
				{
					Debug.getInstance().println("File.close(): interrupt recycler thread");
					recycle.stopRecycler();
					recycle.join(5000);
				}
			}
			catch (InterruptedException e)
			{
			}
		}

		try
		{
			// Runs after both threads have been asked to stop, because they work through this
			// cache.
			cache.close();
			cache = null;
		}
		catch (IOException e)
		{
			throw new FileAccessException(e);
		}
	}

	//
	// transactions utility
	//
	// the source buffers are returned unlocked
	//
	protected TransactionHeader createTransactionHeader(PageProvider newPage, short id)
		throws IOException, DatabaseException, CachingException, FileAccessException
	{
		// Builds one transaction from two fresh pages: an empty collection-related allocation
		// table, and a TransactionHeader that points to it. The header's address is then entered
		// in the root transaction map under id. The header page is fetched for writing first, so
		// the map root can be updated if addEntry changes it.
		WriteList wr = cache.getWriteList();
		Page headerBuffer = cache.getPages().get(0, true);
		DatabaseHeader header = DatabaseHeader.getForWriting(this, headerBuffer);

		Debug.getInstance().println("File.createTransactionHeader(): signature = " + Long.toHexString(header.signature));
		Debug.getInstance().println("File.createTransactionHeader(): root id = " + Long.toHexString(header.rootAllocationMapId));
		Debug.getInstance().println("File.createTransactionHeader(): database header at #" + Long.toHexString(headerBuffer.getID()));

		// create root collection info
		AllocationTable transactionRoot = new AllocationTable(AllocationPageKind.COLLECTION_RELATED);
		Page transactionRootBuffer = newPage.newPage();

		Debug.getInstance().println("File.createTransactionHeader(): collection root at #" + Long.toHexString(transactionRootBuffer.getID()));

		transactionRootBuffer.tryLock(LockType.EXCLUSIVE, true);
		transactionRoot.store(this, transactionRootBuffer.getReaderWriter());
		transactionRootBuffer.setUserInfo(transactionRoot);
		transactionRootBuffer.update(wr);

		// create transaction header
		TransactionHeader result = new TransactionHeader();
		Page transactionHeaderBuffer = newPage.newPage();

		result.transactionId = id;
		result.sourceBuffer = transactionHeaderBuffer;

		Debug.getInstance().println("File.createTransactionHeader(): transaction header at #" + Long.toHexString(transactionHeaderBuffer.getID()));

		transactionHeaderBuffer.tryLock(LockType.EXCLUSIVE, true);
		result.allocationRootId = transactionRootBuffer.getID();
		result.store(this, transactionHeaderBuffer.getReaderWriter());
		transactionHeaderBuffer.setUserInfo(result);
		transactionHeaderBuffer.update(wr);

		Debug.getInstance().println("File.createTransactionHeader(): signature = " + Long.toHexString(header.signature));
		Debug.getInstance().println("File.createTransactionHeader(): root id = " + Long.toHexString(header.rootAllocationMapId));

		// add to file allocation table
		PageProvider provider = new GenericPageProvider(this, wr);
		long newRoot = AllocationTable.addEntry(this, wr, provider, header.rootAllocationMapId, id, transactionHeaderBuffer.getID(), AllocationPageKind.TRANSACTION_RELATED);

		// addEntry returns the root address, which differs from the old one when the map's root
		// page changed. Only then is the database header rewritten.
		if (newRoot != header.rootAllocationMapId)
		{
			header.rootAllocationMapId = newRoot;
			header.store(this, headerBuffer.getReaderWriter());
			headerBuffer.setUserInfo(header);
			headerBuffer.update(wr);
		}

		// All three pages are unlocked before the sync. The returned header keeps its page as
		// sourceBuffer, but that page is unlocked.
		transactionRootBuffer.unlock();
		transactionHeaderBuffer.unlock();
		headerBuffer.unlock();

		Debug.getInstance().println("File.createTransactionHeader(): sync()");
		wr.sync();
		Debug.getInstance().println("File.createTransactionHeader(): sync done");

		return result;
	}

	/**
	 * Looks the id up in the root transaction map and loads that TransactionHeader from its page.
	 * The header page stays fetched until the end, so the map root cannot change during the
	 * lookup.
	 */
	protected TransactionHeader getTransactionHeader(int id)
		throws IOException, DatabaseException, FileAccessException
	{
		TransactionHeader transHeader = null;
		// get a read lock on database header
		Page headerBuffer = cache.getPages().get(0, true);
		DatabaseHeader header = DatabaseHeader.getForReading(this, headerBuffer);

		// get the transaction from file allocation table
		long transHeaderId = AllocationTable.getEntry(this, header.rootAllocationMapId, id);

		// get a read lock on transaction header
		Page transHeaderBuffer = cache.getPages().get(validatedRef(transHeaderId), false);

		transHeaderBuffer.tryLock(LockType.SHARED, true);

		transHeader = TransactionHeader.load(this, transHeaderBuffer.getReaderWriter());
		// the source buffer is the transaction header page, returned unlocked
		transHeader.sourceBuffer = transHeaderBuffer;

		transHeaderBuffer.unlock();
		headerBuffer.unlock();

		return transHeader;
	}

	/**
	 * The new id comes from the header's nextTransactionId, and the header is stored and synced
	 * with the advanced counter before the transaction pages are built. A crash after that point
	 * therefore never hands out the same id twice.
	 */
	public TransactedOp getTransaction(TransactionMode mode)
		throws DatabaseException, FileAccessException
	{
		TransactedOp result = new TransactedOp();

		try
		{
			Page headerBuffer = cache.getPages().get(0, true);

			// compute a new transaction id, update database header and
			// create transaction record
			Debug.getInstance().println("TransactedOp.getTransaction(): getting database header");

			DatabaseHeader header = DatabaseHeader.getForWriting(this, headerBuffer);

			Debug.getInstance().println("TransactedOp.getTransaction(): got database header");

			CycledId transId = new CycledId(header.nextTransactionId);

			// Excluding zero keeps the cycling counter from ever returning id 0, which belongs to
			// the permanent data.
			transId.excludeZero = true;

			WriteList wr = cache.getWriteList();

			// update database header and create transaction resources
			result.backEndTransactionId = transId.id;
			header.nextTransactionId = transId.getNext();

			header.store(this, headerBuffer.getReaderWriter());
			headerBuffer.setUserInfo(header);
			headerBuffer.update(wr);
			// Released before createTransactionHeader, which fetches page 0 for writing on its
			// own.
			headerBuffer.unlock();

			Debug.getInstance().println("TransactedOp.getTransaction(): now sync()");
			wr.sync();
			Debug.getInstance().println("TransactedOp.getTransaction(): sync() done");

			PageProvider provider = new GenericPageProvider(this, wr);
			TransactionHeader backEnd = createTransactionHeader(provider, result.backEndTransactionId);

			result.backEndTransactionAddr = backEnd.sourceBuffer.getID();

			result.file = this;
			result.frontEndLockList = null;
			result.backEndWriteList = cache.getWriteList();

			// set transaction mode
			result.mode = mode;

			Debug.getInstance().println("File.createTransactionHeader(): root of allocation map = #" + Long.toHexString(header.rootAllocationMapId));

			// get container for permanent data
			result.permanentDataAddr = AllocationTable.getEntry(this, header.rootAllocationMapId, 0);
			Debug.getInstance().println("File.createTransactionHeader(): permanent data transaction available at #" + Long.toHexString(result.permanentDataAddr));

			TransactionStatus st = new TransactionStatus(result.backEndTransactionId);

			st.transactionHeaderAddr = result.backEndTransactionAddr;
			st.allowCommit = false;
			st.backend = true;
			// A new back-end transaction starts open and cannot commit yet; openFile cancels it if
			// the file is reopened.
			st.status = TransactionHeader.TRANSACTION_OPEN;

			// The map is shared with the threads and with waitForCommits, so inserts here hold its
			// monitor.
			synchronized(transactionLifecycle)
			{
				transactionLifecycle.put(result.backEndTransactionId, st);
			}

			return result;
		}
		catch (IOException e)
		{
			throw new FileAccessException(e);
		}
		catch (CachingException e)
		{
			throw new FileAccessException(e);
		}
	}

	/**
	 * Sets the versions of the destination set. For example, with last full backup 3 and file
	 * version 5: a full backup gets version 6 and delta 0. A differential one needs a reference at
	 * data version 3 and gets delta 3, version 5. An incremental one needs a reference between 3
	 * and 5 and gets delta 4, version 5.
	 */
	public BackupProcess initBackup(BackupType t, BackupSet reference, BackupSet dest)
		throws FileAccessException, DatabaseException
	{
		BackupProcess result = new BackupProcess();

		result._type = t;
		result._file = this;
		result.lastFullBackup = getLastFullBackupVersion();
		result.lastVersion = getFileVersion();
		result.nextVersion = getFileVersion() + 1;
		dest.type = t;

		if ((t == BackupType.FULL_BACKUP))
		{
			dest.version = result.nextVersion;
			dest.versionDelta = 0;
			// A full backup copies everything, so there is no reference set and no deletion
			// search.
			result.findDeletion = false;
		}
		else
		{
			if (reference._in == null) throw new DatabaseException("needInputReferenceSet");

			// A full set holds its version in version, which the last full backup's end() records
			// as the last full backup version and as the file version; later sets hold the file
			// version they were made from.
			if (t == BackupType.DIFFERENTIAL_BACKUP)
			{
				if (reference.getDataVersion() != getLastFullBackupVersion()) throw new DatabaseException("incompatibleBackupVersion", new Object[] { Integer.toString(getLastFullBackupVersion()) });

				dest.versionDelta = result.lastFullBackup;
				dest.version = result.lastVersion;
			}

			if (t == BackupType.INCREMENTAL_BACKUP)
			{
				if ((reference.getDataVersion() < getLastFullBackupVersion()) | (reference.getDataVersion() > getFileVersion())) throw new DatabaseException("incompatibleBackupVersion", new Object[] { Integer.toString(getLastFullBackupVersion()) });

				dest.versionDelta = result.lastVersion - 1;
				dest.version = result.lastVersion;
			}

			result._reference = reference;
			result.findDeletion = true;

		}

		return result;
	}

	public RestoreProcess initRestore(BackupType t, BackupSet source)
		throws FileAccessException, DatabaseException
	{
		// Only sets that have an input stream and the requested type are accepted.
		if (source._in == null) throw new DatabaseException("needInputBackupSet");

		if (source.type != t) throw new DatabaseException("incompatibleBackupType", new Object[] { t.toString() });

		// An incremental set applies only to a file at the version it was based on. For example, a
		// set with versionDelta 4 needs file version 4.
		if (t == BackupType.INCREMENTAL_BACKUP)
		{
			if (getFileVersion() != source.versionDelta) throw new DatabaseException("incompatibleBackupVersion", new Object[] { Integer.toString(getFileVersion()) });
		}

		if (t == BackupType.DIFFERENTIAL_BACKUP)
		{
			// a differential set keeps the version of its full backup in versionDelta
			if ((getLastFullBackupVersion() != source.versionDelta) | (getFileVersion() > source.version)) throw new DatabaseException("incompatibleBackupVersion", new Object[] { Integer.toString(getLastFullBackupVersion()) });
		}

		// The restore target version is the set's version, for example 5 for the sets built in
		// initBackup's example.
		RestoreProcess result = new RestoreProcess();

		result._file = this;
		result._type = t;
		result._version = source.version;

		return result;
	}

	/**
	 * Waits until the commit thread has moved the given committed transactions into the permanent
	 * data, or has ended.
	 */
	void waitForCommits(TransactionStatus[] pending)
	{
		// Holds the map's monitor, which wait releases so the commit thread can update the
		// statuses. The 100 ms timeout re-checks even if no notification arrives. Each entry is
		// waited on until it leaves COLLECT, or until the commit thread is missing or dead. An
		// interrupt ends the whole wait.
		synchronized (transactionLifecycle)
		{
			try
			{
				for (int i = 0; i < pending.length; i++)
				{
					while (pending[i].status == TransactionHeader.TRANSACTION_COLLECT && doCommit != null && doCommit.isAlive())
						transactionLifecycle.wait(100);
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	//
	// reference validation
	//
	protected long validatedRef(long addr)
		throws AllocationTableFormatException
	{
		// Accepts addresses from 1 through logicalFileSize inclusive. Address 0 is the database
		// header and is never a valid reference; for example, with a size of 8192, the value 4096
		// passes while 0 and 12288 throw.
		if (addr <= 0)
		{
			Debug.getInstance().println("validateRef(): invalid reference #" + Long.toHexString(addr));
			throw new AllocationTableFormatException("validateRef", new Object[] { Long.valueOf(addr) });
		}

		if (addr > logicalFileSize)
		{
			Debug.getInstance().println("validateRef(): invalid reference #" + Long.toHexString(addr));
			throw new AllocationTableFormatException("validateRef", new Object[] { Long.valueOf(addr) });
		}

		return addr;
	}
}
