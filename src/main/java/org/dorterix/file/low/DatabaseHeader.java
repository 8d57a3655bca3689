package org.dorterix.file.low;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.LockType;
import org.dorterix.file.DatabaseException;

/**
 * This structure hosts the header of the database; it describes the main
 * properties of the database like the file format.
 * 
 * @see File
 * @see TransactionHeader
 * @see CollectionHeader
 */
class DatabaseHeader {
    
    ////////////////////////////////////////////////////////////////////////
    // serialized data
    
    /**
     * File signature.  Verifying this signature when a file is opened
     * tells whether we are really working with a valid data file.
     */
    public int signature=SIGNATURE;
    
    /**
     * Indicates if the file content format is little endian.  Defaults
     * to the endianess of the execution platform.
     */
    public boolean isLittleEndianFile=BufferReaderWriter.isNativeLittleEndian();
    
    public boolean isSane=true;

    /**
     * Version of the file content.
     */
    public int fileVersion;
    
    /**
     * Version of the last full backup of the database data.
     */
    public int fullBackupVersion;
    
    /**
     * Format indication of the file.  Only format 1 is accepted when
     * loading.
     */
    public int fileFormatVersion;
    
    /**
     * Pointer to the allocation root.
     */
    public long rootAllocationMapId;
    
    /**
     * Id of the next transaction to be opened.
     */
    public short nextTransactionId;
    
    /**
     * Size of the database pages.
     */
    public int pageSize;
    
    /**
     * Size of the logical file.
     */
    public long logicalFileSize;
    
    /**
     * Reference to the root header of the indexes of the schema, if
     * any.
     */
    public short schemaIndexId;
    
    /**
     * Root header of the population of the schema, if any.
     */
    public short schemaPopulationId;
    
    /**
     * Keeps track of pages that are marked as free in the current file
     * space.
     */
    public FreePageTable freePages;
    
    ////////////////////////////////////////////////////////////////////////
    // constructors
    
    /**
     * Creates a database header with default values.  Page 0 is marked
     * as not free in the free page table.
     * 
     * @param pageSize size of the database pages
     */
    DatabaseHeader(int pageSize) {
        this.pageSize=pageSize;
        
        this.fileVersion=0;
        this.fullBackupVersion=0;
        
        this.nextTransactionId=1;
        this.schemaIndexId=-1;
        this.schemaPopulationId=-1;
        
        this.freePages=new FreePageTable();
        // Page 0 holds this header and must never be handed out as free.
        this.freePages.setFree((short)0,false);
        
    }
    
    /**
     * Load database header data from the given buffer.
     * 
     * @param file database file that the header refers to
     * @param b buffer to load data from
     * @return the database header decoded from the buffer
     * @throws DatabaseException the buffer does not hold a valid
     *   database header.
     * @throws DatabaseVersionException the file format is not compatible
     *   with the running engine
     */
    public static DatabaseHeader load(File file, BufferReaderWriter b)
        throws  DatabaseException,
                DatabaseVersionException
    {
        DatabaseHeader h=new DatabaseHeader(file.cache.getPageSize());
        
        synchronized (b) {
            b.setPosition(0);
            Debug.getInstance().println("DatabaseHeader.load: remaining space in buffer: "+Integer.toString(b.remaining()));
            Debug.getInstance().println("DatabaseHeader.load: position in buffer: "+Integer.toString(b.getPosition()));
            h.signature=b.readSignature();
            Debug.getInstance().println("DatabaseHeader.load(): signature is '"+Long.toHexString(h.signature)+"'");
            
            // A bad signature is tolerated only in recovery mode, so damaged files can still be
            // read.
            if (h.signature!=SIGNATURE && !file.recoveryMode) {
                throw new DatabaseFormatException("loadHeader");
            }
            
            h.isLittleEndianFile=b.readBoolean();
            h.isSane=b.readBoolean();
            h.rootAllocationMapId=b.readInt64();
            h.fileVersion=b.readInt32();
            h.fullBackupVersion=b.readInt32();
            // Field order and widths must match store() exactly; any change breaks files already
            // written.
            h.nextTransactionId=b.readInt16();
            h.fileFormatVersion=b.readInt8();
            // Reserved padding byte, written as 0 by store().
            b.readInt8();
            // The version is checked after nextTransactionId is read, so a wrong version fails
            // before the page size is trusted.
            if (h.fileFormatVersion!=1) {
                throw new DatabaseVersionException(
                        "load",
                        new Object[]{Byte.valueOf((byte)1)}
                        );
            }
            h.pageSize=b.readInt32();
            h.logicalFileSize=b.readInt64();
            h.schemaIndexId=b.readInt16();
            h.schemaPopulationId=b.readInt16();
            
            h.freePages=new FreePageTable();
            h.freePages.readTable(b);
        }
        
        return h;
    }
    
    public void store(File file, BufferReaderWriter b)
		throws CachingException
	{
        synchronized (b) {
            
            b.setPosition(0);
            Debug.getInstance().println("DatabaseHeader.store: remaining space in buffer: "+Integer.toString(b.remaining()));
            Debug.getInstance().println("DatabaseHeader.store: position in buffer: "+Integer.toString(b.getPosition()));
            // Always writes SIGNATURE, not the loaded value, so storing a header loaded in
            // recovery mode repairs the signature.
            b.writeSignature(SIGNATURE);
            b.writeBoolean(this.isLittleEndianFile);
            b.writeBoolean(this.isSane);
            b.writeInt64(this.rootAllocationMapId);
            Debug.getInstance().println("DatabaseHeader.store(): allocation root: "+Long.toHexString(this.rootAllocationMapId));
            b.writeInt32(this.fileVersion);
            b.writeInt32(this.fullBackupVersion);
            b.writeInt16(this.nextTransactionId);
            // Format 1 is always written, whatever fileFormatVersion holds, matching the only
            // version load() accepts.
            b.writeInt8((byte)1);
            b.writeInt8((byte)0);
            b.writeInt32(this.pageSize);
            b.writeInt64(this.logicalFileSize);
            b.writeInt16(this.schemaIndexId);
            b.writeInt16(this.schemaPopulationId);
            
            freePages.writeTable(b);
        }
	}
    
    /**
     * Fetch buffer user info as database header or load it from the 
     * source page.  
     * 
     * @param file database file that the header refers to
     * @param source source page to get the database header from
     * @return the database header decoded from the buffer
     * @throws DatabaseException the buffer does not hold a valid
     *   database header.
     * @throws DatabaseVersionException the file format is not compatible
     *   with the running engine
     */
    public static DatabaseHeader getForReading(
            File file,
            org.dorterix.cache.Page source
    )
    throws  DatabaseException,
            DatabaseVersionException
    {
        // The shared lock stays held on return; the caller must unlock the page.
        source.tryLock(LockType.SHARED, true);
        DatabaseHeader result=null;
        // A cached decoded header is reused, so changes to it are seen by later readers of the
        // same page.
        if (source.userInfo()!=null) {
            result=(DatabaseHeader)source.userInfo();
            Debug.getInstance().println("DatabaseHeader.getForReading(): cast database header from user info");
        } else {
            result=load(file,source.getReaderWriter());
            source.setUserInfo(result);
            Debug.getInstance().println("DatabaseHeader.getForReading(): read database header from buffer");
        }
        return result;
    }
    
    /**
     * Fetch buffer user info as database header or load it from the 
     * source page.  
     * 
     * @param file database file that the header refers to
     * @param source source page to get the database header from
     * @return the database header decoded from the buffer
     * @throws DatabaseException the buffer does not hold a valid
     *   database header.
     * @throws DatabaseVersionException the file format is not compatible
     *   with the running engine
     */
    public static DatabaseHeader getForWriting(
            File file,
            org.dorterix.cache.Page source
    )
    throws  DatabaseException,
            DatabaseVersionException
    {
        // The exclusive lock stays held on return; the caller must store, then unlock.
        source.tryLock(LockType.EXCLUSIVE, true);
        DatabaseHeader result=null;
        if (source.userInfo()!=null) {
            result=(DatabaseHeader)source.userInfo();
            Debug.getInstance().println("DatabaseHeader.getForWriting(): cast database header from user info");
        } else {
            result=load(file,source.getReaderWriter());
            source.setUserInfo(result);
            Debug.getInstance().println("DatabaseHeader.getForWriting(): read database header from buffer");
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////
    // additional class information 
    
    /**
     * Signature identifying a valid data file.
     */
    public static final int SIGNATURE=1145586263;

}
