package org.dorterix.file.high;

import org.dorterix.file.FileOperationException;

/**
 * Raised when an index key is too large for the index.
 */
public class IndexKeyOverflowException extends FileOperationException {

	private static final long serialVersionUID = 1L;

	public IndexKeyOverflowException(final String code) {
		// Set after super, replacing the errorTable given by FileOperationException.
		super(code);
		this.errorTable = "IndexKeyOverflowException";
	}

	public IndexKeyOverflowException(final String code, final Object[] params) {
		super(code, params);
		this.errorTable = "IndexKeyOverflowException";
	}

}
