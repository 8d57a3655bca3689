package org.dorterix.file.high;

import org.dorterix.file.Index;

/**
 * Builds the key of an index entry; keys are compared byte by byte.
 */
public class KeyGenerator extends DataReaderWriterImpl {

	/**
	 * @param size the largest size of the key
	 * @param idx the index the key is meant for
	 */
	public KeyGenerator(final int size, final Index idx) {
		// idx is not kept; size is the fixed capacity.
		super(size);
	}

	public void writeInt32(final int value) {
		// Written big-endian, the ByteBuffer default: 258 becomes 00 00 01 02.
		this.content.putInt(value);
	}

	/**
	 * Appends the data of a field to the key.
	 */
	public void readAll(final byte[] data) {
		this.content.put(data);
	}

	public byte[] getKey() {
		// Only the bytes written so far, not the whole capacity.
		final byte[] result = new byte[this.content.position()];
		System.arraycopy(this.content.array(), 0, result, 0, result.length);
		return result;
	}
}
