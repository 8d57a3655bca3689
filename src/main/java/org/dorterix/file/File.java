package org.dorterix.file;

import org.dorterix.OptionList;
import org.dorterix.file.high.TransactionImpl;
import org.dorterix.file.low.TransactionMode;

/**
 * A database file, opened through the public interface.
 */
public class File {
	/**
	 * the storage engine's file
	 */
	protected org.dorterix.file.low.File lowFile;

	/**
	 * Instances come only from open, which sets lowFile before returning.
	 */
	protected File() {
	}

	/**
	 * Opens a database file, creating it if it does not exist.
	 * @param path the name of the database file
	 * @param options options of the engine, or null
	 */
	public static File open(String path, OptionList options) throws DatabaseException, FileAccessException {
		File result = new File();
		// True lets openFile create a missing file; null goes for the third argument.
		result.lowFile = org.dorterix.file.low.File.openFile(path, true, null, options);
		return result;
	}

	public Transaction getTransaction(TransactionMode mode) throws FileAccessException, DatabaseException {
		// Each call makes a new transaction on the same storage file.
		return new TransactionImpl(lowFile, mode);
	}

	/**
	 * @return the storage engine's file, for its backups and restores
	 */
	public org.dorterix.file.low.File getLowLevelFile() {
		return lowFile;
	}

	public void close() throws FileAccessException {
		lowFile.close();
	}
}
