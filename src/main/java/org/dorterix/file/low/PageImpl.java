package org.dorterix.file.low;

import java.io.IOException;
import java.util.Vector;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.LockType;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.LockTimeoutException;

/**
    internal representation of a database page */
class PageImpl implements Page
{

    // page status codes

    // page is deleted
    protected static final byte PAGE_DELETED = (byte) 0x01;

    // page is added
    protected static final byte PAGE_ADDED   = (byte) 0x02;

    // page of a transaction, copied into the permanent data by a commit
    protected static final byte PAGE_COMMITTED = (byte) 0x03;

    // signature: signature of the page
    protected int signature;

    // transactionId: transaction Id, part of the page data model
    protected short transactionId;

    // collectionId: collection Id, from the page data model
    protected short collectionId;

    // number of references to the current page
    protected byte linkCount;

    // associated open transaction: only when the page instance
    // was requested for updating
    protected TransactedOp owner;

    // file version: identifies the file version that contains the page
    // same as owner.file.fileVersion  when page is dirty
    public int versionId;

    // pageId: this page Id, from the page data model
    protected long pageId;

    // pageStatus: the status (deleted, added) of the page
    protected byte status;

    // the cache buffer corresponding to this page
    public org.dorterix.cache.Page source;

    // this page belongs to the current transaction only (true)
    protected boolean temporary;

    // this page data can be user as read-only
    protected boolean isReadOnly;

    // application-level information
    protected Object userInfo = null;

    // supported signatures
    protected static final int SIGNATURE = 0x41544144;  // "DATA" with intel byte ordering
    protected static final int SIGNATURE_BLOB = 0x424F4C42; // "BLOB" with intel byte ordering
    protected static final int SIGNATURE_FREE  = 0x45455246; // "FREE" with intel byte ordering

    /**
        builds an empty page with default initial values */
    PageImpl()
    {
    }

    /**
        creates a new page associated to an tractedOp instance */
    protected PageImpl ( TransactedOp owner )
    {
        // A new page starts as a data page marked added, stamped with the file version of its
        // owning transaction.
        signature = SIGNATURE;
        this.owner = owner;
        this.versionId = owner.file.fileVersion;
        this.status = PAGE_ADDED;
    }

    /**
        loads the header of the page from the reader/writer passed as
        argument

        @param thisFile The database to which this page belongs
        @param readerWriter the buffer to load data from
        @return returns a PageImpl instance corresponding to the loaded data
        @throws DatabaseException database exception (most of time
        indicating database corruption)
    */
    protected static PageImpl load ( File thisFile, BufferReaderWriter readerWriter ) throws DatabaseException
    {
        PageImpl result;

        result = new PageImpl();
        // The position-then-read sequence must not interleave with another thread using the same
        // reader/writer, so it runs under the reader/writer's monitor.
        synchronized ( readerWriter )
        {
            // The header always starts at offset 0, whatever position a previous user left the
            // shared reader/writer at.
            readerWriter.setPosition( 0 );
            result.signature = readerWriter.readSignature();
            // In recovery mode any signature is accepted so that damaged pages can still be read;
            // otherwise only data and blob pages load, and a free page fails here.
            if ( result.signature != SIGNATURE &&
                    result.signature != SIGNATURE_BLOB &&
                    ! thisFile.recoveryMode )
            {
                Debug.getInstance().println( "Page.load(): invalid signature: " + Long.toHexString( result.signature ) );
                throw new DatabaseException( "loadPage" );
            }

            result.transactionId = readerWriter.readInt16();
            result.collectionId = readerWriter.readInt16();
            result.pageId = readerWriter.readInt64();
            result.linkCount = readerWriter.readInt8();

            result.versionId = readerWriter.readInt32();
            result.status = readerWriter.readInt8();
        }
        return result;
    }

    /**
        stores the page data to a reader/writer passed as argument

        @param thisFile The file to store to
        @param readerWriter The buffer reader/writer to use to access the
        page information
    */
    protected void store ( File thisFile, BufferReaderWriter readerWriter ) throws CachingException
    {
        // Registering this instance as the buffer's user info lets a later getForReading() reuse
        // it instead of decoding the header again.
        source.setUserInfo( this );
        synchronized ( readerWriter )
        {
            // Fields are written in the same order and widths that load() reads them; changing one
            // side without the other breaks every page already on disk.
            readerWriter.setPosition( 0 );
            readerWriter.writeSignature( signature );

            readerWriter.writeInt16( transactionId );
            readerWriter.writeInt16( collectionId );
            readerWriter.writeInt64( pageId );
            readerWriter.writeInt8( linkCount );

            // The version written is the file's current version, not this instance's versionId, so
            // a stored page is always stamped with the version of the file it is written into.
            readerWriter.writeInt32( thisFile.fileVersion );
            readerWriter.writeInt8( status );
        }
    }


    /**
        returns a readable PageImpl, locking it if necessary

        @param thisFile The database file
        @param source the underlying cache buffer to use
        @return the buffer associated to the page Id
        @exception DatabaseException Corrupted data in the database
    */
    protected static PageImpl getForReading ( File thisFile, org.dorterix.cache.Page source )
    throws DatabaseException
    {
        return getForReading( thisFile, source, false );
    }

    /**
        returns a readable PageImpl, locking it if necessary

        @param thisFile The database file
        @param source the cache buffer to use
        @param nolocks true: do not get any kind of lock
        @return buffer associated to the page Id
        @exception DatabaseException Corrupted data in the database
    */
    protected static PageImpl getForReading ( File thisFile, org.dorterix.cache.Page source, boolean nolocks )
    throws DatabaseException
    {
        // With nolocks the caller must already hold whatever lock it needs;
        // locatePageFromStartingPoint() passes true because it locks or skips locking on its own
        // terms.
        if ( ! nolocks )
            source.tryLock( LockType.SHARED, true );
        PageImpl result = null;
        // A buffer that already carries a decoded PageImpl is reused, so every reader of one
        // buffer shares one instance and sees its in-memory changes.
        if ( source.userInfo() != null )
        {
            Debug.getInstance().println( "Page.getForReading(): got data page from userinfo()" );
            result = (PageImpl) source.userInfo();
        }
        else
        {
            Debug.getInstance().println( "Page.getForReading(): loading data page from buffer" );
            result = load( thisFile, source.getReaderWriter() );
            source.setUserInfo( result );
        }
        // The source is set on both paths because a reused instance may have been decoded from a
        // different buffer object.
        result.source = source;
        return result;
    }

    /**
        {@inheritDoc}
    */
    public long getId()
    {
        return pageId;
    }

    /**
        {@inheritDoc}
    */
    public boolean isLob()
    {
        // Only the blob signature counts as a large object; data and free signatures do not.
        if ( signature == SIGNATURE_BLOB )
            return true;
        else
            return false;
    }

    /**
        {@inheritDoc}
    */
    public short getCollectionId()
    {
        return collectionId;
    }

    /**
        {@inheritDoc}
    */
    public BufferReaderWriter getReaderWriter()
    {
        BufferReaderWriter result = source.getReaderWriter();

        synchronized( result )
        {
            // skip the 22-byte page header
            result.setPosition( 22 );
        }
        return result;
    }


    /**
        {@inheritDoc}
    */
    public TransactedOp getOwner()
    {
        return owner;
    }

    /**
        {@inheritDoc}
    */
    public Page getNext() throws FileAccessException,
            DatabaseException, LockTimeoutException
    {
        return getNext( PageScope.ALL );
    }

    /**
        {@inheritDoc}
    */
    public Page getNext( PageScope scope ) throws FileAccessException,
            DatabaseException, LockTimeoutException
    {
        return locatePage( scope, temporary, owner, collectionId, pageId, GET_NEXT_OP );
    }

    /**
        {@inheritDoc}
    */
    public Page getPrevious() throws FileAccessException, DatabaseException, LockTimeoutException
    {
        return getPrevious( PageScope.ALL );
    }

    /**
        {@inheritDoc}
    */
    public Page getPrevious( PageScope scope ) throws FileAccessException,
            DatabaseException, LockTimeoutException
    {
        return locatePage( scope, temporary, owner, collectionId, pageId, GET_PREVIOUS_OP );
    }

    // locate page operations

    protected static final int GET_NEXT_OP = 1;
    protected static final int GET_PREVIOUS_OP = 5;
    protected static final int GET_FIRST_OP = 2;
    protected static final int GET_LAST_OP = 3;
    protected static final int NONE_OP = 4;


    /**
        internal function to locate a page within a given transaction scope

        @param scope the page locating scope (@see PageScope)
        @param temporary true if the target page is a temporary page
        @param owner The transaction associated with the target page
	    @param collectionId the collection, set when searching in an specific collection
        @param refPageId the id of the page to use as starting point
        @param operation the lookup operation (@see #GET_NEXT_OP,
   		@see #GET_PREVIOUS_OP,
		@see #GET_FIRST_OP,
		@see #GET_LAST_OP,
		@see #NONE_OP)
        @return the target PageImpl or null if not found
        @throws FileAccessException A read/write file operation failed
        @throws DatabaseException The database is corrupted
        @throws LockTimeoutException The requested lock could not be obtained
    */
    protected static Page locatePage( PageScope scope, boolean temporary,
                                      TransactedOp owner, short collectionId, long refPageId,
                                      int operation ) throws FileAccessException,
            DatabaseException, LockTimeoutException
    {
        Debug.getInstance().println( "PageImpl.locatePage(scope=" + scope.toString() +
                                     ", operation = " + Integer.toString( operation ) +
                                     ", ref page = " + Long.toString( refPageId ) + ")" );
        PageImpl result = null;
        boolean deleted = false;

        // Temporary pages are searched only in the back-end transaction; persistent pages merge
        // results from the current transaction, concurrently committed transactions and permanent
        // data according to scope.
        if ( ! temporary )
        {
            Debug.getInstance().println( "PageImpl.locatePage(): persistent page to locate"  );
            PageImpl nextPageInCurrent = null;
            PageImpl nextPageInPermanent = null;
            Vector< PageImpl >candidatePages = new Vector< PageImpl >();

            // look into current transaction

            if ( owner.isOpen &&
                    ( ( scope == PageScope.ALL ) |
                      ( scope == PageScope.CURRENT_TRANSACTION ) ) )
            {
                try
                {
                    Debug.getInstance().println( "PageImpl.locatePage(): looking into current transaction" );
                    org.dorterix.cache.Page currentTrsBuffer = owner.file.cache.getPages().
                            get( owner.file.validatedRef( owner.frontEndTransactionAddr ), false );
                    TransactionHeader currentTrs =
                        TransactionHeader.getForReading( owner.file, currentTrsBuffer );
                    // The header is decoded before the lock is released, so only the allocation
                    // root id read here is used afterwards.
                    currentTrsBuffer.unlock();
                    // a collection deleted by this transaction is gone for it
                    if ( isCollectionDeleted( owner, currentTrs.allocationRootId, collectionId ) )
                        return null;
                    nextPageInCurrent = locatePageFromStartingPoint( owner,
                                        currentTrs.allocationRootId,
                                        refPageId,
                                        collectionId,
                                        operation,
                                        false,
                                        false );
                    }
                catch ( IOException e )
                {
                    throw new FileAccessException( e );
                }
            }

            // look into concurrently committed transactions

            if ( ( ( scope == PageScope.ALL ) |
                    ( scope == PageScope.COMMITTED_DATA ) |
                    ( scope == PageScope.CONCURRENT_COMMIT ) ) )
            {
                Debug.getInstance().println( "PageImpl.locatePage(): looking into concurrent transactions" );
                TransactionStatus[] concurrentTrsList;
                // An open transaction sees only transactions committed before its own last version
                // id; a closed one sees every committed transaction.
                if ( owner.isOpen )
                {
                    Debug.getInstance().println( "PageImpl.locatePage(): current transaction open" );
                    concurrentTrsList = TransactionStatus.getCommittedBeforeTransactions( owner.file.transactionLifecycle,
                                        owner.frontEndLastVersionId );
                }
                else
                {
                    Debug.getInstance().println( "PageImpl.locatePage(): current transaction closed" );
                    concurrentTrsList = TransactionStatus.getAllCommittedTransactions( owner.file.transactionLifecycle );
                }
                Debug.getInstance().println( "PageImpl.locatePage(): number of concurrent transactions :" +
                                             Integer.toString( concurrentTrsList.length ) );
                int i;
                try
                {
                    for( i = 0; i < concurrentTrsList.length; i ++ )
                    {
                        Debug.getInstance().println( "PageImpl.locatePage(): next concurrent transaction is: " +
                                                     Short.toString( concurrentTrsList[ i ].openId ) );
                        org.dorterix.cache.Page currentTrsBuffer =
                            owner.file.cache.getPages().
                            get( owner.file.validatedRef( concurrentTrsList[i].transactionHeaderAddr ), false );
                        TransactionHeader currentTrs =
                            TransactionHeader.getForReading( owner.file, currentTrsBuffer );
                        currentTrsBuffer.unlock();
                        // a collection deleted by a commit seen here is gone too
                        if ( isCollectionDeleted( owner, currentTrs.allocationRootId, collectionId ) )
                            return null;
                        PageImpl nextPage = locatePageFromStartingPoint( owner,
                                            currentTrs.allocationRootId,
                                            refPageId,
                                            collectionId,
                                            operation,
                                            false,
                                            true );
                        if ( nextPage != null )
                        {
                            candidatePages.add( nextPage );
                        }
                    }
                }
                catch ( IOException e )
                {
                    throw new FileAccessException( e );
                }
            }
            // look into committed data
            if ( ( ( scope == PageScope.ALL ) |
                    ( scope == PageScope.COMMITTED_DATA ) |
                    ( scope == PageScope.PERMANENT_DATA ) ) )
            {
                try
                {
                    Debug.getInstance().println( "PageImpl.locatePage(): looking into persistent data" );
                    org.dorterix.cache.Page permTrsHdrBuffer =
                        owner.file.cache.getPages().
                        get( owner.file.validatedRef( owner.permanentDataAddr ), false );
                    TransactionHeader permTrsHdr =
                        TransactionHeader.getForReading( owner.file, permTrsHdrBuffer );
                    permTrsHdrBuffer.unlock();
                    nextPageInPermanent =  locatePageFromStartingPoint(
                                               owner,
                                               permTrsHdr.allocationRootId,
                                               refPageId,
                                               collectionId,
                                               operation,
                                               false,
                                               true );

                    // also look in UnCommitted, not queued pages
                    TransactionStatus[] toCommit = TransactionStatus.getToCommit( owner.file.transactionLifecycle );
                    Debug.getInstance().println( "PageImpl.locatePage(): found " + Integer.toString( toCommit.length )
                                                 + " transactions to commit" );
                    for ( int i = 0; i < toCommit.length; i ++ )
                    {
                        Debug.getInstance().println( "PageImpl.locatePage(): looking into pending closed transactions" );
                        org.dorterix.cache.Page toCommitBuffer =
                            owner.file.cache.getPages().
                            get( toCommit[ i ].transactionHeaderAddr, false );
                        TransactionHeader toCommitTrsHdr =
                            TransactionHeader.getForReading( owner.file, toCommitBuffer );
                        toCommitBuffer.unlock();
                        if ( isCollectionDeleted( owner, toCommitTrsHdr.allocationRootId, collectionId ) )
                            return null;
                        PageImpl nextNotCommitted =  locatePageFromStartingPoint( owner,
                                                     toCommitTrsHdr.allocationRootId,
                                                     refPageId,
                                                     collectionId,
                                                     operation,
                                                     false,
                                                     true );
                        if ( nextNotCommitted != null )
                        {
                            Debug.getInstance().println( "found a not-yet-committed page" );
                            candidatePages.add( nextNotCommitted );
                        }
                        else
                        {
                            Debug.getInstance().println( "Not found: not-yet-committed page"  );
                        }
                        // When permanent data has no hit, the first pending hit takes its place,
                        // which also makes it the address that gets locked below.
                        if ( nextPageInPermanent == null )
                        {
                            nextPageInPermanent = nextNotCommitted;
                        }
                    }
                    if ( nextPageInPermanent != null )
                    {
                        nextPageInPermanent.source.getID();
                    }
                }
                catch ( IOException e )
                {
                    throw new FileAccessException( e );
                }
            }

            // keep the lowest page id, or the highest one when going backward;
            // on equal ids the later source wins
            int sign = ( ( operation == GET_PREVIOUS_OP ) | ( operation == GET_LAST_OP ) ) ? -1 : 1;
            long nextID = Long.MAX_VALUE;
            PageImpl nextPage = null;

            if ( nextPageInPermanent != null && sign * nextPageInPermanent.pageId <= nextID )
            {
                nextPage = nextPageInPermanent;
                nextID = sign * nextPage.pageId;
            }
            for( int i = 0; i < candidatePages.size(); i ++ )
            {
                if ( sign * candidatePages.get( i ).pageId <= nextID )
                {
                    nextPage = candidatePages.get( i );
                    nextID = sign * nextPage.pageId;
                }
            }
            if ( nextPageInCurrent != null && sign * nextPageInCurrent.pageId <= nextID )
            {
                nextPage = nextPageInCurrent;
                nextID = sign * nextPage.pageId;
            }
            result = nextPage;
            // the copy that wins tells whether the page is deleted
            deleted = ( result != null ) && ( result.status == PAGE_DELETED );
            if ( result != null )
            {
                Debug.getInstance().println( "PageImpl.locatePage(): found a page" );
                // Only a hit from permanent or pending data triggers a read lock; a result found
                // solely in the current transaction or a concurrent commit leaves pageAddr at 0
                // and takes no lock.
                long pageAddr = 0;
                if ( nextPageInPermanent != null )
                {
                    pageAddr = nextPageInPermanent.source.getID();
                }
                try
                {
                    if ( pageAddr != 0 )
                    {
                        org.dorterix.cache.Page permanentBuff =
                            owner.file.cache.getPages().
                            get( owner.file.validatedRef( pageAddr ), false );
                        // Inside an open transaction, read-committed and serializable modes take a
                        // shared lock on the permanent buffer, recorded in the transaction's lock
                        // list; with the transaction closed no lock is taken and the result is
                        // marked read-only instead.
                        if ( owner.isOpen )
                        {
                            if ( ( ( owner.mode == TransactionMode.READ_COMMITTED ) |
                                    ( owner.mode == TransactionMode.SERIALIZABLE ) ) )
                            {
                                // A failed lock is reported as a timeout rather than returning a
                                // page whose committed data could change underneath the caller.
                                if ( ! permanentBuff.tryLock( LockType.SHARED, owner.frontEndLockList ) )
                                {
                                    throw new LockTimeoutException( "getNext", new Object[] { Long.valueOf( result.pageId ) } );
                                }
                            }
                        }
                        else
                        {
                            result.isReadOnly = true;
                        }
                    }
                }
                catch ( IOException e )
                {
                    throw new FileAccessException( e );
                }
            }
            else
            {
                Debug.getInstance().println( "PageImpl.locatePage(): page not found" );
            }
        }
        else
        {
            try
            {
                Debug.getInstance().println( "PageImpl.locatePage(): temporary page to locate" );
                org.dorterix.cache.Page trsHdrBuffer =
                    owner.file.cache.getPages().
                    get( owner.file.validatedRef( owner.backEndTransactionAddr ), false );
                TransactionHeader trsHdr =
                    TransactionHeader.getForReading( owner.file, trsHdrBuffer );
                trsHdrBuffer.unlock();
                result = locatePageFromStartingPoint( owner, trsHdr.allocationRootId, refPageId,
                                                      collectionId, operation, true, false );
                deleted = ( result != null ) && ( result.status == PAGE_DELETED );
            }
            catch ( IOException e )
            {
                throw new FileAccessException( e );
            }
        }
        // a deleted page is passed over
        if ( deleted )
        {
            if ( operation == NONE_OP )
                return null;
            int nextOperation = ( ( operation == GET_PREVIOUS_OP ) | ( operation == GET_LAST_OP ) ) ? GET_PREVIOUS_OP : GET_NEXT_OP;
            return locatePage( scope, temporary, owner, collectionId, result.pageId, nextOperation );
        }
        return result;
    }

    /**
        @return true when the collection is marked deleted in the allocation tree at rootId
    */
    private static boolean isCollectionDeleted( TransactedOp owner, long rootId, short collectionId )
    throws FileAccessException, DatabaseException, IOException
    {
        long collAddr = AllocationTable.getEntry( owner.file, rootId, collectionId );
        if ( collAddr == 0 )
            return false;
        org.dorterix.cache.Page collBuffer = owner.file.cache.getPages().
                get( owner.file.validatedRef( collAddr ), false );
        boolean deleted = CollectionHeader.getForReading( owner.file, collBuffer ).status
                          == CollectionHeader.COLLECTION_DELETED;
        collBuffer.unlock();
        return deleted;
    }

    /**
        does the real work for the locatePage() method

        @param owner The transaction associated with the target page
        @param startAddr Root address of the page allocation tree
	    @param currentPageId the reference id of the page to begin the search,
        when FirstEntry or LastEntry are searched this parameter is not used.
	    @param currentCollId the id of the collection (table) that contains the page
        @param operation the lookup operation (@see #GET_NEXT_OP,
   		@see #GET_PREVIOUS_OP,
		@see #GET_FIRST_OP,
		@see #GET_LAST_OP,
		@see #NONE_OP)
        @param temporary true if the target page is a temporary (uncommitted) page
		@param setReadOnly true If the purpose is just to read data. In this case
   		the buffer is not in exclusive use.
		@return the target PageImpl or null if not found
        @throws FileAccessException A read/write file operation failed
        @throws DatabaseException The database is corrupted
    */
    private static PageImpl locatePageFromStartingPoint(
        TransactedOp owner, long startAddr,
        long currentPageId, short currentCollId, int operation,
        boolean temporary, boolean setReadOnly )
    throws FileAccessException, DatabaseException, IOException
    {
        PageImpl result = null;
        // A collection id with no entry in this tree yields address 0 and a null result, meaning
        // the collection does not exist in that source.
        long collAddr = AllocationTable.getEntry( owner.file,
                                                  startAddr,
                                                  currentCollId );
        if ( collAddr != 0L )
        {
            org.dorterix.cache.Page currentTrsCollBuffer =
                owner.file.cache.getPages().
                get( owner.file.validatedRef( collAddr ), false );
            CollectionHeader currentTrsColl =
                CollectionHeader.getForReading( owner.file,
                                                currentTrsCollBuffer );
            currentTrsCollBuffer.unlock();
            // a deleted collection has no pages to give
            if ( currentTrsColl.status == CollectionHeader.COLLECTION_DELETED )
                return null;
            long nextPageAddr = 0L;
            // Each operation is tested separately and at most one matches; any other value leaves
            // the address at 0 and the method returns null.
            if ( operation == GET_NEXT_OP )
            {
                long nextPageId;
                nextPageId = AllocationTable.getIdAfter(
                                 owner.file,
                                 currentTrsColl.allocationRootAddr,
                                 currentPageId,
                                 false );
                // -1: no page after the current one
                if ( nextPageId >= 0 )
                    nextPageAddr = AllocationTable.getEntry(
                                   owner.file,
                                   currentTrsColl.allocationRootAddr,
                                   nextPageId );
            }
            if ( operation == GET_PREVIOUS_OP )
            {
                long previousPageId = AllocationTable.getIdBefore(
                                 owner.file,
                                 currentTrsColl.allocationRootAddr,
                                 currentPageId,
                                 false );
                if ( previousPageId >= 0 )
                    nextPageAddr = AllocationTable.getEntry(
                                   owner.file,
                                   currentTrsColl.allocationRootAddr,
                                   previousPageId );
            }
            if ( operation == GET_LAST_OP )
            {
                nextPageAddr = AllocationTable.getLastEntry( owner.file, currentTrsColl.allocationRootAddr );
            }
            if ( operation == GET_FIRST_OP )
            {
                nextPageAddr = AllocationTable.getFirstEntry( owner.file, currentTrsColl.allocationRootAddr );
            }
            if ( operation == NONE_OP )
            {
                nextPageAddr = AllocationTable.getEntry( owner.file,
                               currentTrsColl.allocationRootAddr, currentPageId );
            }
            Debug.getInstance().println( "PageImpl.locatePage(): found target page location in current transaction: " +
                                         Long.toString( nextPageAddr ) );
            if ( nextPageAddr != 0 )
            {
                org.dorterix.cache.Page currentPageBuffer =
                    owner.file.cache.getPages().
                    get( owner.file.validatedRef( nextPageAddr ), false );
                // No lock is taken here; the caller decides on locking after choosing among
                // candidates. Each caller gets its own instance, which carries its transaction and
                // flags.
                result = load( owner.file, currentPageBuffer.getReaderWriter() );
                result.source = currentPageBuffer;
                result.owner = owner;
                result.temporary = temporary;
                result.isReadOnly = setReadOnly;

                // check the page collection against the provided collection Id
                if ( result.collectionId != currentCollId )
                {
                    throw new AllocationTableFormatException( "locatePage" );
                }
            }
        }
        return result;
    }

    /**
        {@inheritDoc}
    */
    public Page startUpdate() throws FileOperationException,
            DatabaseException, FileAccessException
    {
        // Updating always happens inside a transaction, so a closed one is opened first.
        if ( ! owner.isOpen )
            owner.begin();

        // A page already stamped with the id of the transaction that would write it is returned as
        // is; otherwise a writable copy is built for that transaction.
        if ( ( ( temporary && ( transactionId != owner.backEndTransactionId ) ) |
                ( ! temporary && ( transactionId != owner.frontEndTransactionId ) ) ) )
        // update this page to le last transaction id
        {
            PageImpl result = new PageImpl( owner );
            result.pageId = pageId;
            result.collectionId = collectionId;
            result.versionId = owner.file.fileVersion;
            result.signature = signature;
            // Status 0 clears both the added and deleted flags on the copy.
            result.status = 0;

            // A temporary page is only reloaded from the front-end tree and restamped with the
            // back-end id; no new buffer is allocated.
            if ( temporary )   // update the page in the current transaction
            {
                // look into the current transaction only
                try
                {
                    org.dorterix.cache.Page transactionHdrBuffer =
                        owner.file.cache.getPages().
                        get( owner.file.validatedRef( owner.frontEndTransactionAddr ), false );
                    TransactionHeader transactionHdr =
                        TransactionHeader.getForReading( owner.file, transactionHdrBuffer );
                    transactionHdrBuffer.unlock();

                    long collectionAddr = AllocationTable.getEntry( owner.file,
                                          transactionHdr.allocationRootId,
                                          collectionId );
                    org.dorterix.cache.Page collectionHdrBuffer =
                        owner.file.cache.getPages().
                        get( owner.file.validatedRef( collectionAddr ), false );
                    CollectionHeader collectionHdr =
                        CollectionHeader.getForReading( owner.file, collectionHdrBuffer );
                    collectionHdrBuffer.unlock();

                    long targetPageAddr = AllocationTable.getEntry( owner.file,
                                          collectionHdr.allocationRootAddr, pageId );
                    org.dorterix.cache.Page source =
                        owner.file.cache.getPages().
                        get( owner.file.validatedRef( targetPageAddr ), false );
                    result = load( owner.file, source.getReaderWriter() );
                    result.source = source;
                    result.owner = owner;
                    result.temporary = true;
                    result.transactionId = owner.backEndTransactionId;
                }
                catch ( IOException e )
                {
                    throw new DatabaseException( e, "IOException" );
                }
            }
            else
            {
                // New buffers come from the front-end write list, so everything allocated here
                // belongs to the current transaction.
                PageProvider newPage =
                    new GenericPageProvider( owner.file, owner.frontEndWriteList );

                // find the current collection
                long collectionAddr;
                try
                {
                    org.dorterix.cache.Page transactionHdrBuffer =
                        owner.file.cache.getPages().
                        get( owner.file.validatedRef( owner.frontEndTransactionAddr ), false );
                    TransactionHeader transactionHdr =
                        TransactionHeader.getForWriting( owner.file, transactionHdrBuffer );

                    collectionAddr = AllocationTable.getEntry( owner.file,
                                     transactionHdr.allocationRootId,
                                     collectionId );
                    // A collection not yet present in this transaction gets an empty allocation
                    // root and a new collection header before any of its pages can be copied in.
                    if ( collectionAddr == 0L )
                    {

                        // ask for new buffer for the collection root
                        org.dorterix.cache.Page newCollectionHdrBuffer = null;
                        org.dorterix.cache.Page allocationRootBuffer = null;
                        CollectionHeader newCollectionHdr = new CollectionHeader();

                        // create the collection
                        AllocationTable allocationRoot =
                            new AllocationTable( AllocationPageKind.PAGE_RELATED );
                        try
                        {
                            allocationRootBuffer = newPage.newPage();
                            newCollectionHdrBuffer = newPage.newPage();
                            newCollectionHdr.collectionId = collectionId;
                        }
                        catch ( CachingException e )
                        {
                            owner.rollback();
                            throw new TransactionFailureException( "allocate_startUpdate" );
                        }

                        // complete the initialization of the collection
                        newCollectionHdr.allocationRootAddr =
                            allocationRootBuffer.getID();
                        collectionAddr =
                            newCollectionHdrBuffer.getID();

                        // store root allocation page
                        long newRoot = 0L;
                        try
                        {
                            allocationRoot.store( owner.file,
                                                  allocationRootBuffer.getReaderWriter() );
                            allocationRootBuffer.update( owner.frontEndWriteList );

                            // store the coll. header
                            newCollectionHdr.store(
                                newCollectionHdrBuffer.getReaderWriter() );
                            newCollectionHdrBuffer.update( owner.frontEndWriteList );

                            // add the collection to the parent allocation tree
                            newRoot = transactionHdr.allocationRootId;
                            newRoot =
                                AllocationTable.addEntry( owner.file,
                                                          owner.frontEndWriteList,
                                                          newPage,
                                                          transactionHdr.allocationRootId,
                                                          collectionId,
                                                          newCollectionHdrBuffer.getID(),
								                          AllocationPageKind.COLLECTION_RELATED  );
                        }
                        catch ( CachingException e )
                        {
                            owner.rollback();
                            throw new TransactionFailureException( "allocate_startUpdate" );
                        }

                        // internal root switch for tree balancing
                        if ( newRoot != transactionHdr.allocationRootId )
                        {
                            Debug.getInstance().println( "PageImpl", "startUpdate",
                                                         "updated collection root to #" + Long.toHexString( newRoot ) );
                            transactionHdr.allocationRootId = newRoot;
                            transactionHdr.store(
                                owner.file,
                                transactionHdrBuffer.getReaderWriter() );
                            transactionHdrBuffer.update( owner.frontEndWriteList );
                        }
                    }
                    transactionHdrBuffer.unlock();
                }
                catch ( IOException e )
                {
                    throw new DatabaseException( e, "IOException" );
                }
                catch ( CachingException e )
                {
                    throw new DatabaseException( e, "underlying" );
                }

                // update the current page
                org.dorterix.cache.Page collectionHdrBuffer;
                CollectionHeader collectionHdr;

                long pageAddr;
                try
                {
                    collectionHdrBuffer = owner.file.cache.getPages().
                                          get( owner.file.validatedRef( collectionAddr ), false );
                    collectionHdr = CollectionHeader.getForWriting(
                                        owner.file, collectionHdrBuffer );
                    pageAddr = AllocationTable.getEntry( owner.file,
                                                         collectionHdr.allocationRootAddr, pageId );
                }
                catch ( IOException e )
                {
                    throw new DatabaseException( e, "IOException" );
                }
                // Address 0 means this transaction has no copy of the page yet, so one is made
                // copy-on-write from the buffer this instance was read from.
                if ( pageAddr == 0 )
                // the page is not yet in the current transaction
                {

                    // add an entry in the collection allocation table
                    long newPageRoot = collectionHdr.allocationRootAddr;
                    try
                    {
                        // get a new page in the writable section of the file
                        org.dorterix.cache.Page pageBuffer = newPage.newPage();

                        // copy page content from the source PageImpl instance, from its start
                        BufferReaderWriter sourceData = source.getReaderWriter();
                        sourceData.setPosition( 0 );
                        pageBuffer.getReaderWriter().copyFrom( sourceData );
                        result.source = pageBuffer;
                        if ( owner.file.validatedRef( pageBuffer.getID() ) != 0 )
                        {
                            result.store( owner.file,
                                          pageBuffer.getReaderWriter() );
                        }
                        newPageRoot = AllocationTable.addEntry(
                                          owner.file,
                                          owner.frontEndWriteList, newPage,
                                          collectionHdr.allocationRootAddr,
                                          pageId,
                                          pageBuffer.getID(),
								          AllocationPageKind.PAGE_RELATED );
                        // As with collections, a changed tree root must be stored back into the
                        // collection header.
                        if ( newPageRoot != collectionHdr.allocationRootAddr )
                        {
                            collectionHdr.allocationRootAddr = newPageRoot;
                            collectionHdr.store(
                                collectionHdrBuffer.getReaderWriter() );
                            collectionHdrBuffer.update( owner.frontEndWriteList );
                        }
                    }
                    catch ( IOException e )
                    {
                        throw new DatabaseException( e, "IOException" );
                    }
                    catch ( CachingException e )
                    {
                        owner.rollback();
                        throw new TransactionFailureException( "allocate_startUpdate" );
                    }
                    // The collection header is unlocked only after the possible root change is
                    // written.
                    collectionHdrBuffer.unlock();
                    boolean lockOk = false;
                    // The permanent copy of the page is locked until the transaction ends, so
                    // concurrent writers conflict: exclusive under serializable, shared under read
                    // committed; other modes take no lock.
                    if ( ( ( owner.mode == TransactionMode.SERIALIZABLE ) |
                            ( owner.mode == TransactionMode.READ_COMMITTED ) ) )
                    {
                        try
                        {
                            org.dorterix.cache.Page permTransHdrBuffer =
                                owner.file.cache.getPages().
                                get( owner.file.validatedRef( owner.permanentDataAddr ), false );
                            TransactionHeader permTransHdr =
                                TransactionHeader.load( owner.file,
                                                        permTransHdrBuffer.getReaderWriter() );

                            // look for corresponding collection

                            long sourceCollectionAddr =
                                AllocationTable.getEntry(
                                    owner.file,
                                    permTransHdr.allocationRootId,
                                    collectionId );
                            // A page being copied into the transaction must already exist in
                            // permanent data; if its collection or page entry is missing the
                            // transaction is rolled back.
                            if ( sourceCollectionAddr == 0 )
                            {
                                owner.rollback();
                                throw new TransactionFailureException( "invalidColl_startUpdate" );
                            }
                            org.dorterix.cache.Page permCollectionHdrBuffer =
                                owner.file.cache.getPages().
                                get( owner.file.validatedRef( sourceCollectionAddr ), false );
                            CollectionHeader permCollHdr =
                                CollectionHeader.load( owner.file,
                                                       permCollectionHdrBuffer.getReaderWriter() );

                            // look for corresponding page

                            long sourcePageAddr =
                                AllocationTable.getEntry(
                                    owner.file,
                                    permCollHdr.allocationRootAddr,
                                    pageId );
                            if ( sourcePageAddr == 0 )
                            {
                                owner.rollback();
                                throw new TransactionFailureException( "invalidPage_startUpdate" );
                            }
                            org.dorterix.cache.Page permPage =
                                owner.file.cache.getPages().
                                get( owner.file.validatedRef( sourcePageAddr ), false );
                            if ( owner.mode == TransactionMode.SERIALIZABLE )
                            {
                                lockOk = permPage.tryLock(LockType.EXCLUSIVE, owner.frontEndLockList);
                            }
                            if ( owner.mode == TransactionMode.READ_COMMITTED )
                            {
                                lockOk = permPage.tryLock(LockType.SHARED, owner.frontEndLockList);
                            }
                        }
                        catch ( IOException e )
                        {
                            throw new DatabaseException( e, "IOException" );
                        }
                    }
                    else
                    {
                        lockOk = true;
                    }
                    // On a lock failure the transaction is rolled back before the timeout is
                    // raised, so the copied page is never kept.
                    if ( ! lockOk )
                    {
                        owner.rollback();
                        throw new LockTimeoutException( "startUpdate", new Object[] { Long.valueOf( pageId ) } );
                    }
                }
                else
                // page is in front-end transaction
                {
                    collectionHdrBuffer.unlock();
                    try
                    {
                        org.dorterix.cache.Page sourceBuffer =
                            owner.file.cache.getPages().
                            get( owner.file.validatedRef( pageAddr ), false );
                        result = load( owner.file, sourceBuffer.getReaderWriter() );
                        result.source = sourceBuffer;
                        result.owner = owner;
                    }
                    catch ( IOException e )
                    {
                        throw new DatabaseException( e, "IOException" );
                    }
                }
            }
            return result;
        }
        else // doesn't need to be updated
        {
            return this;
        }
    }

    /**
        {@inheritDoc}
    */
    public Page endUpdate()
    {
        // Changes are queued for writing only while the transaction is open; a temporary page goes
        // to the back-end list, others to the front-end list.
        if ( owner.isOpen )
        {
            if (temporary)
                source.update( owner.backEndWriteList );
            else
                source.update( owner.frontEndWriteList );
        }
        return this;
    }

    /**
        {@inheritDoc}
    */
    public void delete() throws FileAccessException,
	TransactionFailureException, DatabaseException
    {
        try
        {
            // A read-only page cannot be deleted; inside an open transaction this rolls the
            // transaction back, outside one the call does nothing to the page.
            if ( ! isReadOnly )
            {
                status = PAGE_DELETED;
                // The status is stored only when the buffer id is a valid reference; in either
                // case the buffer is queued for writing.
                if ( owner.file.validatedRef( source.getID() ) != 0 )
                {
                    // write the deleted status to the page header
                    store( owner.file, source.getReaderWriter() );
                }
                if (temporary)
                    source.update( owner.backEndWriteList );
                else
                    source.update( owner.frontEndWriteList );
            }
            else
            {
                if ( owner.isOpen )
                {
                    owner.rollback();
                    throw new TransactionFailureException( "delete_readonly" );
                }
            }
        }
        catch ( CachingException e )
        {
            throw new DatabaseException( e, "underlying" );
        }
        // The recycle monitor is woken after every delete so it can look for freed pages.
        if ( owner.file.recycle != null )
        {
            synchronized ( owner.file.recycle )
            {
                owner.file.recycle.notify();
            }
        }
    }

    /**
        {@inheritDoc}
    */
    public Object userInfo()
    {
        return userInfo;
    }

    /**
        {@inheritDoc}
    */
    public void setUserInfo( Object info )
    {
        userInfo = info;
    }
}
