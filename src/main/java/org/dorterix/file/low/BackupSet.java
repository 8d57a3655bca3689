/*
 * Reads or writes a backup stream of page changes, one direction per instance:
 * createOutputBackupSet makes a writer, and createInputBackupSet makes a reader that checks the
 * header at once. The stream holds a header (signature, type ordinal, version, previous version,
 * start time in milliseconds), then one record per change, then an int zero. An added page record
 * holds a tag, page ID, collection ID, original size, stored size and the bytes, deflated only
 * when that makes them smaller. A deleted page record holds a tag, page ID and collection ID. A
 * writer emits its header lazily, on the first add or on close.
 */
package org.dorterix.file.low;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Contain a collection of page backup and/or deleted page info
 *
 */
public class BackupSet {

    /**
     * Set only for a reader and nulled by close, after which getNext returns null.
     */
    DataInputStream _in;

    /**
     * Set only for a writer and nulled by close, after which add throws the closed error.
     */
    DataOutputStream _out;

    BackupType type;

    int version;

    int versionDelta;

    /**
     * True once the header is read or written; after that the version setters change nothing.
     */
    boolean headerOK;

    java.util.zip.Deflater compress = null;

    java.util.zip.Inflater decompress = null;

    Date backupOn;

    private static final int SIGNATURE = 0x5748424B;

    private static final int ADDED_PAGE = 0x57485047;

    private static final int DELETED_PAGE = 0x5748444C;

    protected BackupSet() {
    }

    protected void loadState() throws java.io.IOException, DatabaseFormatException {
        if (_in != null) {
            int signature = _in.readInt();
            if (signature != SIGNATURE)
                throw new DatabaseFormatException("invalidBackupFile");
            byte t = _in.readByte();
            // The type is stored as its ordinal in one byte, so a byte outside the enum's range
            // rejects the stream.
            BackupType[] types = BackupType.values();
            if (t < 0 || t >= types.length)
                throw new DatabaseFormatException("invalidBackupFile");
            type = types[t];
            version = _in.readInt();
            versionDelta = _in.readInt();
            backupOn = new Date(_in.readLong());
            headerOK = true;
        }
    }

    protected void saveState() throws java.io.IOException {
        if (_out != null) {
            _out.writeInt(SIGNATURE);
            _out.writeByte(type.ordinal());
            _out.writeInt(version);
            _out.writeInt(versionDelta);
            _out.writeLong(backupOn.getTime());
            headerOK = true;
        }
    }

    protected BackupType getBackupType() {
        return type;
    }

    /**
     * Create a new restore
     */
    public static BackupSet createInputBackupSet(InputStream source) throws org.dorterix.file.FileAccessException, DatabaseFormatException {
        BackupSet result = new BackupSet();
        try {
            result._in = new DataInputStream(source);
            result.decompress = new java.util.zip.Inflater();
            // Reading the header here makes a short or empty stream fail with an access error, and
            // a wrong signature or type fail with a format error.
            result.loadState();
            return result;
        } catch (java.io.IOException e) {
            throw new org.dorterix.file.FileAccessException(e);
        }
    }

    /**
     * Create a new dump
     * 
     * @param t FULL_BACKUP/INCREMENTAL_BACKUP
     */
    public static BackupSet createOutputBackupSet(BackupType t, OutputStream dest) {
        BackupSet result = new BackupSet();
        result._out = new DataOutputStream(dest);
        result.type = t;
        // The start time is taken when the set is created, not when its header is written.
        result.backupOn = new Date();
        result.headerOK = false;
        result.compress = new java.util.zip.Deflater();
        return result;
    }

    public BackupType getType() {
        return type;
    }

    /**
     * The version of the saved information
     */
    public int getDataVersion() {
        return version;
    }

    /**
     * Has effect only until the first add or close writes the header.
     */
    protected void setDataVersion(int val) {
        if (!headerOK)
            version = val;
    }

    /**
     * The previous version
     */
    public int getDataDiffVersion() {
        return versionDelta;
    }

    protected void setDataDiffVersion(int value) {
        if (!headerOK)
            versionDelta = value;
    }

    /**
     * The date when the backup is started
     */
    public Date getBackupDate() {
        return backupOn;
    }

    /**
     * Add a changed page info
     */
    public void add(DataChange d) throws org.dorterix.file.FileAccessException, org.dorterix.file.DatabaseException {
        if (_out != null)
            try {
                if (!headerOK)
                    saveState();
                if (d.isDeletion()) {
                    _out.writeInt(DELETED_PAGE);
                    _out.writeLong(d.getPageId());
                    _out.writeShort(d.getCollectionId());
                } else {
                    _out.writeInt(ADDED_PAGE);
                    _out.writeLong(d.getPageId());
                    _out.writeShort(d.getCollectionId());
                    // One Deflater serves every page, so it is reset before each page.
                    compress.reset();
                    int originalSize = d._data.length;
                    // The output buffer is only as large as the page. If the deflated form needs
                    // more, finished stays false and the raw bytes are written instead.
                    byte[] cmpBuf = new byte[originalSize];
                    compress.setInput(d._data);
                    compress.finish();
                    int cmpSize = compress.deflate(cmpBuf);
                    // For example, a 4096 byte page that deflates to 900 bytes is written as 4096,
                    // 900 and 900 bytes; one that doesn't shrink is written as 4096, 4096 and the
                    // raw bytes.
                    _out.writeInt(originalSize);
                    // data that does not compress into less than its size is stored as it is,
                    // which its size tells
                    if (compress.finished() && cmpSize < originalSize) {
                        _out.writeInt(cmpSize);
                        _out.write(cmpBuf, 0, cmpSize);
                    } else {
                        _out.writeInt(d._data.length);
                        _out.write(d._data, 0, d._data.length);
                    }
                }
            } catch (java.io.IOException e) {
                throw new org.dorterix.file.FileAccessException(e);
            }
        else
            throw new org.dorterix.file.DatabaseException("closed");
    }

    /**
     * Get next changed page info, null if end is reached
     */
    public DataChange getNext() throws DatabaseFormatException, org.dorterix.file.FileAccessException {
        try {
            if (_in != null) {
                int signature = _in.readInt();
                if (signature == ADDED_PAGE) {
                    DataChange result = new DataChange();
                    result._isDeletion = false;
                    result._pageId = _in.readLong();
                    result._collectionId = _in.readShort();
                    int originalSize = _in.readInt();
                    int compSize = _in.readInt();
                    // Checked before allocating, so damaged sizes cannot make the stored bytes
                    // longer than the page they rebuild.
                    if (originalSize < 0 || compSize < 0 || compSize > originalSize)
                        throw new DatabaseFormatException("invalidBackupFile");
                    byte[] cmpBuf = new byte[compSize];
                    byte[] rawBuf = cmpBuf;
                    _in.readFully(cmpBuf);
                    // Equal sizes mean the bytes were stored raw and are used as read; otherwise
                    // they are inflated into a buffer of the original size.
                    if (compSize < originalSize) {
                        rawBuf = new byte[originalSize];
                        decompress.reset();
                        decompress.setInput(cmpBuf);
                        decompress.inflate(rawBuf);
                    }
                    result._data = rawBuf;
                    return result;
                } else if (signature == DELETED_PAGE) {
                    DataChange result = new DataChange();
                    result._isDeletion = true;
                    result._pageId = _in.readLong();
                    result._collectionId = _in.readShort();
                    result._data = null;
                    return result;
                }
            }
            // Null marks the end of the records: the writer's closing zero, any other unknown tag,
            // or a closed reader.
            return null;
        } catch (java.io.IOException e) {
            throw new org.dorterix.file.FileAccessException(e);
        } catch (java.util.zip.DataFormatException e) {
            // Corrupt deflated data is reported as a format error, as a bad header is.
            throw new DatabaseFormatException("ZipFormatException");
        }
    }

    public void close() throws org.dorterix.file.FileAccessException {
        try {
            if (_in != null) {
                _in.close();
                _in = null;
            }
            if (_out != null) {
                // an empty set has its header too, and every set an end
                if (!headerOK)
                    saveState();
                // getNext reads this zero as the end of the records.
                _out.writeInt(0);
                _out.flush();
                _out.close();
                _out = null;
            }
        } catch (java.io.IOException e) {
            throw new org.dorterix.file.FileAccessException(e);
        }
    }
}
