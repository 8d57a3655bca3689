package org.dorterix.file.low;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.file.DatabaseException;

/**
 * This class is an internal implementation class, which represents the free space bit-table for a database file.
 * Users of this API do not need to use this class.
 * This class may be reimplemented to support other file formats.
 * 
  * @see org.dorterix.file.Database
 */
class FreePageTable
{
	/** Constructor */
	public FreePageTable()
	{
		// Every page starts marked free, one bit per page and eight bits per entry, so only the
		// low byte of each short is used.
		for (int i = 0; i < COMPRESSED_TABLE_SIZE; ++i) table[i] = (short)0xFF;
		// Page 0 of the group holds this table itself, so it is never handed out.
		this.setFree((short)0, false);
	}

	public boolean isFree(short pos)
	{
		// Only pos greater than TABLE_SIZE is rejected; pos equal to TABLE_SIZE still indexes one
		// entry past the array and fails there.
		if (pos > TABLE_SIZE) throw new IndexOutOfBoundsException();
		// For example pos 10 gives bit 1 << 2 = 4 in entry 1.
		int bit = (1 << (pos % BITS_PER_ENTRY));
		int entryNum = pos / BITS_PER_ENTRY;
		if ((table[entryNum] & bit) != 0) return true;
		return false;
	}
	public boolean isFull()
	{
		// Full means no free bit remains in any entry.
		for (int i = 0; i < COMPRESSED_TABLE_SIZE; ++i)
			if (table[i] != 0) return false;
		return true;
	}
	
	public void setFree(short pos, boolean value)
	{
		if (pos > TABLE_SIZE) throw new IndexOutOfBoundsException();
		short bit = (short)(1 << (pos % BITS_PER_ENTRY));
		int entryNum = pos / BITS_PER_ENTRY;
		if (value)
			table[entryNum] = (short)(table[entryNum] | bit);
		else
			table[entryNum] = (short)(table[entryNum] & ~bit);
	}
	
	/* Searches forwards from fromPos first, then backwards;
	 * returns -1 when no free entry is found.
	 */
	public short getNextFree(short fromPos)
	{
		// fromPos itself is never returned; the scan goes upward first, then below fromPos down to
		// 0.
		short newPos = (short)(fromPos + 1);
		while (newPos < TABLE_SIZE) {
			if (isFree(newPos)) return newPos;
			newPos++;
		}
		newPos = (short)(fromPos - 1);
		while (newPos >= 0) {
			if (isFree(newPos)) return newPos;
			newPos--;
		}
		return -1;
	}
	
	public void readTable(BufferReaderWriter wr)
	{
		// Reads exactly COMPRESSED_TABLE_SIZE 16-bit entries, matching the layout written by
		// writeTable.
		for (int i = 0; i < COMPRESSED_TABLE_SIZE; ++i) table[i] = wr.readInt16();
	}
	public void writeTable(BufferReaderWriter wr) throws CachingException
	{
		// A write failure goes to the caller, so a partly written table is not taken as stored.
		for (int i = 0; i < COMPRESSED_TABLE_SIZE; ++i)
			wr.writeInt16(table[i]);
		Debug.getInstance().println("FreePageTable.writeTable(): done");
		
	}
	public static FreePageTable load(File f, BufferReaderWriter wr) throws DatabaseException
	{
		FreePageTable result = new FreePageTable();
		synchronized (wr)
		{
			// These header fields are skipped on load; store writes them as zeros, and the order
			// and widths here must stay in step with store.
			wr.setPosition(0);
			result.signature =  wr.readSignature();
			if (result.signature != SIGNATURE)
				throw new DatabaseFormatException("loadFreeTable");
			wr.readInt16();
			wr.readInt16();
			wr.readInt64();
			wr.readInt8();
			wr.readInt32(); // fileVersion
			result.readTable(wr);
		}
		return result;
	}
	public void store(File f, BufferReaderWriter wr) throws CachingException
	{
		synchronized (wr)
		{
			wr.setPosition(0);
			wr.writeSignature(SIGNATURE);
			wr.writeInt16((short)0);
			wr.writeInt16((short)0);
			wr.writeInt64(0);
			wr.writeInt8((byte)0);
			wr.writeInt32(f.fileVersion);
			this.writeTable(wr);
		}
	}
	/** The number of pages covered in the free bit page. */
	public final static short TABLE_SIZE = 2048;
	public final static short TABLE_SIZE_MASK = TABLE_SIZE - 1;
	static final short BITS_PER_ENTRY = 8;
	static final short COMPRESSED_TABLE_SIZE = TABLE_SIZE / BITS_PER_ENTRY;
	/**
	 * With 2048 pages per table, each table covers a run of 2048 pages, with the table itself at
	 * the first page of the run.
	 */
	static final int SIGNATURE = 0x47415046; // "GAPF"
	long signature;
	short table[] = new short[COMPRESSED_TABLE_SIZE];
}
