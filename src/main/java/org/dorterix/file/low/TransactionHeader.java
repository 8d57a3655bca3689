package org.dorterix.file.low;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.LockType;
import org.dorterix.cache.Page;
import org.dorterix.file.DatabaseException;

class TransactionHeader {

	/*
	 * a transaction header contains:
	 * 
	 * signature: the header signature transactionId: the short ID of
	 * transaction id linkCount: if not zero then this isn't the master
	 * transaction header, but wrapper for predecessor transaction headers
	 * allocationRootId: root of collection headers (actually collection table
	 * id, could be linked to other allocation pages for KeyTable) status: the
	 * trasaction's status as follows closedTransactionId: closed transaction ID
	 * nextCollectionId: the id of next created collection
	 */
	public static final byte TRANSACTION_OPEN = 1;
	public static final byte TRANSACTION_VALIDATING = 2;
	public static final byte TRANSACTION_CLOSED = 3;
	public static final byte TRANSACTION_COLLECT = 4;
	public static final byte TRANSACTION_CANCELED = 5;
	public static final byte TRANSACTION_RECYCLABLE = 6;
	public static final byte TRANSACTION_DELETED = 7;

	public int signature = SIGNATURE;
	public short transactionId;
	public byte linkCount;
	public long allocationRootId;
	public byte status = TransactionHeader.TRANSACTION_OPEN; // open
	public Page sourceBuffer;
	// the transaction a marked record belongs to
	public short closedTransactionId;
	public short nextCollectionId;
	
	public TransactionHeader() {}

	public static final int SIGNATURE = 0x44485354;
	public static final int RECYCLED_SIGNATURE = 0x44434552;

	/**
	 * Reads the fields in the order store() writes them; the skipped fields must keep their width
	 * or every later field shifts.
	 */
	public static TransactionHeader load(File f, BufferReaderWriter reader)
			throws DatabaseFormatException {
		TransactionHeader t = new TransactionHeader();
		synchronized (reader) {
			reader.setPosition(0);
			t.signature = reader.readSignature();
			// A recycled signature is accepted only in recovery mode; any other signature is
			// rejected.
			if ((t.signature != SIGNATURE)
					&& ((t.signature != RECYCLED_SIGNATURE) | !f.recoveryMode)) {
				throw (new DatabaseFormatException("loadTransaction"));
			}
			t.transactionId = reader.readInt16();
			reader.readInt16();
			reader.readInt64();
			t.linkCount = reader.readInt8();
			reader.readInt32();
			t.status = reader.readInt8();
			t.closedTransactionId = reader.readInt16();
			t.allocationRootId = reader.readInt64();
			t.nextCollectionId = reader.readInt16();
		}
		return t;
	}

	public void store(File f, BufferReaderWriter writer)
			throws CachingException {
		Debug.getInstance().println(
				"TransactionHeader.store(): id "
						+ Short.toString(this.transactionId));
		synchronized (writer) {
			writer.setPosition(0);
			// Always writes the live signature, so storing a recycled header makes it live again.
			writer.writeSignature(SIGNATURE);
			writer.writeInt16(this.transactionId);
			writer.writeInt16((short) 0);
			writer.writeInt64(0);
			writer.writeInt8(this.linkCount);
			// The slot skipped as Int32 on load holds the file version.
			writer.writeInt32(f.fileVersion);
			writer.writeInt8(this.status);
			writer.writeInt16(this.closedTransactionId);
			writer.writeInt64(this.allocationRootId);
			writer.writeInt16(this.nextCollectionId);
		}
	}

	/**
	 * locks the page for reading and returns its header
	 */
	public static TransactionHeader getForReading(File f, Page source)
			throws DatabaseException {
		// Decoded headers are cached on the page as user info, so later callers share one object,
		// and changes to it must be stored to reach the buffer.
		source.tryLock(LockType.SHARED, true);
		TransactionHeader result = null;
		if (source.userInfo() != null) {
			result = (TransactionHeader) source.userInfo();
		} else {
			result = TransactionHeader.load(f, source.getReaderWriter());
			source.setUserInfo(result);
		}
		return result;
	}

	/**
	 * locks the page for writing and returns its header
	 */
	public static TransactionHeader getForWriting(File f, Page source)
			throws DatabaseException {
		source.tryLock(LockType.EXCLUSIVE, true);
		TransactionHeader result = null;
		if (source.userInfo() != null) {
			result = (TransactionHeader) source.userInfo();
		} else {
			result = TransactionHeader.load(f, source.getReaderWriter());
			source.setUserInfo(result);
		}
		return result;
	}
}
