/*
 * Reports unexpected database errors as a language-neutral error code, optionally with parameters
 * or a cause, tagged with this class's error table name.
 */
package org.dorterix.file;

import org.dorterix.LanguageNeutralException;

/**
 * An unexpected database error, reported to the next level.
 */
public class DatabaseException extends LanguageNeutralException {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String code) {
		super(code);
		// Subclasses such as IndexFormatException and LobFormatException call this constructor
		// first, then overwrite errorTable with their own name.
		errorTable = "DatabaseException";
	}

	public DatabaseException(String code, Object[] params) {
		super(code, params);
		errorTable = "DatabaseException";
	}

	public DatabaseException(Exception causedBy, String code) {
		super(causedBy, code);
		errorTable = "DatabaseException";
	}
}
