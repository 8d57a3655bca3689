package org.dorterix.file.high;

import org.dorterix.file.FileOperationException;

/**
 * Raised when a client wants to create a collection on
 * the database which collation is not available.
 */
public class CollationNotAvailableException extends FileOperationException {

	private static final long serialVersionUID = 1L;

	/**
	 * Basic constructor.
	 */
	public CollationNotAvailableException(final String code) {
		super(code);
		// Messages for this exception are looked up in the table with this name.
		this.errorTable = "CollationNotAvailableException";
	}
	
	/**
	 * Constructor with message parameters.
	 */
	public CollationNotAvailableException(final String code, final Object[] params) {
		super(code, params);
		this.errorTable = "CollationNotAvailableException";
	}

}
