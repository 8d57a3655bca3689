package org.dorterix.file;

import org.dorterix.LanguageNeutralException;

/**
 * Raised when the database file could not be read or written; the cause tells why.
 */
public class FileAccessException extends LanguageNeutralException {

	private static final long serialVersionUID = 1L;

	public FileAccessException(Exception causedBy) {
		// The error code is the cause's simple class name, such as IOException; causedBy must not
		// be null.
		super(causedBy, causedBy.getClass().getSimpleName());
		errorTable = "FileAccessException";
	}
}
