package org.dorterix.file.low;

import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.LockTimeoutException;

/**
 * Defines additional behaviour and methods on internal in memory memory representation of a storage area
 * 
 */
public interface Page {
	/** @return current absolute position in database */
    long getId();
    /** @return a reader for this page */
    BufferReaderWriter getReaderWriter();
    /** @return true if this page holds part of a LOB, false if it is a traversal block */
    boolean isLob();
    /** @return collection Id for a data page */
    short getCollectionId();
    /** @return next page in this chain with permanent data */
    Page getNext() throws FileAccessException, DatabaseException, LockTimeoutException;
    /** @return next page in this chain according to transaction scope */
    Page getNext(PageScope scope) throws FileAccessException, DatabaseException, LockTimeoutException;
    /** @return previous page in this chain with permanent data */
	Page getPrevious() throws FileAccessException, DatabaseException, LockTimeoutException;
	/** @return previous page in this chain according to transaction scope */
    Page getPrevious(PageScope scope) throws FileAccessException, DatabaseException, LockTimeoutException;
    /** @return created during transaction containing this object */
    TransactedOp getOwner();
    /** @return a writable version of this page when in a transaction */
    Page startUpdate() throws FileAccessException, FileOperationException, DatabaseException;
    /** @return a fetched representation of this page, to be used for reading committed data */
    Page endUpdate();
    /** deletes this page */
    void delete() throws TransactionFailureException, DatabaseException, FileAccessException;
    /** @return user information object referenced by this page */
    Object userInfo();
    /** sets a user information object referenced by the page */
    void setUserInfo(Object info);
}
