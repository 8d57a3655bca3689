package org.dorterix.file.high;

import org.dorterix.file.DatabaseException;

/**
 * Raised when a collection does not hold the expected index, or the index is damaged.
 */
public class IndexFormatException extends DatabaseException {

	private static final long serialVersionUID = 1L;

	public IndexFormatException(final String code) {
		super(code);
		// Set after super, replacing the errorTable given by DatabaseException.
		this.errorTable = "IndexFormatException";
	}

	public IndexFormatException(final String code, final Object[] params) {
		super(code, params);
		this.errorTable = "IndexFormatException";
	}

}
