package org.dorterix.file.low;

import java.io.IOException;
import java.io.PrintStream;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.LockNotGrantedException;
import org.dorterix.cache.LockType;
import org.dorterix.cache.WriteList;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;

/**
 * This thread is responsible for flushing committed data into the
 * database.  Pages that have been changed during a transaction are
 * copied or moved into the permanent data area.
 * 
 * When no transaction is pending the thread waits on itself until
 * another thread notifies it (or until stopCommit() is called).
 */
class CommitThread extends Thread {
    
    /**
     * Constructor: supply the database file to work with
     * 
     * @param file the database file to work on
     */
    public CommitThread(File file) {
        this.myFile = file;
    }
    
    File myFile;  // file structure that uses this thread
    
    /**
     * Set by stopCommit(), read and written under this thread's monitor.
     */
    boolean stopSignal=false;
    
    /**
     * indicate that no transaction should be committed
     */
    public void stopCommit() {
        // Raises the flag, then wakes a commit thread parked in wait() with no pending work; the
        // loop then re-checks stopped() once commitNextTransaction() returns.
        synchronized (this) {
            stopSignal=true;
            this.notify();
        }
    }
    
    /**
     * Check if the commit thread is configured to stop.
     * 
     * @return true if stopped; false otherwise.
     */
    public boolean stopped() {
        synchronized (this) {
            return stopSignal;
        }
    }
    
    /**
     * The thread log is a print stream where error messages are sent.
     */
    public PrintStream log;
    
    /**
     * Results of commitPage(); commitNextTransaction() drops the page from the transaction's
     * allocation table on MOVED and marks the transaction copy deleted on COPIED.
     */
    static final int MOVED = 1;
    static final int COPIED = 2;
    static final int NONE = 3;
    
    /**
     * Copy a page from the transaction area to the database area
     * 
     * @param collectionId id of the collection that the page belongs to
     * @param p page that must be copied, or null to only make sure that the
     *   collection exists in the database area; a page already copied by an
     *   earlier pass is left
     * @param wr write list where modifications are collected
     * @return MOVED if the page had no counterpart in the database area;
     *   COPIED if the page was copied over an existing page of the
     *   database area; NONE if no operation has been performed
     * @throws FileAccessException error accessing a file
     * @throws IOException error writing data to disk
     * @throws DatabaseException error signalled from the low level
     */
    private int commitPage(short collectionId,
            PageImpl p, WriteList wr)
    throws FileAccessException,
           IOException,
           DatabaseException,
           CachingException
    {
        
        // Moves or copies one transaction page into the permanent data area, creating the
        // collection there first when the permanent transaction has no entry for it.
        Debug.getInstance().println("commit.commitPage() started");
        Debug.getInstance().println("commit.commitPage(): collection "+Short.toString(collectionId));
        if (p!=null) {
            Debug.getInstance().println("commit.commitPage(): transaction "+Short.toString(p.transactionId));
            Debug.getInstance().println("commit.commitPage(): page "+Long.toString(p.pageId));
            Debug.getInstance().println("commit.commitPage(): page address #"+Long.toHexString(p.source.getID()));
        }
        
        int operation=0;
        
        Debug.getInstance().println("commit", "commitPage()","getting database header");
        // Page 0 holds the database header; it is unlocked as soon as the header is decoded.
        org.dorterix.cache.Page fileHdrBuffer=
            myFile.cache.getPages().get(0L,true);
        Debug.getInstance().println("commit", "commitPage()","loading database header page from #"+Long.toHexString(fileHdrBuffer.getID()));
        DatabaseHeader fileHdr=DatabaseHeader.getForReading(myFile,fileHdrBuffer);
        fileHdrBuffer.unlock();
        // Entry 0 of the root allocation map is the transaction header of the permanent data area.
        long permanentDataTrsAddr=
            AllocationTable.getEntry(myFile,fileHdr.rootAllocationMapId,0L);
        
        PageProvider newPage=new GenericPageProvider(myFile,wr);

        Debug.getInstance().println("commit", "commitPage()","getting permanent data transaction header");
        org.dorterix.cache.Page trsHdrBuffer=
            myFile.cache.getPages().get(permanentDataTrsAddr, false);
        Debug.getInstance().println("commit", "commitPage()","loading transaction header from #"+Long.toHexString(trsHdrBuffer.getID()));
        TransactionHeader trsHdr=
            TransactionHeader.getForWriting(myFile, trsHdrBuffer);
        Debug.getInstance().println("commit.commitPage(): transaction header at #"+Long.toHexString(trsHdrBuffer.getID()));
        
        long collAddr=
            AllocationTable.getEntry(myFile, trsHdr.allocationRootId, collectionId);
        long collAllocationRoot;
        // An entry of 0 means the permanent area has no collection with this id yet.
        if (collAddr==0) {
            Debug.getInstance().println("commit.commitPage(): target collection not found");
            
            // The allocation root is written before the header that points at it, so the header
            // never refers to a page that has not been filled.
            org.dorterix.cache.Page collRootBuffer=newPage.newPage();
            Debug.getInstance().println("commit.commitPage(): new collection's allocation root is #"+Long.toHexString(collRootBuffer.getID()));
            AllocationTable collRoot=new AllocationTable(AllocationPageKind.PAGE_RELATED);
            Debug.getInstance().println("commit", "commitPage()","saving new allocation page to #"+Long.toHexString(collRootBuffer.getID()));
            collRoot.store(myFile,collRootBuffer.getReaderWriter());
            collRootBuffer.update(wr);
            
            org.dorterix.cache.Page collHeaderBuffer=newPage.newPage();
            Debug.getInstance().println("commit.commitPage(): new collection's header is #"+Long.toHexString(collHeaderBuffer.getID()));
            CollectionHeader collHeader=new CollectionHeader();
            collHeader.collectionId=collectionId;
            collHeader.allocationRootAddr=collRootBuffer.getID();
            Debug.getInstance().println("commit", "commitPage()","saving new collection header to #"+Long.toHexString(collHeaderBuffer.getID()));
            collHeader.store(collHeaderBuffer.getReaderWriter());
            collHeaderBuffer.update(wr);
            
            long newRoot=
                AllocationTable.addEntry(
                        myFile,
                        wr,
                        newPage,
                        trsHdr.allocationRootId,
                        collectionId,
                        collHeaderBuffer.getID(),
                        AllocationPageKind.COLLECTION_RELATED
                        );
            // addEntry may return a different root when the table grows; only then does the
            // transaction header need rewriting.
            if (newRoot!=trsHdr.allocationRootId) {
                trsHdr.allocationRootId=newRoot;
                Debug.getInstance().println("commit", "commitPage()","saving transaction header to #"+Long.toHexString(trsHdrBuffer.getID()));
                trsHdr.store(myFile,trsHdrBuffer.getReaderWriter());
                trsHdrBuffer.update(wr);
            }
            
            collAddr=collHeaderBuffer.getID();
            collAllocationRoot=collHeader.allocationRootAddr;
        } else {
            org.dorterix.cache.Page collHeaderBuffer=
                myFile.cache.getPages().get(collAddr, false);
            Debug.getInstance().println("commit.commitPage(): collection address #"+Long.toHexString(collAddr));
            Debug.getInstance().println("commit", "commitPage()","loading collection header from #"+Long.toHexString(collHeaderBuffer.getID()));
            CollectionHeader collHeader=CollectionHeader.getForReading(myFile, collHeaderBuffer);
            collHeaderBuffer.unlock();
            collAllocationRoot=collHeader.allocationRootAddr;
        }
        // Held exclusively from getForWriting until the collection is found or created, so the
        // permanent transaction header is not changed concurrently.
        trsHdrBuffer.unlock();
        if (p==null || p.status==PageImpl.PAGE_COMMITTED) {
            return NONE;
        }

        long targetPageAddr=
            AllocationTable.getEntry(myFile, collAllocationRoot, p.getId());
        
        // No permanent page with this id: a live page is taken over as it stands instead of being
        // copied.
        if (targetPageAddr==0) {
            if (p.status!=PageImpl.PAGE_DELETED) {
                operation=MOVED;
                // The page content is rewritten under an exclusive lock so readers never see a
                // half-stored page; it is taken before the entry is added, so that a lock that
                // cannot be granted leaves the page in the transaction alone.
                p.source.tryLock(LockType.EXCLUSIVE,true);
                
                long newRoot=AllocationTable.addEntry(
                        myFile,
                        wr,
                        newPage,
                        collAllocationRoot,
                        p.getId(),
                        p.source.getID(),
                        AllocationPageKind.PAGE_RELATED
                        );
                // Adding the entry may change the collection's allocation root, and new pages of
                // the collection must take ids above the moved one; the collection header is
                // rewritten for either.
                org.dorterix.cache.Page collHeaderBuffer=
                    myFile.cache.getPages().get(collAddr, false);
                Debug.getInstance().println("commit", "commitPage()","loading colection header from #"+Long.toHexString(collHeaderBuffer.getID()));
                CollectionHeader collHeader=
                    CollectionHeader.getForWriting(myFile, collHeaderBuffer);
                if (newRoot!=collAllocationRoot || p.getId()>=collHeader.nextPageId) {
                    collHeader.allocationRootAddr=newRoot;
                    collHeader.nextPageId=Math.max(collHeader.nextPageId,p.getId()+1);
                    Debug.getInstance().println("commit", "commitPage()","saving collection header to #"+Long.toHexString(collHeaderBuffer.getID()));
                    collHeader.store(collHeaderBuffer.getReaderWriter());
                    collHeaderBuffer.setUserInfo(collHeader);
                    collHeaderBuffer.update(wr);
                }
                collHeaderBuffer.unlock();
                // Transaction id 0 marks the page as belonging to the permanent area.
                p.transactionId=0;
                
                p.store(myFile,p.source.getReaderWriter());
                
                p.source.unlock();

                p.source.update(wr);
            } else {
                operation=NONE;
            }
        } else {
            // A permanent version exists: the transaction page is copied over it and the
            // transaction copy stays in place.
            org.dorterix.cache.Page targetPage=
                myFile.cache.getPages().get(targetPageAddr,false);

            // copy source buffer to target buffer:
            BufferReaderWriter sourceWr=p.source.getReaderWriter();
            // The source is rewound so copyFrom reads the whole page from its start.
            sourceWr.setPosition(0);
            BufferReaderWriter targetWr=targetPage.getReaderWriter();
            targetWr.copyFrom(sourceWr);
            targetWr.setPosition(0);

            // The cached decoded object no longer matches the copied bytes, so it is dropped and
            // rebuilt by load().
            targetPage.setUserInfo(null);
            
            Debug.getInstance().println("commit.commitPage(): loading target page #"+Long.toHexString(targetPage.getID()));
            
            PageImpl newVersion=PageImpl.load(myFile,targetWr);

            newVersion.source= targetPage;

            if (p.status!=PageImpl.PAGE_DELETED) {
                // A live page becomes available (status 0) in the permanent area; a deleted one
                // keeps its status.
                newVersion.status=0;
            }
            else
            {
                newVersion.status=p.status;
            }
            
            // The re-encoded page is stored only when validatedRef accepts the target address.
            if (myFile.validatedRef(targetPage.getID())!=0) {
                Debug.getInstance().println("commit", "commitPage()","saving data page to #"+Long.toHexString(targetPage.getID()));
                newVersion.store(myFile,targetPage.getReaderWriter());
            }
            targetPage.update(wr);

            operation=COPIED;
        }
        
        Debug.getInstance().println("commit.commitPage() finished. operation = "+Integer.toString(operation));
        
        return operation;
    }
    
    /**
     * Mark a collection of the database area deleted, for the recycler to free it.
     * 
     * @param collectionId id of the collection; nothing is done if the database
     *   area has no such collection
     * @param wr write list where modifications are collected
     */
    private void deleteCollection(short collectionId, WriteList wr)
    throws FileAccessException, IOException, DatabaseException, CachingException
    {
        org.dorterix.cache.Page fileHdrBuffer=myFile.cache.getPages().get(0L,true);
        DatabaseHeader fileHdr=DatabaseHeader.getForReading(myFile,fileHdrBuffer);
        fileHdrBuffer.unlock();
        org.dorterix.cache.Page trsHdrBuffer=myFile.cache.getPages().get(
            AllocationTable.getEntry(myFile,fileHdr.rootAllocationMapId,0L), false);
        TransactionHeader trsHdr=TransactionHeader.getForReading(myFile, trsHdrBuffer);
        trsHdrBuffer.unlock();
        long collAddr=AllocationTable.getEntry(myFile, trsHdr.allocationRootId, collectionId);
        if (collAddr!=0) {
            org.dorterix.cache.Page collHeaderBuffer=myFile.cache.getPages().get(collAddr, false);
            CollectionHeader collHeader=CollectionHeader.getForWriting(myFile, collHeaderBuffer);
            collHeader.status=CollectionHeader.COLLECTION_DELETED;
            collHeader.store(collHeaderBuffer.getReaderWriter());
            collHeaderBuffer.unlock();
            collHeaderBuffer.update(wr);
        }
    }
    
    /**
     * Flush to disk the committed pages on a transaction.
     * 
     * @throws InterruptedException the wait has been interrupted
     * @throws IOException error reading or writing data to disk
     * @throws FileAccessException file indexing has been corrupted
     * @throws CachingException error signalled from the cache
     * @throws DatabaseException error signalled from the low level
     */
    private void commitNextTransaction()
    throws InterruptedException, 
           IOException,
           FileAccessException,
           CachingException,
           DatabaseException
    {
        
        // First check the transaction lifecycle data.  This information 
        //   keeps track of the pending transactions and the last 
        //   committed transactions.
        TransactionStatus[] toCommit=null;
        // The lifecycle table is shared with other threads; reading the pending list is guarded by
        // its monitor.
        synchronized (myFile.transactionLifecycle) {
            
            toCommit=TransactionStatus.getToCommit(myFile.transactionLifecycle);

        }
        
        // With nothing to commit the thread sleeps until stopCommit() or another thread notifies
        // it, then reads the pending list again.
        if (toCommit.length==0) {
            Debug.getInstance().println("commit: no transaction to commit");
            
            // when there is no job to do, wait for a message from other
            //   threads.
            synchronized (this) {
                // Work or a stop that came since the list was read is not waited for: the notify
                // that told of it was sent before this wait.
                if (!stopSignal && TransactionStatus.getToCommit(myFile.transactionLifecycle).length==0)
                    this.wait();
                Debug.getInstance().println("commit", "commitNextTransaction", "received GO message");
            }
            synchronized (myFile.transactionLifecycle) {
                
                toCommit=TransactionStatus.getToCommit(myFile.transactionLifecycle);

            }
            Debug.getInstance().println("commit", "commitNextTransaction", Integer.toString(toCommit.length)+" transactions to commit");
        }
        
        // Still empty after waking, as on a stop request, the call returns and run() checks
        // stopped().
        if (toCommit.length>0) {
            
            Debug.getInstance().println("commit: starting commit on pending transactions");
            
            // load transaction and start working on it.
            

            WriteList wr=myFile.cache.getWriteList();
            // Every change made during this commit goes into one write list, flushed together by
            // wr.sync().
            PageProvider newPage=new GenericPageProvider(myFile,wr);
            
            // only the first pending transaction is committed.
            org.dorterix.cache.Page trsHdrBuffer=myFile.cache.getPages().get(toCommit[0].transactionHeaderAddr,false);
            Debug.getInstance().println("commit", "commitNextTransaction()","loading transaction header from #"+Long.toHexString(trsHdrBuffer.getID()));
            // The headers of the transaction are locked exclusively only to be stored, so that
            // readers of its pages are not kept waiting by a commit that waits for them.
            TransactionHeader trsHdr=
                TransactionHeader.getForReading(myFile, trsHdrBuffer);
            trsHdrBuffer.unlock();
            Debug.getInstance().println("commit: opened transaction "+Integer.toString(trsHdr.transactionId));
            
            // The first collection
            long collAddr=
                AllocationTable.getFirstEntry(myFile,trsHdr.allocationRootId);
            // Walks the collections of the transaction in id order; an address of 0 ends the walk.
            while (collAddr!=0) {
                Debug.getInstance().println("commit: found collection at #"+Long.toHexString(collAddr));
                
                org.dorterix.cache.Page collHdrBuffer=myFile.cache.getPages().get(collAddr,false);
                Debug.getInstance().println("commit", "commitNextTransaction()","loading collection header from #"+Long.toHexString(collHdrBuffer.getID()));
                CollectionHeader collHdr=
                    CollectionHeader.getForReading(myFile, collHdrBuffer);
                collHdrBuffer.unlock();
                Debug.getInstance().println("commit: found collection "+Integer.toString(collHdr.collectionId)+" on transaction "+Integer.toString(trsHdr.transactionId));
                
                long pageAddr=0;
                if (collHdr.status==CollectionHeader.COLLECTION_DELETED) {
                    // deleted by the transaction: deleted in the database area too, if it is there
                    deleteCollection(collHdr.collectionId,wr);
                } else {
                    // a collection without pages is committed too
                    commitPage(collHdr.collectionId,null,wr);

                    // The first page in the collection
                    pageAddr=AllocationTable.getFirstEntry(myFile,collHdr.allocationRootAddr);
                }
                
                // Walks the pages of one collection in id order; an address of 0 ends the walk.
                while (pageAddr!=0) {
                    org.dorterix.cache.Page pageBuffer=
                        myFile.cache.getPages().get(pageAddr,false);
                    Debug.getInstance().println("commit", "commitNextTransaction()","loading data page from #"+Long.toHexString(pageBuffer.getID()));
                    PageImpl p=PageImpl.getForReading(myFile,pageBuffer);
                    try {
                        Debug.getInstance().println("commit: "+" commit page "+Long.toString(p.pageId)+" at #"+Long.toHexString(pageAddr));
                        // The shared lock is released before commitPage, which locks the same page
                        // exclusively when it moves it.
                        pageBuffer.unlock();
                        int result=
                            commitPage(collHdr.collectionId,p,wr);
                        // A moved page now lives in the permanent area, so its entry is removed
                        // from the transaction's table.
                        if (result==MOVED) {
                            Debug.getInstance().println("commit: ","commitPage()","page "+Long.toString(p.getId())+" removed from transaction state");
                            
                            AllocationTable.removeEntry(
                                    myFile,
                                    wr,
                                    newPage,
                                    collHdr.allocationRootAddr,
                                    p.getId()
                                    );
                        }
                        // A copied page stays in the transaction area but is marked, so it is not
                        // committed again.
                        if (result==COPIED) {
                            
                            pageBuffer.tryLock(LockType.EXCLUSIVE, true);
                            
                            // a page deleted by the transaction stays deleted; another page is
                            // marked committed, not deleted, which a later pass after a failed one
                            // skips.
                            if (p.status != PageImpl.PAGE_DELETED)
                                p.status = PageImpl.PAGE_COMMITTED;
                            
                            if (myFile.validatedRef(pageBuffer.getID())!=0) {
                                Debug.getInstance().println("commit", "commitNextTransaction()","saving (copied) data page to #"+Long.toHexString(pageBuffer.getID()));
                                p.store(myFile,pageBuffer.getReaderWriter());
                            }
                            
                            pageBuffer.unlock();
                            
                            pageBuffer.update(wr);
                            
                            pageBuffer.setUserInfo(p);
                        }
                    } catch (DatabaseVersionException e) {
                        // An error on a page ends the pass before the transaction is marked
                        // committed: what the pass did is written, run() logs the error, and a
                        // later pass commits the rest of the transaction.
                        wr.sync();
                        throw e;
                    } catch (CachingException e) {
                        wr.sync();
                        throw e;
                    } catch (LockNotGrantedException e) {
                        wr.sync();
                        throw e;
                    }
                    
                    // get the next page in the collection
                    long id=AllocationTable.getIdAfter(
                            myFile,
                            collHdr.allocationRootAddr,
                            p.pageId,
                            false
                            );
                    
                    Debug.getInstance().println("commit", "commitNextTransaction()","getting next page after "+Long.toString(p.pageId)+" id is "+Long.toString(id));
                    
                    // A negative id means no page follows the current one.
                    if (id>=0) {
                        pageAddr=
                            AllocationTable.getEntry(
                                    myFile,
                                    collHdr.allocationRootAddr,
                                    id
                                    );
                    } else {
                        pageAddr=0;
                    }
                }
                
                // a collection deleted by the transaction stays deleted; another one is marked
                // committed, not deleted, so that a later pass after a failed one keeps it.
                collHdrBuffer.tryLock(LockType.EXCLUSIVE, true);
                if (collHdr.status!=CollectionHeader.COLLECTION_DELETED)
                    collHdr.status=CollectionHeader.COLLECTION_COMMITTED;
                
                Debug.getInstance().println("commit", "commitNextTransaction()","saving (committed) collection header to #"+Long.toHexString(collHdrBuffer.getID()));
                collHdr.store(collHdrBuffer.getReaderWriter());
                
                collHdrBuffer.unlock();
                
                collHdrBuffer.update(wr);
                
                collHdrBuffer.setUserInfo(collHdr);
                
                // get the next collection in the transaction
                long id=AllocationTable.getIdAfter(
                        myFile,
                        trsHdr.allocationRootId,
                        collHdr.collectionId,
                        false
                        );
                // A negative id means no collection follows the current one.
                if (id>=0) {
                    collAddr=AllocationTable.getEntry(
                            myFile,
                            trsHdr.allocationRootId,
                            id
                            );
                } else {
                    collAddr=0;
                }
            }
            
            // transaction committed
            trsHdrBuffer.tryLock(LockType.EXCLUSIVE, true);
            trsHdr.status=TransactionHeader.TRANSACTION_RECYCLABLE;
            Debug.getInstance().println("commit.commitNextTransaction(): saving transaction header at #"+Long.toHexString(trsHdrBuffer.getID()));
            trsHdr.store(myFile,trsHdrBuffer.getReaderWriter());
            trsHdrBuffer.unlock();
            trsHdrBuffer.update(wr);
            trsHdrBuffer.setUserInfo(trsHdr);
            
            // modify the cached transaction status in the transaction table
            synchronized (myFile.transactionLifecycle) {
                
                TransactionStatus cachedStatus=
                    myFile.transactionLifecycle.get(trsHdr.transactionId);
                
                // The cached status is set from the header, keeping the lifecycle table in line
                // with the disk copy.
                cachedStatus.status=trsHdr.status;
                
                // put the loaded entry back in the transaction status table
                myFile.transactionLifecycle.put(trsHdr.transactionId,cachedStatus);
                // wakes those waiting for this commit
                myFile.transactionLifecycle.notifyAll();
            }
            
            // Writes all collected changes of this commit to disk at once.
            wr.sync();
            
            // now there should be some already committed data; so purge
            //   can start doing something useful.
            if (myFile.recycle!=null) {
                // The purge thread is woken only after sync, once committed data exists on disk.
                synchronized (myFile.recycle) {
                    myFile.recycle.notify();
                }
            }
        }
    }

    /**
     * Executes the thread working cycle.  This thread continuously
     * checks for pending transactions to be committed until it is
     * stopped.  Other threads are responsible for waking up this thread
     * when another transaction needs to be committed.
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        // Each pass commits at most one transaction; other errors are logged and the loop goes on.
        do {
            try {
                Debug.getInstance().println("commit: start commit");
                commitNextTransaction();
                Debug.getInstance().println("commit: end commit");
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the thread at once, whatever the stop flag says.
                log.println("commit: thread killed");
                return;
            } catch (Exception e) {
                log.println("commit: *** error in commit thread");
                e.printStackTrace(log);
                // The transaction is committed again after a pause, or as soon as another commit
                // or a stop wakes the thread, so that an error that lasts does not keep it busy.
                try {
                    synchronized (this) {
                        if (!stopSignal)
                            this.wait(myFile.cache.lockTimeout);
                    }
                } catch (InterruptedException killed) {
                    log.println("commit: thread killed");
                    return;
                }
            } catch (Error e) {
                log.println("commit: *** error in commit thread");
                e.printStackTrace(log);
            }
        } while (!stopped());
        log.println("commit: thread ended");
    }

}
