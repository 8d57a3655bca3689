/*
 * Declares a per-key set of numbered bits: callers set, clear and test single bits, or list bits
 * through a BitFound callback that can end the listing early.
 */
package org.dorterix.file;

/**
 * A set of bits per key.
 */
public interface Bitmap {
	public int getCollectionId();

	public void setKey(byte[] key, int bitNumber) throws FileAccessException, DatabaseException, FileOperationException;

	public void resetKey(byte[] key, int bitNumber) throws FileAccessException, DatabaseException, FileOperationException;

	public boolean isSet(byte[] key, int index) throws FileAccessException, DatabaseException, FileOperationException;

	/**
	 * The zero and one flags are passed with each request, and the callback's boolean return
	 * decides whether more bits are reported.
	 */
	public void getBits(byte[] key, boolean zero, boolean one, BitFound onResults)
			throws FileAccessException, DatabaseException, FileOperationException;
}
