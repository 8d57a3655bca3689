package org.dorterix.file.high;

import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.file.Bookmark;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.LOB;
import org.dorterix.file.low.Page;
import org.dorterix.file.low.TransactedOp;

/**
 * Long binary data stored in a chain of LOB pages of a collection.
 *
 * LOB page structure, after the page header:
 * 			: next page id			Int64, -1 on the last page
 * 			: end of used space		Int32
 * 			: chunks				Int32 length, then length bytes, each
 */
class LOBImpl implements LOB {

	/**
	 * The page header takes bytes 0 to 21; the 8-byte next id at 22 puts the used end at 30 and
	 * the first chunk at 34.
	 */
	static final int NEXT_AT = 22;

	static final int USED_AT = 30;

	static final int DATA_AT = 34;

	short collectionId;

	boolean temporary;

	TransactedOp transaction;

	/**
	 * Cursor: page and offset in the page of the next chunk.
	 */
	long pageId;

	int offset;

	/**
	 * The cursor starts at the first chunk of pageId, which need not be the first page of the
	 * chain.
	 */
	public LOBImpl(final short collectionId, final boolean temporary, final TransactedOp t, final long pageId) {
		this.collectionId = collectionId;
		this.temporary = temporary;
		this.transaction = t;
		this.pageId = pageId;
		this.offset = DATA_AT;
	}

	/**
	 * Creates an empty LOB on a new page.
	 */
	static LOB newLOB(final short collectionId, final boolean temporary, final TransactedOp t)
			throws FileAccessException, DatabaseException, FileOperationException {
		return new LOBImpl(collectionId, temporary, t, newPage(collectionId, temporary, t));
	}

	static long newPage(final short collectionId, final boolean temporary, final TransactedOp t)
			throws FileAccessException, DatabaseException, FileOperationException {
		final Page p = t.createPage(collectionId, temporary, true).startUpdate();
		final BufferReaderWriter rw = p.getReaderWriter();
		rw.setPosition(NEXT_AT);
		try {
			// -1 marks the last page; the used end starts at DATA_AT, so a new page holds no
			// chunk.
			rw.writeInt64(-1);
			rw.writeInt32(DATA_AT);
		} catch (final CachingException e) {
			// Buffer errors are reported as file access failures.
			throw new FileAccessException(e);
		}
		p.endUpdate();
		return p.getId();
	}

	Page getPage(final long id) throws FileAccessException, DatabaseException, FileOperationException {
		final Page p = this.transaction.getPage(this.collectionId, this.temporary, id);
		// A missing page, or one that is not a LOB page, means the bookmark or the chain is
		// damaged.
		if ((p == null) || !p.isLob())
			throw new LobFormatException("pointer");
		return p;
	}

	/**
	 * Moves the cursor past the end of full pages, onto the next page of the chain.
	 * @return the reader of the cursor's page, at the cursor
	 */
	BufferReaderWriter locate() throws FileAccessException, DatabaseException, FileOperationException {
		BufferReaderWriter rw = getPage(this.pageId).getReaderWriter();
		rw.setPosition(NEXT_AT);
		// The condition's readInt32 then reads the used end at 30, right after the next id.
		long next = rw.readInt64();
		// Follows the chain while the cursor is at or past the used end, but stays on the last
		// page, where appends go. For example, offset 40 with used end 40 and next page 7 moves to
		// page 7 at offset 34.
		while ((this.offset >= rw.readInt32()) && (next != -1)) {
			this.pageId = next;
			this.offset = DATA_AT;
			rw = getPage(this.pageId).getReaderWriter();
			rw.setPosition(NEXT_AT);
			next = rw.readInt64();
		}
		rw.setPosition(this.offset);
		return rw;
	}

	public boolean isEOF() throws FileAccessException, DatabaseException, FileOperationException {
		final BufferReaderWriter rw = locate();
		rw.setPosition(NEXT_AT);
		// End of data only on the last page, with the cursor at or past its used end.
		return (rw.readInt64() == -1) && (this.offset >= rw.readInt32());
	}

	public Bookmark getPosition() {
		final Address result = new Address();
		result.collectionId = this.collectionId;
		result.pageId = this.pageId;
		result.offset = this.offset;
		return result;
	}

	public LOB setPosition(final Bookmark pos) throws FileOperationException {
		final Address target = (Address) pos;
		// Only the collection and the lower bound of the offset are checked here; the page is
		// checked by getPage on the next read.
		if (target.collectionId != this.collectionId)
			throw new InvalidBookmarkException("scope");
		if (target.offset < DATA_AT)
			throw new InvalidBookmarkException("offset");
		this.pageId = target.pageId;
		this.offset = target.offset;
		return this;
	}

	public byte[] readChunk() throws FileAccessException, DatabaseException, FileOperationException {
		final BufferReaderWriter rw = locate();
		final int length = rw.readInt32();
		// A negative length, or one beyond what the reader has left, means the page is damaged.
		if ((length < 0) || (length > rw.remaining()))
			throw new LobFormatException("sanity");
		// Skips the 4-byte length and the data: a 10-byte chunk at 34 leaves the cursor at 48.
		this.offset += 4 + length;
		return rw.readBytes(length);
	}

	/**
	 * Overwrites the chunk at the cursor, which must have the same length, or appends a chunk at
	 * the end of the data.
	 */
	public void writeBytes(final byte[] data) throws FileAccessException, DatabaseException, FileOperationException {
		BufferReaderWriter rw = locate();
		rw.setPosition(USED_AT);
		final int used = rw.readInt32();
		// From position 0, remaining() is the room from the page start, against which offset + 4 +
		// length is compared.
		rw.setPosition(0);
		try {
			// Only an append, with the cursor at or past the used end, can chain a page;
			// overwriting an earlier chunk never does.
			if ((this.offset >= used) && (this.offset + 4 + data.length > rw.remaining())) {
				// no room left on the last page: chain a new one
				final long next = newPage(this.collectionId, this.temporary, this.transaction);
				// The new page is made first, so its id can be linked from the current last page.
				final Page p = getPage(this.pageId).startUpdate();
				rw = p.getReaderWriter();
				rw.setPosition(NEXT_AT);
				rw.writeInt64(next);
				p.endUpdate();
				this.pageId = next;
				this.offset = DATA_AT;
			}
			// Fetched again by pageId, which may now be the new page.
			final Page p = getPage(this.pageId).startUpdate();
			rw = p.getReaderWriter();
			rw.setPosition(this.offset);
			rw.writeInt32(data.length);
			rw.writeBytes(data, data.length);
			this.offset += 4 + data.length;
			rw.setPosition(USED_AT);
			// The used end only grows: overwriting an earlier chunk leaves it as it is.
			if (rw.readInt32() < this.offset) {
				rw.setPosition(USED_AT);
				rw.writeInt32(this.offset);
			}
			p.endUpdate();
		} catch (final CachingException e) {
			throw new FileAccessException(e);
		}
	}

}
