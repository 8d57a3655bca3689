package org.dorterix.file.high;

import java.nio.ByteBuffer;

import org.dorterix.cache.BufferReaderWriter;

/**
 * Data held in memory, with a reader/writer on it; the position of content is the length of the
 * data written so far.
 */
class DataReaderWriterImpl {
	/**
	 * Default capacity: one page.
	 */
	public static final int DEFAULT_SIZE = 8192;

	protected ByteBuffer content;

	protected BufferReaderWriter wr;

	public DataReaderWriterImpl() {
		this(DEFAULT_SIZE);
	}

	public DataReaderWriterImpl(final int size) {
		// Fixed capacity: ByteBuffer does not grow, so writing past size raises
		// BufferOverflowException.
		this.content = ByteBuffer.allocate(size);
		this.wr = new BufferReaderWriter(this.content);
	}

}
