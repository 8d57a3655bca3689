package org.dorterix.file;

/**
 * Called back for each bit reported by {@link Bitmap#getBits(byte[], boolean, boolean, BitFound)}.
 */
public interface BitFound {
	/**
	 * @param bitNumber the number of the bit
	 * @param isSet the value of the bit
	 * @return true to go on, false to stop
	 */
	public boolean OnResults(long bitNumber, boolean isSet);
}
