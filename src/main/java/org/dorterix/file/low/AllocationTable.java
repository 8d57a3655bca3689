/*
 * Keeps a sparse map from signed long ids to long values as a radix tree of fixed-size tables, one
 * table per cache page. Each table has 256 slots and a bitmap of which slots are unused. Level-0
 * tables hold the values and higher levels hold child page ids; getKey splits an id into one slot
 * number per level, and genKey folds such digits back into the id. Add, remove, lookup and the
 * ordered walks all start at a root page and go down one level at a time. Each page is parsed once
 * by load and the parsed table is kept in the page's userInfo, so later readers and writers share
 * that object. Writers edit it, serialize it back with store and call update with a WriteList;
 * addEntry can grow the tree upward, so callers keep the root id it returns.
 */
package org.dorterix.file.low;

import java.io.EOFException;
import java.io.IOException;

import org.dorterix.Debug;
import org.dorterix.NotImplementedException;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.LockType;
import org.dorterix.cache.Page;
import org.dorterix.cache.WriteList;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;

class AllocationTable {
	
	/**
	 * Slots per table; also the digit base for every level above 0, while level 0 uses half of it
	 * for each sign.
	 */
	public static final int ALLOCATION_TABLE_SIZE = 256;
	/**
	 * Only the low 8 bits of each isUnused short are used, so 256 slots need 256 / 8 = 32 shorts.
	 */
	private static final int BIT_PER_ENTRY = 8;
	
	/**
	 * Written first by store; load accepts six values and maps each recycled one to the same kind
	 * as its plain counterpart.
	 */
	public int signature;
	public short transactionId;
	public short collectionId;
	public long pageId;
	public byte linkCount;
	/**
	 * Filled by load from the field where store writes the file's version, not from this field.
	 */
	public int pageVersion;
	/**
	 * At level 0 a slot holds the entry's value; above it, the page id of the child table one
	 * level lower. A slot marked unused may still hold an old value, so readers test isUnused
	 * before using a slot.
	 */
	public long[] lookupTable;
	/**
	 * A set bit means the slot is unused; a fresh table has every entry at 255, so all 256 slots
	 * start unused.
	 */
	public short[] isUnused;
	public AllocationPageKind kind;
	/**
	 * 0 for tables that hold values; a child is always exactly one level below its parent, which
	 * addByLevel, getEntry and the walks check.
	 */
	public short level;
	
	/**
	 * The constructor writes only the first three; the recycled ones are only recognized by load.
	 */
	public static final int TRANSACTION_RELATED = 827343181;
	public static final int COLLECTION_RELATED = 844120397;
	public static final int PAGE_RELATED = 860897613;
	public static final int RECYCLED_TRANSACTION_RELATED = 826492242;
	public static final int RECYCLED_COLLECTION_RELATED = 843269458;
	public static final int RECYCLED_PAGE_RELATED = 860046674;
	
	/**
	 * Leaves every field at its default; load fills them in.
	 */
	AllocationTable() {
	}
	
	/**
	 * Builds an empty level-0 table with all slots unused; callers set level and links themselves
	 * before storing it.
	 */
	AllocationTable(AllocationPageKind pkind) {
		this.kind = pkind;
		this.transactionId = 0;
		this.collectionId = 0;
		this.pageId = 0;
		this.level = 0;
		
		// The case labels name AllocationPageKind constants, while the assignments below pick up
		// this class's int signatures of the same names.
		switch(this.kind) {
		
		case TRANSACTION_RELATED: {
			this.signature = TRANSACTION_RELATED;
			break;
		}
		case COLLECTION_RELATED: {
			this.signature = COLLECTION_RELATED;
			break;
		}
		case PAGE_RELATED: {
			this.signature = PAGE_RELATED;
			break;
		}
		}
		
		this.lookupTable = new long[ALLOCATION_TABLE_SIZE];
		this.isUnused = new short[ALLOCATION_TABLE_SIZE / BIT_PER_ENTRY];
		for(int i = 0; i < ALLOCATION_TABLE_SIZE; i++) {
			this.lookupTable[i] = 0;
		}
		for(int i = 0; i < ALLOCATION_TABLE_SIZE / BIT_PER_ENTRY; i++) {
			// 255 sets all 8 used bits of each entry, marking every slot unused; isEmpty compares
			// against this exact value.
			this.isUnused[i] = 255;
		}
	}
	
	/**
	 * Serializes the header, the 256 slots and the 32 bitmap shorts from position 0 of the page
	 * buffer; load reads the same fields in the same order, so both must change together. Holding
	 * wr's monitor keeps the position and writes of one call from interleaving with another store
	 * or load on the same buffer.
	 */
	void store(final File f, final BufferReaderWriter wr) throws CachingException {
		
		synchronized(wr) {
			
			wr.setPosition(0);
			wr.writeSignature(this.signature);
			wr.writeInt16(this.transactionId);
			wr.writeInt16(this.collectionId);
			wr.writeInt64(this.pageId);
			wr.writeInt8(this.linkCount);
			// The file's version goes where load reads pageVersion, so the table's own pageVersion
			// is never written back.
			wr.writeInt32(f.fileVersion);
			wr.writeInt16(this.level);
			for(int i = 0; i < ALLOCATION_TABLE_SIZE; i++) {
				wr.writeInt64(this.lookupTable[i]);
			}
			
			for(int i = 0; i < ALLOCATION_TABLE_SIZE / BIT_PER_ENTRY; i++) {
				wr.writeInt16(this.isUnused[i]);
			}
		}
	}
	
	/**
	 * Parses a table from position 0 of the buffer, throwing AllocationTableFormatException for an
	 * unknown signature before any other field is read.
	 */
	static AllocationTable load(final BufferReaderWriter wr) throws DatabaseException {

		AllocationTable t = new AllocationTable();
		synchronized(wr) {
			
			wr.setPosition(0);
			t.signature = wr.readSignature();
			if(t.signature != TRANSACTION_RELATED && t.signature != COLLECTION_RELATED && t.signature != PAGE_RELATED && t.signature != RECYCLED_TRANSACTION_RELATED && t.signature != RECYCLED_COLLECTION_RELATED && t.signature != RECYCLED_PAGE_RELATED) {
				Debug.getInstance().println("AllocationTable.load(): invalid table signature: "+Integer.toHexString(t.signature));
				throw new AllocationTableFormatException("load");
			}
			
			// Recycled signatures parse like their plain kinds; only the signature field keeps the
			// difference.
			switch(t.signature) {
			
			case RECYCLED_TRANSACTION_RELATED:
			case TRANSACTION_RELATED: {
				t.kind = AllocationPageKind.TRANSACTION_RELATED;
				break;
			}
			case RECYCLED_COLLECTION_RELATED:
			case COLLECTION_RELATED: {
				t.kind = AllocationPageKind.COLLECTION_RELATED;
				break;
			}
			case RECYCLED_PAGE_RELATED:
			case PAGE_RELATED: {
				t.kind = AllocationPageKind.PAGE_RELATED;
				break;
			}
			}
			
			t.transactionId = wr.readInt16();
			t.collectionId = wr.readInt16();
			t.pageId = wr.readInt64();
			t.linkCount = wr.readInt8();
			t.pageVersion = wr.readInt32();
			t.level = wr.readInt16();
			
			t.lookupTable = new long[ALLOCATION_TABLE_SIZE];
			t.isUnused = new short[ALLOCATION_TABLE_SIZE / BIT_PER_ENTRY];
			
			for(int i = 0; i < ALLOCATION_TABLE_SIZE; i++) {
				t.lookupTable[i] = wr.readInt64();
			}
			for(int i = 0; i < ALLOCATION_TABLE_SIZE / BIT_PER_ENTRY; i++) {
				t.isUnused[i] = wr.readInt16();
			}
		}
		
		return t;
	}
	
	/**
	 * Takes a shared lock on the page and returns with it still held, so the caller must unlock.
	 * The first call parses the buffer and caches the table in userInfo; later calls return that
	 * same object. If parsing fails, the lock is released before the exception is passed on.
	 */
	static AllocationTable getForReading(final Page source) throws DatabaseException {

		AllocationTable result = null;
		source.tryLock(LockType.SHARED, true);
		
		if(source.userInfo() != null) {
			result = (AllocationTable) source.userInfo();
		}
		else {
			try {
				result = load(source.getReaderWriter());
			} catch (DatabaseException e) {
				
				Debug.getInstance().println("AllocationTable.getForReading(): error loading allocation table at #"+Long.toHexString(source.getID()));
				source.unlock();
				throw e;
			}
			source.setUserInfo(result);
		}
		return result;
	}
	
	/**
	 * Like getForReading but with an exclusive lock, which the caller releases after storing. The
	 * returned object is the one cached in userInfo, so its edits are visible to later readers of
	 * the page even before store runs.
	 */
	static AllocationTable getForWriting(final Page source) throws DatabaseException {

		Debug.getInstance().println("AllocationTable.getForWriting() page #"+Long.toHexString(source.getID()));
		
		AllocationTable result = null;
		source.tryLock(LockType.EXCLUSIVE, true);

		if(source.userInfo() != null) {
			result = (AllocationTable) source.userInfo();
			Debug.getInstance().println("AllocationTable.getForWriting(): got cached page from userInfo");
		}
		else {
			result = load(source.getReaderWriter());
			Debug.getInstance().println("AllocationTable.getForWriting(): loaded page from cache buffer");
			source.setUserInfo(result);
		}
		return result;
	}
	
	/**
	 * The slot's bit lives in entry pos / 8 at bit pos % 8. Example: pos 21 gives entry 2 and bit
	 * 0x20.
	 */
	boolean isUnused(int pos) {
		
		if(pos > ALLOCATION_TABLE_SIZE) {
			throw new IndexOutOfBoundsException();
		}
		
		int bit = 1 << (pos % BIT_PER_ENTRY);
		int entryNum = pos / BIT_PER_ENTRY;
		
		if((this.isUnused[entryNum] & bit) != 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Sets the slot's bit, marking it unused; the value in lookupTable is left in place.
	 */
	void setUnused(int pos) {
		

		Debug.getInstance().println("AllocationTable", "setUnused", "pos ="+Integer.toString(pos));

		if(pos > ALLOCATION_TABLE_SIZE) {
			throw new IndexOutOfBoundsException();
		}
		
		short bit = (short)(1 << (pos % BIT_PER_ENTRY));
		int entryNum = pos / BIT_PER_ENTRY;

		Debug.getInstance().println("AllocationTable", "setUnused", "bit ="+Integer.toHexString(bit));
		Debug.getInstance().println("AllocationTable", "setUnused", "entryNum ="+Integer.toString(entryNum));
		Debug.getInstance().println("AllocationTable", "setUnused", "unused before ="+Integer.toHexString(this.isUnused[entryNum]));

		this.isUnused[entryNum] |= bit;
		
		Debug.getInstance().println("AllocationTable", "setUnused", "unused after ="+Integer.toHexString(this.isUnused[entryNum]));
		
	}
	
	/**
	 * Clears the slot's bit. ~bit widens to an int with all high bits set, so every other bit of
	 * the entry is kept.
	 */
	void setUsed(int pos) {
		
		if(pos > ALLOCATION_TABLE_SIZE) {
			throw new IndexOutOfBoundsException();
		}
		
		short bit = (short)(1 << (pos % BIT_PER_ENTRY));
		int entryNum = pos / BIT_PER_ENTRY;
		this.isUnused[entryNum] &= ~bit;
	}
	
	/**
	 * True only when every bitmap entry is exactly 255, so no slot is used.
	 */
	boolean isEmpty() {
		
		boolean result = true;
		int i;
		for(i = 0 ; i < ALLOCATION_TABLE_SIZE / BIT_PER_ENTRY; i++) {

			if(this.isUnused[i] != 255) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Scans entries from the highest down and, within each, bits 7 to 0, returning the largest
	 * used slot or -1 when all are unused. Example: if entry 31 is 0x7F, bit 7 is clear and the
	 * result is 31 * 8 + 7 = 255.
	 */
	int lastUsed() {
		
		boolean found = false;
		int result = -1;
		short bit;
		int i;
		short j;
		
		for(i = (ALLOCATION_TABLE_SIZE / BIT_PER_ENTRY) - 1; !found && (i >= 0) ; i--) {

			if(this.isUnused[i] != 255) {

				j = BIT_PER_ENTRY - 1;
				bit = (short)(1 << j);
				// bit starts at 0x80 and becomes 0 after bit 0 is tested, which ends the inner
				// loop.
				while(!found && (bit > 0)) {

					if((this.isUnused[i] & bit) == 0) {
						found = true;
						result = (i * BIT_PER_ENTRY) + j;
					}
					bit >>= 1;
					j--;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same scan as lastUsed but ascending, giving the lowest used slot or -1. Example: entry 0
	 * equal to 0xFE has bit 0 clear, so the result is slot 0.
	 */
	int firstUsed() {
		
		boolean found = false;
		int result = -1;
		short bit;
		int i;
		short j;
		
		for(i = 0 ; !found && (i < (ALLOCATION_TABLE_SIZE / BIT_PER_ENTRY)) ; i++) {

			if(this.isUnused[i] != 255) {

				bit = 1;
				for(j = 0; !found && (j < BIT_PER_ENTRY); j++) {

					if((this.isUnused[i] & bit) == 0) {
						found = true;
						result = (i * BIT_PER_ENTRY) + j;
						Debug.getInstance().println("AllocationTable", "firstUsed()", "find used item. bit = "+Integer.toString(i)+"; offset ="+Short.toString(j));
					}
					else {
						Debug.getInstance().println("AllocationTable", "firstUsed()", "find unused item. bit = "+Integer.toString(i)+"; offset ="+Short.toString(j));
					}
					bit <<= 1;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the lowest slot whose bit is set, or -1; entries equal to 0 have all 8 slots used
	 * and are skipped whole.
	 */
	int firstUnused() {
		
		boolean found = false;
		int result = -1;
		short bit;
		int i;
		short j;
		
		for(i = 0 ; !found && (i < (ALLOCATION_TABLE_SIZE / BIT_PER_ENTRY)) ; i++) {

			if(this.isUnused[i] != 0) {

				bit = 1;
				for(j = 0; !found && (j < BIT_PER_ENTRY); j++) {

					if((this.isUnused[i] & bit) != 0) {
						found = true;
						result = (i * BIT_PER_ENTRY) + j;
					}
					bit <<= 1;
				}
			}
		}
		return result;
	}
	
	// splits an entry id into one table position per level, lowest level first
	static int[] getKey(long entryId) {
		
		long max = ALLOCATION_TABLE_SIZE;
		int count = 1;

		// The level count comes first: level 0 covers 128 values of one sign and each level above
		// multiplies the range by 256. Example: 300 is at least 128, so max becomes 32768 and
		// count 2.
		if(entryId >= 0) {
			
			max = ALLOCATION_TABLE_SIZE / 2;
			while(max <= entryId) {

				max = max * ALLOCATION_TABLE_SIZE;
				count++;
			}
		} else {

			max = - (ALLOCATION_TABLE_SIZE / 2);
			while(max >= entryId) {

				max = max * ALLOCATION_TABLE_SIZE;
				count++;
			}
		}

		int[] result = new int[count];

		count = 0;
		// Level 0 takes a base-128 digit and every higher level a base-256 digit. Example: 300
		// gives 300 % 128 = 44 and leaves 2, then 2 % 256 = 2, so the key is [44, 2].
		while(count < result.length) {
			if(count == 0) {
				if(entryId >= 0) {
					result[count] = (int)(entryId % (ALLOCATION_TABLE_SIZE / 2));
					entryId /= (ALLOCATION_TABLE_SIZE / 2);
					count++;
				} else {
					// Java's remainder keeps the sign of the dividend, so it is negated to 0..127, and
					// adding 128 moves it to 128..255. Example: -5 gives 5, and then 133.
					result[count] = (int)-(entryId % (ALLOCATION_TABLE_SIZE / 2));
					result[count] += (ALLOCATION_TABLE_SIZE / 2);
					// Dividing by -128 leaves a quotient of 0 or more for the higher digits; for
					// -5 it is 0.
					entryId /= -(ALLOCATION_TABLE_SIZE / 2);
					count++;
				}
			} else {
				result[count] = (int)(entryId % ALLOCATION_TABLE_SIZE);
				entryId /= ALLOCATION_TABLE_SIZE;
				count++;
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds an id from its digits, top level first: base 256 above level 0 and base 128 at
	 * level 0. Example: [44, 2] gives 2, then 2 * 128 + 44 = 300; [133] gives -(133 - 128) = -5.
	 */
	static long genKey(int[] source ) {
		
		long result = 0;

		Debug.getInstance().println("AllocationTable", "genKey()", "key lengh ="+Long.toString(source.length));
		
		for(int i = source.length - 1; i >= 0; i--) {

			Debug.getInstance().println("AllocationTable", "genKey()", "source["+Long.toString(i)+ "] = "+Long.toString(source[i]));

			if(i == 0) {
				// A level-0 digit of 128 or more marks a negative id: the digit less 128 is folded
				// in, and the value negated here.
				if(source[i] >= ALLOCATION_TABLE_SIZE / 2) {

					result = -(result * (ALLOCATION_TABLE_SIZE / 2) + source[i] - (ALLOCATION_TABLE_SIZE / 2));
				} else {
					result = result * (ALLOCATION_TABLE_SIZE / 2) + source[i];
				}
			} else {
				result = result * ALLOCATION_TABLE_SIZE + source[i];
			}
		}
		
		Debug.getInstance().println("AllocationTable", "genKey()", "result = "+Long.toString(result));

		return result;
	}

	/**
	 * Inserts the value for entryKey, replacing any value already there, and returns the root id
	 * to use from now on. While the root's level is too low for the key, a new table is placed
	 * above it. Example: a level-0 root and key 300, i.e. [44, 2], gain one level-1 root;
	 * addByLevel then links a new level-0 child at slot 2 and writes the value into its slot 44.
	 */
	static long addEntry(final File f, final WriteList wr, final PageProvider provider, long rootEntryId, long entryKey, long entryValue, final AllocationPageKind kind) throws FileAccessException, DatabaseException, DatabaseVersionException {
		
		int[] key = AllocationTable.getKey(entryKey);
		long result = rootEntryId;
			
		try {
			
			Page currentRoot = f.cache.getPages().get(rootEntryId, false);
			AllocationTable root = AllocationTable.getForReading(currentRoot);
			// Only the root's level is needed here, so its shared lock is dropped at once.
			currentRoot.unlock();
			
			short maxLevel = root.level;
			while(maxLevel < (key.length - 1)) {
				
				maxLevel++;
				Debug.getInstance().println("AllocationTable.addEntry(): added level "+Integer.toString(maxLevel));
				
				Page p2 = provider.newPage();
				p2.tryLock(LockType.EXCLUSIVE, true);
				AllocationTable t2 = new AllocationTable(kind);
				t2.level = maxLevel;
				// Every id the old root can hold has 0 for all digits above its level, so linking
				// it at slot 0 keeps those ids reachable.
				t2.lookupTable[0] = result;
				t2.setUsed(0);
				
				t2.store(f, p2.getReaderWriter());
				p2.update(wr);
				p2.unlock();

				Debug.getInstance().println("AllocationTable", "addEntry", "set key "+Integer.toString(0)+" to #"+Long.toHexString(result));
				// The new table becomes the root for the next pass, so each added level wraps the
				// one added before it.
				result = p2.getID();
			}
			
			AllocationTable.addByLevel(f, wr, provider, result, entryValue, key, -1);
		}
		catch(IOException ex) {
			throw new FileAccessException(ex);
		}
		catch(CachingException ex) {
			throw new FileAccessException(ex);
		}
		
		return result;
	}
	
	/**
	 * Writes the value at the key's slot in table entryId and below it. A level of -1 accepts
	 * whatever level the table has; otherwise the table must be at exactly that level. Inner
	 * tables create a missing child on the way down. Each table is stored and unlocked before the
	 * walk moves to its child, so only one page lock is held at a time. Returns this table's
	 * level.
	 */
	static short addByLevel(final File f, final WriteList wr, final PageProvider provider, long entryId, long entryValue, int[] key, int level) throws FileAccessException, DatabaseException, DatabaseVersionException {
		
		AllocationTable table = null;
		
		try {
			
			Debug.getInstance().println("AllocationTable.addByLevel(current ="+Long.toHexString(entryId)+ "; next = "+Long.toHexString(entryValue)+"; level = "+Integer.toString(level)+")");
			
			Page buffer = null;
			try {

				// An EOFException while fetching the page is reported as a malformed table rather
				// than as an I/O failure.
				buffer = f.cache.getPages().get(f.validatedRef(entryId), false);
			}
			catch(EOFException e) {

				throw new AllocationTableFormatException("addEntry");
			}
			
			Debug.getInstance().println("AllocationTable.addByLevel(): got buffer");
			table = AllocationTable.getForWriting(buffer);
			Debug.getInstance().println("AllocationTable.addByLevel(): got allocation table");
			
			int pos = 0;
			if(level >= 0) {
				
				if(level != table.level) {

					buffer.unlock();
					throw new AllocationTableFormatException("addEntry");
				}
			}
			else {
				level = table.level;
			}
			// Digits above the key's length count as 0, which is why pos stays 0 when the table
			// sits above the key's top level.
			if(table.level < key.length) {
				pos = key[table.level];
			}

			if(table.isUnused(pos)) {
				
				// An unused slot in an inner table has no child page: none was made yet, or the
				// child was freed when it emptied. An empty child one level lower is created and
				// linked.
				if(table.level > 0) {
					
					Page p2 = provider.newPage();
					Debug.getInstance().println("AllocationTable.addByLevel(): tryLock()");
					p2.tryLock(LockType.EXCLUSIVE, true);
					Debug.getInstance().println("AllocationTable.addByLevel(): locked");
					
					AllocationTable t2 = new AllocationTable(table.kind);
					t2.level = (short)(table.level - 1);
					table.lookupTable[pos] = p2.getID();

					t2.store(f, p2.getReaderWriter());
					p2.update(wr);
					p2.unlock();
				}
				
				if(table.level > 0) {
					table.setUsed(pos);
					Debug.getInstance().println("AllocationTable.addByLevel(): table entry "+Integer.toString(pos)+" set to "+Long.toHexString(table.lookupTable[pos]));
				}
			}

			// At level 0 the slot is written whether or not it was used, so adding an existing key
			// replaces its value.
			if(table.level == 0) {
				table.lookupTable[pos] = entryValue;
				table.setUsed(pos);
				Debug.getInstance().println("AllocationTable.addByLevel(): table entry "+Integer.toString(pos)+" set to "+Long.toHexString(table.lookupTable[pos]));
			}			
			
			Debug.getInstance().println("AllocationTable.addByLevel(): allocation table ready to store");
			table.store(f, buffer.getReaderWriter());
			buffer.update(wr);
			
			buffer.unlock();
			Debug.getInstance().println("AllocationTable.addByLevel(): allocation table stored");
			
			if(table.level > 0) {
				// The child id is either the page linked just above or the link that was already
				// in use.
				AllocationTable.addByLevel(f, wr, provider, table.lookupTable[pos], entryValue, key, table.level - 1);
			}
		}
		catch(IOException ex) {
			
			throw new FileAccessException(ex);
		}
		catch(CachingException ex) {
			
			throw new FileAccessException(ex);
		}
		return table.level;
	}
	
	/**
	 * Removes the id from the tree rooted at rootEntryId; tables that become empty below the root
	 * are deleted, but the root stays even when empty and its level is never lowered.
	 */
	static void removeEntry(final File f, final WriteList wr, final PageProvider provider, long rootEntryId, long entryToRemove) throws FileAccessException, DatabaseException {

		Debug.getInstance().println("AllocationTable", "removeEntry()", "remove entry "+Long.toString(entryToRemove));
		int[] key = AllocationTable.getKey(entryToRemove);

		try {
			
			AllocationTable.removeByLevel(f, wr, provider, rootEntryId, key, true);
		} 
		catch (IOException ex) {
			
			throw new FileAccessException(ex);
		} 
		catch (CachingException ex) {
			
			throw new FileAccessException(ex);
		}
	}

	/**
	 * Clears the key's slot in this table and, for an inner table, first in its child; rooted is
	 * true only for the call on the root. Returns whether this table is empty afterwards, which
	 * tells the parent to mark its link unused. An id that is not present changes nothing below,
	 * but this table's slot is still marked unused and the table is stored again.
	 */
	static boolean removeByLevel(final File f, final WriteList wr, final PageProvider provider, long entryId, int[] key, boolean rooted) throws IOException, CachingException, DatabaseException {
		
		Page buffer = null;
		Debug.getInstance().println("AllocationTable", "removeByLevel", "entry id #"+Long.toHexString(entryId));
		
		try {
			buffer = f.cache.getPages().get(f.validatedRef(entryId), false);
		}
		catch(EOFException e) {

			throw new AllocationTableFormatException("removeEntry");
		}
		
		AllocationTable table = AllocationTable.getForWriting(buffer);
		Debug.getInstance().println("AllocationTable", "removeByLevel", "level ="+Short.toString(table.level));

		int pos = 0;
		
		if(table.level < key.length) {
			pos = key[table.level];
		}
		// An id with a non-zero digit above the root's level is not in the tree.
		for(int i = table.level + 1; rooted && (i < key.length); i++) {
			if(key[i] != 0) {
				buffer.unlock();
				return false;
			}
		}
		
		// At level 0 the slot is always cleared; above it, the link is cleared only when the child
		// reports that it is now empty, or when the link was unused already.
		boolean toRemove = true;
		if(table.level > 0) {

			if(!table.isUnused(pos)) {
				toRemove = AllocationTable.removeByLevel(f, wr, provider, table.lookupTable[pos], key, false);
			}
		}
		Debug.getInstance().println("AllocationTable", "removeByLevel", "set unused at "+Integer.toString(pos));
		if(toRemove) {
			table.setUnused(pos);
			
		}
		
		table.store(f, buffer.getReaderWriter());
		buffer.unlock();
		
		// An empty table below the root is released; its parent clears the link when this call
		// returns true.
		if(table.isEmpty() && !rooted) {
			
			provider.deletePage(buffer);
		}
		
		buffer.update(wr); 
		return table.isEmpty();
	}
	
	/**
	 * Looks up the value stored for entryId, going down from the root one level per pass. Returns
	 * 0 when the id is absent, so a stored value of 0 reads the same as no entry.
	 */
	public static long getEntry(final File f, long rootEntryId, long entryId) throws FileAccessException, DatabaseException {
		
		Debug.getInstance().println("AllocationTable", "getEntry", "getting page "+Long.toString(entryId));

		int[] key = AllocationTable.getKey(entryId);
		long result = 0;
		
		long currentEntryId = rootEntryId;
		short currentLevel = -1;
		
		boolean found = false;
		do {
			try {
				
				Debug.getInstance().println("AllocationTable", "getEntry", "level = "+Integer.toString(currentLevel)+"; loading page #"+Long.toHexString(currentEntryId));
				Page buffer = f.cache.getPages().get(f.validatedRef(currentEntryId), false);
				AllocationTable table = AllocationTable.getForReading(buffer);
	
				int i;
				
				// Only on the root: every digit above its level must be 0, or the id lies beyond
				// the tree's reach.
				if(currentLevel < 0) {
					i = table.level + 1;
					Debug.getInstance().println("AllocationTable", "getEntry", "table level ="+Integer.toString(i));
					while(i < key.length) {
	
						if(key[i] != 0) {
	
							Debug.getInstance().println("AllocationTable", "getEntry", "key["+Integer.toString(i)+"] not 0");
							buffer.unlock();
							return 0;
						}
						i++;
					}
				}
				else {
	
					// Each child must be exactly one level below its parent; any other level means
					// the links do not form a valid tree.
					if(currentLevel != table.level + 1) {
	
						buffer.unlock();
						throw new AllocationTableFormatException("getEntry");
					}
				}

				currentLevel = (table.level);
				Debug.getInstance().println("AllocationTable", "getEntry", "level is now "+Integer.toString(currentLevel));
				int pos = 0;
				if(table.level < key.length) {
					pos = key[table.level];
				}
				Debug.getInstance().println("AllocationTable", "getEntry", "position ="+Integer.toString(pos));
				if(table.level == 0) {
					
					if(!table.isUnused(pos)) {
	
						result = table.lookupTable[pos];
					}
					else {
	
						result = 0;
					}
					found = true;
				}
				else {
					
					if(table.isUnused(pos)) {
	
						buffer.unlock();
						return 0;
					}
					currentEntryId = table.lookupTable[pos];
				}
				buffer.unlock();
			}
			catch(EOFException e) {
	
				throw new AllocationTableFormatException("getEntry");
			}
			catch(IOException e) {
	
				throw new FileAccessException(e);
			}
		} while(!found);
		return result;
	}

	/**
	 * Finds the next id after fromEntryId whose slot is used or, with fromUnusedEntry, the next
	 * free id, and returns -1 when there is none. The walk records one slot number per level in
	 * calculator.stack, and the id is rebuilt from that with genKey; the walk's own return value
	 * is only checked for its sign.
	 */
	static long getIdAfter(final File f, long rootEntryId, long fromEntryId, boolean fromUnusedEntry) throws DatabaseException {

		Debug.getInstance().println("GetIdAfter(root = "+Long.toHexString(rootEntryId)+", current = #"+Long.toHexString(fromEntryId)+", free="+Boolean.toString(fromUnusedEntry)+")");
		int[] key = getKey(fromEntryId);
		GetAfterResult calculator = new GetAfterResult();
		calculator.stack = new int[key.length];
		
		Debug.getInstance().println("AllocationTable", "getIdAfter()", "key length = "+Long.toString(key.length));
		for(int z = 0; z < key.length; z++) {

			Debug.getInstance().println("AllocationTable", "getIdAfter()", "key["+Long.toString(z)+"] = "+Long.toString(key[z]));
		}
		long result = calculator.getAfterByLevel(f, rootEntryId, -1, key, false, fromUnusedEntry);
		if(result < 0) {
			return -1;
		}
		// An unused position is folded like a used one; below an unused slot of an inner table
		// every id is free.
		result = genKey(calculator.stack);
		return result;
	}
	
	/**
	 * This finds the highest used id below fromEntryId, among the ids from 0 up; it returns -1 when
	 * none comes before. Unused entries are not searched.
	 */
	static long getIdBefore(final File f, long rootEntryId, long fromEntryId, boolean fromUnusedEntry) throws DatabaseException {
		
		if(fromUnusedEntry) {
			throw new NotImplementedException();
		}
		int[] key = getKey(fromEntryId);
		GetAfterResult calculator = new GetAfterResult();
		calculator.stack = new int[key.length];
		// As in getIdAfter, the id is rebuilt from the slots the walk recorded, not from the value
		// it returns.
		if(calculator.getBeforeByLevel(f, rootEntryId, -1, key, false) < 0) {
			return -1;
		}
		return genKey(calculator.stack);
	}
	
	/**
	 * This follows the highest used slot at every level, and returns 0 for an empty tree.
	 */
	static long getLastEntry(File f, long rootEntryId) throws FileAccessException, DatabaseException {
		
		long result = 0;
		
		long currentEntryId = rootEntryId;
		
		boolean found = false;

		short currentLevel = -1;
		do {
			try {

				Page buffer = f.cache.getPages().get(f.validatedRef(currentEntryId), false);
				AllocationTable table = AllocationTable.getForReading(buffer);
				
				if(currentLevel < 0) {
					currentLevel = table.level;
				}
				else {	
					// Each table on the path must be exactly one level below the previous one.
					if(table.level == currentLevel - 1) {

						currentLevel = table.level;
					} else {

						throw new AllocationTableFormatException("getLastEntry");
					}
				}
				
				if(table.isEmpty()) {

					buffer.unlock();
					return 0;
				}
				// The value at the end of the path is returned, not its id. lastUsed scans all 256
				// slots, so at level 0 the slots from 128 up, which hold negative ids, count as
				// later than the others.
				int pos = table.lastUsed();
				if(table.level == 0) {
					result = table.lookupTable[pos];
					found = true;
				} else {				
					currentEntryId = table.lookupTable[pos];
				}
				buffer.unlock();
			} catch (IOException e) {

				throw new FileAccessException(e);
			}
		} while(!found);
		
		return result;
	}
	
	/**
	 * Follows the lowest used slot at every level and returns the value it reaches, not its id, or
	 * 0 as soon as a table on the path is empty. At level 0, slots 0 to 127, holding the ids from
	 * 0 up, are scanned before the negative ones.
	 */
	public static long getFirstEntry(File f, long rootEntryId) throws FileAccessException, DatabaseException {
		
		long result = 0;
		
		long currentEntryId = rootEntryId;
		
		boolean found = false;

		short currentLevel = -1;
		do {
			try {

				Debug.getInstance().println("AllocationTable.getFirstEntry(): loading table at #"+Long.toHexString(currentEntryId));
				Page buffer = f.cache.getPages().get(f.validatedRef(currentEntryId), false);
				AllocationTable table = AllocationTable.getForReading(buffer);
				Debug.getInstance().println("AllocationTable.getFirstEntry(): table level "+Integer.toString(table.level));
				
				if(currentLevel < 0) {
					currentLevel = table.level;
				}
				else {	
					if(table.level == currentLevel - 1) {

						currentLevel = table.level;
					} else {
						buffer.unlock();
						throw new AllocationTableFormatException("getFirstEntry");
					}
				}
				
				if(table.isEmpty()) {

					buffer.unlock();
					return 0;
				}
				int pos = table.firstUsed();
				
				if(table.level == 0) {
					result = table.lookupTable[pos];
					found = true;
				} else {
					currentEntryId = table.lookupTable[pos];
				}
				buffer.unlock();
			} catch (IOException e) {

				throw new FileAccessException(e);
			}
		} while(!found);
		
		return result;
	}

	/**
	 * Holds the walk state for getIdAfter and getIdBefore: stack receives one slot number per
	 * level as the walk goes down, and genKey turns it back into an id.
	 */
	static class GetAfterResult {
		
		public GetAfterResult() {
		}

		/**
		 * When last is true, this descends to the highest used slot. Otherwise it follows key
		 * down, and if nothing before the key exists below, it moves to the used slots before it
		 * at this level. It returns -1 when this table has nothing before the key. Level 0 slots
		 * from 128 up hold negative ids, which are left out.
		 */
		public long getBeforeByLevel(File f, long entryId, int level, int[] key, boolean last) throws DatabaseException {
			
			Page buffer = null;
			try {
				buffer = f.cache.getPages().get(f.validatedRef(entryId), false);
			} catch (IOException e) {
				throw new AllocationTableFormatException("getIdAfter");
			}
			AllocationTable table = AllocationTable.getForReading(buffer);
			buffer.unlock();
			
			if(level < 0) {
				level = (int)table.level;
				// a key beyond the reach of the tree comes after all of its entries
				for(int i = level + 1; i < key.length; i++) {
					if(key[i] != 0) {
						last = true;
					}
				}
			} else if(level != (int)table.level) {
				throw new AllocationTableFormatException("getIdAfter");
			}
			// A root above the key's top level needs more stack entries than the key has digits,
			// so the stack is copied into a longer array.
			if(level >= this.stack.length) {
				int[] newStack = new int[level + 1];
				System.arraycopy(this.stack, 0, newStack, 0, this.stack.length);
				this.stack = newStack;
			}
			
			long result = -1;
			int pos = (level == 0) ? (ALLOCATION_TABLE_SIZE / 2) - 1 : ALLOCATION_TABLE_SIZE - 1;
			if(!last) {
				pos = (level < key.length) ? key[level] : 0;
				if(level > 0 && !table.isUnused(pos)) {
					this.stack[level] = pos;
					result = this.getBeforeByLevel(f, table.lookupTable[pos], level - 1, key, false);
				}
				// Slots below the key's digit are tried next. Example: at level 0 with key digit
				// 44, slot 44 is the id itself and is never returned, so the scan starts at 43.
				pos--;
			}
			for(; (result < 0) && (pos >= 0); pos--) {
				if(!table.isUnused(pos)) {
					this.stack[level] = pos;
					if(level > 0) {
						result = this.getBeforeByLevel(f, table.lookupTable[pos], level - 1, key, true);
					}
					else {
						result = table.lookupTable[pos];
					}
				}
			}
			return result;
		}

		public long value;
		public boolean exactMatch;
		/**
		 * stack[level] is the slot chosen at that level; the array may be replaced by a longer
		 * copy when the tree is taller than the key.
		 */
		public int[] stack;
		
		/**
		 * With first false, follows the key down and, if nothing after it exists below, moves to
		 * the next slot here whose unused state equals fromUnused. With first true, takes the
		 * lowest used slot, or the lowest unused one for a free search. Returns -1 when nothing
		 * follows in this table. Example: a level-0 root with used slots 44 and 50 and key [44]
		 * skips 44 itself, stops at 50, and genKey gives 50.
		 */
		public long getAfterByLevel(File f, long entryId, int level, int[] key, boolean first, boolean fromUnused) throws AllocationTableFormatException, DatabaseException {
			
			Debug.getInstance().println("AllocationTable.GetAfterResult.getAfterByLevel(level ="+Integer.toString(level)+ ", entryId ="+Long.toHexString(entryId)+")");
					
			Page buffer = null;

			try {
				buffer = f.cache.getPages().get(f.validatedRef(entryId), false);
			} catch (IOException e) {

				throw new AllocationTableFormatException("getIdAfter");
			}
			
			AllocationTable table = AllocationTable.getForReading(buffer);
			buffer.unlock();
			
			if(level < 0) {
				level = (int)table.level;
			} else if(level != (int)table.level) {

				throw new AllocationTableFormatException("getIdAfter");
			}
			
			Debug.getInstance().println("AllocationTable.GetAfterResult.getAfterByLevel(): level = "+Integer.toString(level));
			
			long result = -1;
			
			if(first) {
				
				int pos = 0;
				if(fromUnused) {
					
					pos = table.firstUnused();
				}
				else {
					
					pos = table.firstUsed();
				}
				
				if(pos >= 0) {
						
					for(int i = level; i < this.stack.length; i++) {
						stack[level] = 0;
					}
					this.stack[level] = pos;
					Debug.getInstance().println("AllocationTable.GetAfterResult.getAfterByLevel(): level = "+Integer.toString(level)+"; first item found at pos "+Integer.toString(pos));
					
					if(!fromUnused) {
						if(level > 0) {
							result = this.getAfterByLevel(f, table.lookupTable[pos], level - 1, key, true, fromUnused);
						}
						else {
							result = table.lookupTable[pos];
						}
					}
				}
			}
			else {				
				
				int pos = 0;
				
				// A key with fewer digits than the tree has levels counts as 0 at the upper
				// levels.
				if(level < key.length) {
					pos = key[level];
				}
				
				if(!table.isUnused(pos)) {

					// The stack grows when the tree has more levels than the key has digits.
					if(level >= this.stack.length) {

						Debug.getInstance().println("AllocationTable", "getAfterByLevel()", "current stack size:"+Integer.toString(this.stack.length)+"; level ="+Integer.toString(level));
						
						int[] newStack = new int[level + 1];
						for(int i = 0; i < stack.length; i++) {
							newStack[i] = stack[i];
						}
						stack = newStack;
					}

					this.stack[level] = pos;
					
					if(level > 0) {

						result = this.getAfterByLevel(f, table.lookupTable[pos], level - 1, key, false, fromUnused);
					}
					else {

						Debug.getInstance().println("AllocationTable.getAfterByLevel() level = "+Integer.toString(level)+"; found target id #"+Long.toHexString(table.lookupTable[pos])+" at "+Integer.toString(pos));
					}
				}
				if(result < 0) {

					// This skips forward to the next slot whose used state matches the search, and
					// gives up at slot 256 so that the parent can try its own next slot. A free id
					// is searched among the ids from 0 up, whose level-0 slots end at 128.
					do {
						pos++;
						if(pos >= ((fromUnused && (level == 0)) ? ALLOCATION_TABLE_SIZE / 2 : table.lookupTable.length)) {
							
							return -1;
						}
					} while(table.isUnused(pos) != fromUnused);

					Debug.getInstance().println("AllocationTable.getAfterByLevel(): level = "+Integer.toString(level)+"; now searching next id from #"+Integer.toString(pos));
					for(int i = level; i < this.stack.length; i++) {
						stack[level] = 0;
					}

					if(level >= this.stack.length) {

						Debug.getInstance().println("AllocationTable", "getAfterByLevel()", "current stack size:"+Integer.toString(this.stack.length)+"; level ="+Integer.toString(level));
						
						int[] newStack = new int[level + 1];
						for(int i = 0; i < stack.length; i++) {
							newStack[i] = stack[i];
						}
						stack = newStack;
					}

					this.stack[level] = pos;
					// Only a used inner slot is descended into; a free one, or any slot at level
					// 0, ends the walk here and returns the value stored in that slot.
					if(level > 0 && !table.isUnused(pos)) {
						result = this.getAfterByLevel(f, table.lookupTable[pos], level - 1, key, true, fromUnused);
					}
					else {
						result = table.lookupTable[pos];
					}
					Debug.getInstance().println("AllocationTable.getAfterByLevel(): level = "+Integer.toString(level)+"; found #"+Long.toHexString(table.lookupTable[pos])+" at "+Integer.toString(pos));
				}
			}
			
			
			return result;
		}
	}
}
