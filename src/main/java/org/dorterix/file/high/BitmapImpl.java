package org.dorterix.file.high;

import java.io.IOException;

import org.dorterix.cache.CachingException;
import org.dorterix.file.BitFound;
import org.dorterix.file.Bitmap;
import org.dorterix.file.Bookmark;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.LOB;
import org.dorterix.file.high.gist.DuplicateHandling;
import org.dorterix.file.high.gist.Pointer;
import org.dorterix.file.high.gist.ResultFound;
import org.dorterix.file.high.gist.SearchContext;
import org.dorterix.file.low.TransactedOp;

/**
 * A bitmap index stores keys in a B+Tree index; the bits attached 
 * to each key are stored in a LOB pointed to by the index entry.
 */
class BitmapImpl implements Bitmap {
	/**
	 * Reference to the underlying collection header record.
	 */
	short collectionId;
	/**
	 * True if refers to a temporary collection.
	 */
	boolean temporary;
	/**
	 * Transaction in which this object is involved.
	 */
	TransactedOp currentTransaction;
	/**
	 * Factory to create new B-Tree nodes and access them.
	 */
	BTreeNodeFactory factory = null;
	/**
	 * Underlying index engine for the bitmap.
	 */
	BTree tree = null;
	
	/**
	 * Blocks regular constructor.
	 */
	private BitmapImpl() {}
	
	/**
	 * Retrieve bitmap from underlying storage.
	 */
	public static BitmapImpl getBitmap(short collectionId, boolean temporary,
			TransactedOp currentTransaction) throws FileAccessException, DatabaseException, FileOperationException {
		BitmapImpl result = new BitmapImpl();
		// The factory and the bitmap share the same collection, space and transaction.
		result.factory = new BTreeNodeFactory(collectionId, temporary, currentTransaction);
		result.tree = BTree.getBTree(result.factory);
		result.collectionId = collectionId;
		result.temporary = temporary;
		result.currentTransaction = currentTransaction;
		// A null tree means no index could be read for this collection, and then there is no
		// bitmap.
		if(result.tree == null)return null;
		if(!result.tree.isBitmap())throw new IndexFormatException("wrong_type");
		return result;
	}

	/**
	 * Returns collection id this bitmap is referenced in.
	 */
	public int getCollectionId() { return collectionId; }
	
	/**
	 * Sets the value of a bit in a LOB.
	 * TODO: optimize by caching the chunk ranges instead of using the bookmarks, some bmp could be big...
	 * @param bitmapStore LOB holding the bits
	 * @param bitNumber index of the bit
	 * @param doSet true if we must set the bit, false if we reset it.
	 */
	void setBitValue(final LOB bitmapStore, final long bitNumber, final boolean doSet) throws
		FileAccessException, InvalidBookmarkException, DatabaseException, FileOperationException {
		// For example, bit 19 is in byte 2, at bit 3 (mask 0x08).
		int bitPosition = (int)bitNumber / 8;
		int bitOffset = (int) (bitNumber % 8L);
		int currentPos = 0;
		LOB lobToWorkOn = bitmapStore;
		// Chunks are read in order while currentPos tracks the byte offset of each chunk's start.
		while(!lobToWorkOn.isEOF()) {
			Bookmark chunkStart = lobToWorkOn.getPosition();
			byte[] chunk = lobToWorkOn.readChunk();
			if(currentPos <= bitPosition && currentPos + chunk.length > bitPosition)
			{
				// We're in it !
				short bit = (short) (1 << bitOffset);
				if(doSet)chunk[bitPosition - currentPos] = (byte)(chunk[bitPosition - currentPos] | bit);
				else chunk[bitPosition - currentPos] = (byte)(chunk[bitPosition - currentPos] & ~bit);
				// The position goes back to the chunk start so the changed chunk overwrites
				// itself.
				lobToWorkOn = lobToWorkOn.setPosition(chunkStart);
				lobToWorkOn.writeBytes(chunk);
			}
			currentPos += chunk.length;
		}
		// If the bit lies beyond the stored bytes, we must append bytes to the storage
		// TODO : add the bookmark caching optim
		if(currentPos <= bitPosition) {
			// Missing bytes are appended as zero chunks of at most 1024 bytes; for example, with
			// 10 bytes stored and byte 2000 needed, chunks of 1024 and 967 bytes are written.
			while(currentPos <= bitPosition) {
				byte[] chunk;
				if(bitPosition - currentPos >= 1024)chunk = new byte[1024];
					else chunk = new byte[(int)(bitPosition - currentPos + 1)];
				for(int i = 0; i < chunk.length; i++)chunk[i] = (byte)0;
				if(currentPos <= bitPosition && currentPos + chunk.length > bitPosition)
				{
					// We're in it !
					short bit = (short) (1 << bitOffset);
					if(doSet)chunk[bitPosition - currentPos] = (byte)(chunk[bitPosition - currentPos] | bit);
					else chunk[bitPosition - currentPos] = (byte)(chunk[bitPosition - currentPos] & ~bit);
				}
				currentPos += chunk.length;
				lobToWorkOn.writeBytes(chunk);
			}
		}
	}
	
	/**
	 * Callback used to react to the values found for a key.
	 *
	 */
	class SetKey implements ResultFound {
		
		/**
		 * Each SetKey is set up for one call and then read back by setKey() or resetKey().
		 */
		public int bitNumber;
		public BitmapImpl container;
		public boolean doSet;
		public Exception lastError = null;
		public boolean found = false;
		
		@Override
		public boolean gotResult(SearchContext ctx, Pointer result) {
			// result is the LOB containing the bitmap
			final LOB bitmapStore = new LOBImpl(this.container.collectionId, this.container.temporary, container.currentTransaction, ((Address)result).pageId);
			try {
				// gotResult() cannot throw checked exceptions, so errors are kept in lastError for
				// the caller to rethrow.
				BitmapImpl.this.setBitValue(bitmapStore, this.bitNumber, this.doSet);
			} catch (DatabaseException e) {
				lastError = e;
			} catch (FileOperationException e) {
				lastError = e;
			} catch (FileAccessException e) {
				lastError = e;
			}
			// There should be only one
			found = true;
			// FIXME : log and feedback error
			if(lastError == null)return true;
			else				return false;
		}
		
	}
	
	/**
	 * Sets the value of the bit for a given key on a given value index.
	 * If the key is not found, creates a new LOB for it, sets the bit and
	 * inserts the key into the index.
	 */
	public void setKey(byte[] key, int bitNumber) throws FileAccessException, DatabaseException, FileOperationException {
		// Search errors are rethrown after the search, because the callback can only record them.
		SetKey onKeyToSet = new SetKey();
		onKeyToSet.container = this;
		onKeyToSet.bitNumber = bitNumber;
		final IsEqual predicate = new IsEqual(key);
		onKeyToSet.doSet = true;
		this.tree.search(predicate, onKeyToSet);
		if(onKeyToSet.lastError != null) {
			if(onKeyToSet.lastError instanceof DatabaseException)throw (DatabaseException)onKeyToSet.lastError;
			if(onKeyToSet.lastError instanceof FileOperationException)throw (FileOperationException)onKeyToSet.lastError;
			if(onKeyToSet.lastError instanceof CachingException)throw new DatabaseException((CachingException) onKeyToSet.lastError, "underlying");
			if(onKeyToSet.lastError instanceof IOException)throw new DatabaseException((IOException) onKeyToSet.lastError, "IOException");
		}
		// If the key is not found, a new LOB is created and the bit is written before the key is
		// inserted, so the entry always points at filled storage.
		if(!onKeyToSet.found) {
			try {
				LOB bitmapStore = LOBImpl.newLOB(this.collectionId, this.temporary, this.currentTransaction);
				// the key points to the start of its LOB
				final Bookmark start = bitmapStore.getPosition();
				this.setBitValue(bitmapStore, bitNumber, true);
				final IsEqual p = new IsEqual(key);
				// RAISE_ERROR makes a duplicate insert of this key fail instead of adding a second
				// LOB.
				this.tree.insert(p, (Pointer) start, DuplicateHandling.RAISE_ERROR);
			} catch (FileAccessException e) {
				throw new FileAccessException(e);
			}
		}
	}

	/**
	 * Resets the value of the bit for a given key on a given value index.
	 * If the key is not found, creates a new LOB for it, resets the bit and
	 * inserts the key into the index.
	 */
	public void resetKey(byte[] key, int bitNumber) throws FileAccessException, DatabaseException, FileOperationException {
		SetKey onKeyToSet = new SetKey();
		onKeyToSet.container = this;
		onKeyToSet.bitNumber = bitNumber;
		final IsEqual predicate = new IsEqual(key);
		onKeyToSet.doSet = false;
		this.tree.search(predicate, onKeyToSet);
		if(onKeyToSet.lastError != null) {
			if(onKeyToSet.lastError instanceof DatabaseException)throw (DatabaseException)onKeyToSet.lastError;
			if(onKeyToSet.lastError instanceof FileOperationException)throw (FileOperationException)onKeyToSet.lastError;
			if(onKeyToSet.lastError instanceof CachingException)throw new DatabaseException((CachingException) onKeyToSet.lastError, "underlying");
			if(onKeyToSet.lastError instanceof IOException)throw new DatabaseException((IOException) onKeyToSet.lastError, "IOException");
		}
		if(!onKeyToSet.found) {
				// If we don't have the key, create it with values
				// TODO: we must also add a value to the index nodes so that we can
				// work with non existing keys
				LOB bitmapStore = LOBImpl.newLOB(this.collectionId, this.temporary, this.currentTransaction);
				final Bookmark start = bitmapStore.getPosition();
				// The bit is cleared, so the new LOB is zero-filled up to that bit's byte.
				this.setBitValue(bitmapStore, bitNumber, false);
				final IsEqual p = new IsEqual(key);
				this.tree.insert(p, (Pointer) start, DuplicateHandling.RAISE_ERROR);
		}
	}

	/**
	 * Finds the LOB holding the bits of a key.
	 * @return the LOB, or null if the key has none
	 */
	LOB getStore(byte[] key) throws FileAccessException, DatabaseException, FileOperationException {
		final Pointer[] found = new Pointer[1];
		this.tree.search(new IsEqual(key), new ResultFound() {
			public boolean gotResult(SearchContext ctx, Pointer result) {
				found[0] = result;
				return false;
			}
		});
		if(found[0] == null)return null;
		return new LOBImpl(this.collectionId, this.temporary, this.currentTransaction, ((Address)found[0]).pageId);
	}

	/** Reads a bit of a key: false where the key or the bit was never stored. */
	@Override
	public boolean isSet(byte[] key, int index) throws FileAccessException, DatabaseException, FileOperationException {
		final LOB bitmapStore = getStore(key);
		int bitPosition = index / 8;
		int currentPos = 0;
		while(bitmapStore != null && !bitmapStore.isEOF()) {
			byte[] chunk = bitmapStore.readChunk();
			if(bitPosition < currentPos + chunk.length)
				return (chunk[bitPosition - currentPos] & (1 << (index % 8))) != 0;
			currentPos += chunk.length;
		}
		return false;
	}

	/** Reports each stored bit of a key that is 0 (when zero is true) or 1 (when one is true). */
	@Override
	public void getBits(byte[] key, boolean zero, boolean one, BitFound onResults) throws FileAccessException, DatabaseException, FileOperationException {
		final LOB bitmapStore = getStore(key);
		long bitNumber = 0;
		while(bitmapStore != null && !bitmapStore.isEOF()) {
			byte[] chunk = bitmapStore.readChunk();
			for(int i = 0; i < chunk.length * 8; i++, bitNumber++) {
				boolean value = (chunk[i / 8] & (1 << (i % 8))) != 0;
				// the callback stops the walk by returning false
				if((value ? one : zero) && !onResults.OnResults(bitNumber, value))return;
			}
		}
	}


}
