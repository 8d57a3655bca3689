package org.dorterix.file;

/**
 * Long binary data, read and written chunk by chunk from a cursor.
 */
public interface LOB {
	public boolean isEOF() throws FileAccessException, DatabaseException, FileOperationException;

	public Bookmark getPosition();

	/**
	 * Returns this LOB, so calls can be chained.
	 */
	public LOB setPosition(Bookmark pos) throws FileOperationException;

	/**
	 * Reads the chunk at the cursor and moves the cursor past it.
	 */
	public byte[] readChunk() throws FileAccessException, DatabaseException, FileOperationException;

	public void writeBytes(byte[] data) throws FileAccessException, DatabaseException, FileOperationException;
}
