package org.dorterix.file.low;

import java.io.PrintStream;

import org.dorterix.Debug;
import org.dorterix.cache.Page;
import org.dorterix.cache.WriteList;

/**
 * Clean up recycled pages and collections that may survive due to aborted
 * transactions, or fault situations
 */
class Recycler extends Thread {
	/**
	 * Set by stopRecycler(), read and written under this thread's monitor.
	 */
	boolean stopSignal = false;

	/**
	 * Cursor for the three nested walks (transactions, collections, pages); the deleted flags of
	 * outer levels cascade so every page under a canceled transaction or deleted collection is
	 * removed.
	 */
	class RelativePos {
		public short transactionId;
		public long transactionsRootAddr;

		public short collectionId;
		public long collectionsRootAddr;

		public long pageId;
		public long pagesRootAddr;

		boolean transactionDeleted;
		boolean collectionDeleted;
		boolean pageDeleted;
	}

	public File myFile;
	public PrintStream log;

	public Recycler(File f) {
		myFile = f;
	}

	/**
	 * Raises the flag, then wakes the thread from its wait(), so the loop ends after the current
	 * pass.
	 */
	public void stopRecycler() {
		synchronized (this) {
			stopSignal = true;
			notify();
		}
	}

	public boolean stopped() {
		synchronized (this) {
			return stopSignal;
		}
	}

	/**
	 * Each pass walks every transaction, collection and data page, frees what is marked dead,
	 * syncs the write list, then waits for notify(); an exception ends only the current pass.
	 */
	public void run() {
		// A stop requested before the thread ran still lets the first pass run.
		do {
			Debug.getInstance().println("recycler thread active");
			// first access the root block to get the position of the allocation
			// chain of the transaction headers
			WriteList wr = myFile.cache.getWriteList();
			PageProvider provider = new GenericPageProvider(myFile, wr);
			try {
				RelativePos currentPos = new RelativePos();
				// Page 0 holds the database header, whose allocation map lists the transaction
				// headers.
				Page headerBuffer = myFile.cache.getPages().get(0, true);
				Debug.getInstance().println(
						"recycler",
						"run()",
						"loading database header page from #"
								+ Long.toHexString(headerBuffer.getID()));
				DatabaseHeader header = DatabaseHeader.getForReading(myFile,
						headerBuffer);
				currentPos.transactionsRootAddr = header.rootAllocationMapId;
				headerBuffer.unlock();
				// now we parse all transactions
				long currentTrsAddr = AllocationTable.getFirstEntry(myFile,
						currentPos.transactionsRootAddr);
				while (currentTrsAddr != 0) {
					Debug.getInstance().println(
							"recycler: getting transaction header at #"
									+ Long.toHexString(currentTrsAddr));
					Page currentTrsBuffer = myFile.cache.getPages().get(
							currentTrsAddr, false);
					TransactionHeader currentTrs = TransactionHeader
							.getForReading(myFile, currentTrsBuffer);
					currentPos.transactionId = currentTrs.transactionId;
					Debug.getInstance().println(
							"recycler: transaction id "
									+ Short.toString(currentTrs.transactionId));
					currentPos.collectionsRootAddr = currentTrs.allocationRootId;
					currentPos.transactionDeleted = (currentTrs.status == TransactionHeader.TRANSACTION_CANCELED)
							| (currentTrs.status == TransactionHeader.TRANSACTION_RECYCLABLE);
					// Transaction 0 is never reclaimed, whatever its status.
					if (currentPos.transactionId == 0)
						currentPos.transactionDeleted = false;
					// Unlocked early; the buffer is still used below if the whole transaction is
					// freed.
					currentTrsBuffer.unlock();

					Debug.getInstance().println(
							"recycler: current collection list start at #"
									+ Long.toHexString(currentPos.collectionsRootAddr)); 
					long currentCollAddr = AllocationTable.getFirstEntry(
							myFile, currentPos.collectionsRootAddr);
					while (currentCollAddr != 0) {
						Debug.getInstance().println(
								"recycler: loading collection header from #"
										+ Long.toHexString(currentCollAddr));
						Page currentCollBuffer = myFile.cache.getPages()
								.get(currentCollAddr, false);
						CollectionHeader currentColl = CollectionHeader
								.getForReading(myFile, currentCollBuffer);
						Debug.getInstance().println(
								"recycler: collection id "
										+ Short.toString(currentColl.collectionId));
						currentPos.collectionId = currentColl.collectionId;
						currentPos.pagesRootAddr = currentColl.allocationRootAddr;
						// A collection header marked deleted in a transaction still open or
						// being committed is freed with the transaction.
						currentPos.collectionDeleted = (currentColl.status == CollectionHeader.COLLECTION_DELETED)
								& (currentPos.transactionId == 0);
						currentCollBuffer.unlock();
						// now we parse data pages
						long currentPageAddr = AllocationTable.getFirstEntry(
								myFile, currentPos.pagesRootAddr);
						while (currentPageAddr != 0) {
							Page pageBuffer = myFile.cache.getPages().get(
									currentPageAddr, false);
							Debug.getInstance().println("recycler", "run()",
									"loading data page from #"
											+ Long.toHexString(pageBuffer.getID()));
							PageImpl currentPage = PageImpl.getForReading(
									myFile, pageBuffer);
							currentPos.pageId = currentPage.pageId;
							// The same holds for a data page marked deleted.
							currentPos.pageDeleted = (currentPage.status == PageImpl.PAGE_DELETED)
									& (currentPos.transactionId == 0);
							pageBuffer.unlock();
							// remove the page if needed
							if (currentPos.transactionDeleted
									| currentPos.collectionDeleted
									| currentPos.pageDeleted) {
								Debug.getInstance().println(
										"recycler: removed page #"
												+ Long.toString(currentPos.pageId));
								// The entry is removed from the allocation table before the page
								// itself is freed, so the table never points at a freed page.
								AllocationTable.removeEntry(myFile, wr,
										provider, currentPos.pagesRootAddr,
										currentPage.pageId);
								Debug.getInstance().println(
										"recycler",
										"run()",
										"deleted page #"
												+ Long.toHexString(pageBuffer
														.getID()));
								provider.deletePage(pageBuffer);
								pageBuffer.update(wr);
							}
							// get the next page
							Debug.getInstance().println(
									"recycler: getting next page's address");
							// The next page is found by id after the current one, not by address,
							// since the current entry may just have been removed.
							long id = AllocationTable.getIdAfter(myFile,
									currentPos.pagesRootAddr, currentPos.pageId,
									false);
							if (id >= 0)
								currentPageAddr = AllocationTable.getEntry(
										myFile, currentPos.pagesRootAddr, id);
							else
								currentPageAddr = 0;
							Debug.getInstance()
									.println(
											"recycler: next page's address #"
													+ Long.toHexString(currentPageAddr));
						}
						// no more pages in this collection
						// so if entire collection is deleted then free it
						// and free pages allocation chain too
						if (AllocationTable.getFirstEntry(myFile, currentPos.pagesRootAddr) == 0) {
							if (currentPos.transactionDeleted
									| currentPos.collectionDeleted) {
								Page pagesRoot = myFile.cache.getPages()
										.get(currentPos.pagesRootAddr, false);
								Debug.getInstance().println(
										"recycler",
										"run()",
										"deleted allocation page #"
												+ Long.toHexString(pagesRoot
														.getID()));
								provider.deletePage(pagesRoot);
								pagesRoot.update(wr);
								// also free collection ref
								Debug.getInstance().println(
										"recycler: removed collection #"
												+ Short.toString(currentPos.collectionId));
								AllocationTable.removeEntry(myFile, wr,
										provider, currentPos.collectionsRootAddr,
										currentPos.collectionId);
								Debug.getInstance().println(
										"recycler",
										"run()",
										"deleted collection header #"
												+ Long.toHexString(currentCollBuffer
														.getID()));
								provider.deletePage(currentCollBuffer);
								currentCollBuffer.update(wr);
							}
						}
						// get the next collection
						Debug.getInstance().println(
								"recycler: now getting next collection's address");
						long id = AllocationTable.getIdAfter(myFile,
								currentPos.collectionsRootAddr,
								currentPos.collectionId, false);
						if (id >= 0)
							currentCollAddr = AllocationTable.getEntry(myFile,
									currentPos.collectionsRootAddr, id);
						else
							currentCollAddr = 0;
						Debug.getInstance()
								.println(
										"recycler: next collection address is #"
												+ Long.toHexString(currentCollAddr));
					}
					// no more collections
					// free collections allocation map pointer
					if (AllocationTable.getFirstEntry(myFile,
							currentPos.collectionsRootAddr) == 0)
						if (currentPos.transactionDeleted) {
							Page collectionsRoot = myFile.cache.getPages()
									.get(currentPos.collectionsRootAddr, false);
							Debug.getInstance().println(
									"recycler",
									"run()",
									"deleted allocation page #"
											+ Long.toHexString(collectionsRoot
													.getID()));
							provider.deletePage(collectionsRoot);
							collectionsRoot.update(wr);
							// also free transaction id reference
							Debug.getInstance().println(
									"recycler: removed transaction #"
											+ Short.toString(currentPos.transactionId));
							Debug.getInstance().println(
									"recycler",
									"run()",
									"deleted transaction header #"
											+ Long.toHexString(currentTrsBuffer
													.getID()));
							AllocationTable.removeEntry(myFile, wr, provider,
									currentPos.transactionsRootAddr,
									currentPos.transactionId);
							provider.deletePage(currentTrsBuffer);
							currentTrsBuffer.update(wr);
						}

					// switch to the next transaction in the chain
					Debug
							.getInstance()
							.println(
									"recycler: now getting next transaction's address");
					long id = AllocationTable.getIdAfter(myFile,
							currentPos.transactionsRootAddr,
							currentTrs.transactionId, false);
					if (id >= 0)
						currentTrsAddr = AllocationTable.getEntry(myFile,
								currentPos.transactionsRootAddr, id);
					else
						currentTrsAddr = 0;
					Debug.getInstance().println(
							"recycler: transaction's address is #"
									+ Long.toHexString(currentTrsAddr));
				}
				// All deletions of the pass are written together here.
				wr.sync();
				Debug.getInstance().println(
						"recycler: job complete. now waiting on signal");
				// at last suspend ourselves until notified
				synchronized (this) {
					// Waits with no timeout, unless a stop was asked; only notify(),
					// stopRecycler() or an interrupt resumes the thread.
					if (!stopSignal)
						wait();
				}
			} catch (InterruptedException e) {
				// will finish..
				log.println("recycler: killed");
				return;
			} catch (Exception e) {
				// Other failures are logged and the loop retries on the next pass if not stopped.
				e.printStackTrace(log);
			} catch (java.lang.Error e) {
				e.printStackTrace(log);
			}
		} while (!stopped());
		log.println("recycler: ended");
	}
}
