package org.dorterix.file;

/**
 * A named value of a tuple.
 */
public interface Field {
	public String getName();

	public int getSize();

	public byte[] getData();

	/**
	 * Replaces the whole value; getSize then gives the new data's length.
	 */
	public void setData(byte[] data);
}
