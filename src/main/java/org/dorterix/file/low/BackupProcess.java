/*
 * Reads a database file's committed pages for a backup, in the order start, readNext until it
 * returns null, then end or cancel. start opens a snapshot transaction and lists the IDs of the
 * committed collections. readNext first reports, as deletions, pages in the reference set that the
 * snapshot no longer has. It then walks each listed collection's pages through readOne and keeps
 * those that the backup type asks for. end rolls the snapshot back and records the new version in
 * the file, while cancel only rolls it back.
 */
package org.dorterix.file.low;

import java.util.ArrayList;

import org.dorterix.cache.CachingException;

/**
 * Implement the reader of the database backup process. Seq of calling : start - readNext [ - readNext ..]* - end || cancel
 */
public class BackupProcess {

    protected File _file;

    /**
     * Earlier backup set, read only for its page entries while looking for deletions; readNext
     * drains it before returning any page.
     */
    protected BackupSet _reference;

    protected BackupType _type;

    /**
     * An incremental backup keeps pages whose version is at least this value.
     */
    protected int lastVersion;

    /**
     * A differential backup keeps pages whose version is at least this value.
     */
    protected int lastFullBackup;

    /**
     * Version that end writes to the file, and also as the last full backup when the backup is
     * full.
     */
    protected int nextVersion;

    protected TransactedOp _transaction;

    /**
     * Collection IDs that start lists in the order of the allocation table walk; readOne goes
     * through them by index.
     */
    protected ArrayList<Short> collections;

    protected BackupProcess() {
    }

    /**
     * Index into collections of the next collection whose first page readOne fetches.
     */
    protected short nextColl = 0;

    protected Page lastPage = null;

    protected boolean findDeletion = true;

    /**
     * Start the backup process
     */
    public void start() throws org.dorterix.file.FileAccessException, org.dorterix.file.DatabaseException, TransactionFailureException {
        try {
            // the snapshot sees the data committed before the backup starts
            _transaction = _file.getTransaction(TransactionMode.SNAPSHOT);
            _transaction.begin();
            collections = new ArrayList<Short>();
            // committed collections hang under the permanent data root
            org.dorterix.cache.Page permanentBuffer = _file.cache.getPages().get(_transaction.permanentDataAddr, false);
            long collectionRoot = TransactionHeader.getForReading(_file, permanentBuffer).allocationRootId;
            // The header is read once, so the lock taken by getForReading is released at once.
            permanentBuffer.unlock();
            // Walks the collection allocation table: the first entry, then for each header the ID
            // after its collection ID, until getIdAfter reports none with a negative value.
            long collAddr = AllocationTable.getFirstEntry(_file, collectionRoot);
            while (collAddr != 0) {
                org.dorterix.cache.Page collBuffer = _file.cache.getPages().get(collAddr, false);
                CollectionHeader header = CollectionHeader.getForReading(_file, collBuffer);
                collBuffer.unlock();
                collections.add(header.collectionId);
                long nextId = AllocationTable.getIdAfter(_file, collectionRoot, header.collectionId, false);
                if (nextId >= 0) {
                    collAddr = AllocationTable.getEntry(_file, collectionRoot, nextId);
                } else
                    collAddr = 0;
            }
        } catch (java.io.IOException e) {
            throw new org.dorterix.file.FileAccessException(e);
        }
    }

    /**
     * Read a changed page
     */
    public DataChange readNext() throws org.dorterix.file.FileAccessException, org.dorterix.file.DatabaseException, org.dorterix.file.FileOperationException {
        // Each call returns at most one deletion and leaves the reference set just after it, so
        // the next call resumes the search there.
        if (findDeletion) {
            for (DataChange c = _reference.getNext(); c != null; c = _reference.getNext()) {
                // Deletion entries are skipped. An added page that the snapshot no longer finds
                // becomes a deletion with the same page and collection IDs.
                if (!c.isDeletion()) {
                    Page p = _transaction.getPage(c.getCollectionId(), false, c.getPageId());
                    if (p == null) {
                        DataChange result = new DataChange();
                        result._isDeletion = true;
                        result._pageId = c.getPageId();
                        result._collectionId = c.getCollectionId();
                        return result;
                    }
                }
            }
            // Set only once the reference set returns null, so later calls go straight to the
            // pages.
            findDeletion = false;
        }

        while (true) {
            PageImpl p = readOne();
            // the end of the data
            if (p == null)
                return null;
            if (_type == BackupType.FULL_BACKUP)
                return new DataChange(p);
            else if (_type == BackupType.DIFFERENTIAL_BACKUP) {
                // For example, with lastFullBackup at 7, a page of version 6 is skipped and one of
                // version 7 is returned; a page that doesn't match lets the loop read the next
                // one.
                if (p.versionId >= lastFullBackup)
                    return new DataChange(p);
            } else if (_type == BackupType.INCREMENTAL_BACKUP) {
                if (p.versionId >= lastVersion)
                    return new DataChange(p);
            }
        }
    }

    /**
     * Read a single page
     */
    protected PageImpl readOne() throws org.dorterix.file.FileAccessException, org.dorterix.file.DatabaseException, org.dorterix.file.FileOperationException {
        // Within a collection each committed page follows the previous one. When they run out, the
        // loop below moves to the next collection.
        if (lastPage != null) {
            lastPage = lastPage.getNext(PageScope.COMMITTED_DATA);
            if (lastPage != null)
                return (PageImpl) lastPage;
        }

        // collections without pages are passed over
        while (lastPage == null && nextColl < collections.size()) {
            lastPage = _transaction.getFirstPage(PageScope.COMMITTED_DATA, collections.get(nextColl).shortValue(), false);
            nextColl++;
        }
        return (PageImpl) lastPage;
    }

    /**
     * End the backup process
     */
    public void end() throws org.dorterix.file.DatabaseException, org.dorterix.file.FileAccessException, org.dorterix.file.FileOperationException {
        try {
            // The snapshot was only read, so it is rolled back before the versions change.
            _transaction.rollback();
            if (_type == BackupType.FULL_BACKUP)
                _file.setLastFullBackupVersion(nextVersion);
            _file.setFileVersion(nextVersion);
            collections.clear();
        } catch (java.io.IOException e) {
            throw new org.dorterix.file.FileAccessException(e);
        } catch (CachingException e) {
            throw new org.dorterix.file.FileAccessException(e);
        }
    }

    /**
     * Cancel the backup process
     */
    public void cancel() throws org.dorterix.file.FileAccessException, org.dorterix.file.DatabaseException, org.dorterix.file.FileOperationException {
        _transaction.rollback();
        collections.clear();
    }
}
