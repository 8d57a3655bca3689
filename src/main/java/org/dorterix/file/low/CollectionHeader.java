/*
 * Holds one collection's header, decoded from the start of its page, and moves it between the page
 * and the object. load and store use one field order: signature, transaction ID, collection ID, a
 * reserved long, link count, name length and name, allocation root address, next page ID and
 * status. getForReading and getForWriting lock the page and keep the decoded header as the page's
 * user info, so each page is decoded once.
 */
package org.dorterix.file.low;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;

class CollectionHeader {

    public static final byte COLLECTION_DELETED = 0x01;

    // collection of a transaction whose pages a commit has taken into the permanent data
    public static final byte COLLECTION_COMMITTED = 0x02;

    // Signature
    public int signature = SIGNATURE;

    // Collection name
    public String name = "";

    public short transactionId;

    public short collectionId;

    // Number of transactions referencing the collection
    public byte linkCount;

    // allocation table root ID
    public long allocationRootAddr;

    // Next pageId
    public long nextPageId = 0;

    // status
    public byte status = 0; // 0, COLLECTION_DELETED or COLLECTION_COMMITTED

    public final static int SIGNATURE = 0x44484F43;

    public final static int RECYCLED_SIGNATURE = 0x43434552;

    public CollectionHeader() {
    }

    /**
     * Decodes from position 0 of the page buffer. A signature other than the two known ones is
     * accepted only when the file is in recovery mode.
     */
    public static CollectionHeader load(File f, BufferReaderWriter rw) throws DatabaseFormatException {
        CollectionHeader result = new CollectionHeader();
        // Holding the buffer's monitor stops other blocks synchronized on it from moving the
        // position between these reads.
        synchronized (rw) {
            rw.setPosition(0);
            int signature = rw.readSignature();
            if ((signature != SIGNATURE) && (signature != RECYCLED_SIGNATURE) && !f.recoveryMode)
                throw new DatabaseFormatException("loadCollection");
            result.signature = signature;
            result.transactionId = rw.readInt16();
            result.collectionId = rw.readInt16();
            rw.readInt64();
            result.linkCount = rw.readInt8();
            int nameLen = rw.readInt32();
            // A zero length reads no name bytes and leaves an empty name.
            if (nameLen != 0)
                result.name = rw.readString(nameLen);
            else
                result.name = "";
            result.allocationRootAddr = rw.readInt64();
            result.nextPageId = rw.readInt64();
            result.status = rw.readInt8();
        }
        return result;
    }

    public void store(BufferReaderWriter rw) throws org.dorterix.cache.CachingException {
        synchronized (rw) {
            rw.setPosition(0);
            rw.writeSignature(signature);
            rw.writeInt16(transactionId);
            rw.writeInt16(collectionId);
            rw.writeInt64(0); // Reserved, skipped when loading
            rw.writeInt8(linkCount);
            rw.writeInt32(name.length());
            rw.writeString(name);
            rw.writeInt64(allocationRootAddr);
            rw.writeInt64(nextPageId);
            rw.writeInt8(status);
        }
    }

    public static CollectionHeader getForReading(File f, org.dorterix.cache.Page source) throws DatabaseFormatException {
        Debug.getInstance().println(new StringBuilder("CollectionHeader.getForReading() at #").append(Long.toHexString(source.getID())).toString());

        // Takes a shared lock on the page; callers such as BackupProcess.start unlock the page
        // after reading the header.
        source.tryLock(org.dorterix.cache.LockType.SHARED);
        CollectionHeader result = null;
        // A header cached by an earlier call is returned as it is. Readers and writers of the page
        // therefore share one object, and a change made through getForWriting is visible before
        // store writes it.
        if (source.userInfo() != null)
            result = (CollectionHeader) source.userInfo();
        else {
            result = load(f, source.getReaderWriter());
            source.setUserInfo(result);
        }
        return result;
    }

    /**
     * Like getForReading, but takes an exclusive lock on the page.
     */
    public static CollectionHeader getForWriting(File f, org.dorterix.cache.Page source) throws DatabaseFormatException {
        source.tryLock(org.dorterix.cache.LockType.EXCLUSIVE);
        CollectionHeader result = null;
        if (source.userInfo() != null)
            result = (CollectionHeader) source.userInfo();
        else {
            result = load(f, source.getReaderWriter());
            source.setUserInfo(result);
        }
        return result;
    }
}
