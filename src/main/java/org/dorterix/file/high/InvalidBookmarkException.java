package org.dorterix.file.high;

import org.dorterix.file.FileOperationException;

/**
 * Raised when a bookmark does not point to a valid record.
 */
public class InvalidBookmarkException extends FileOperationException {

	private static final long serialVersionUID = 1L;

	public InvalidBookmarkException(final String code) {
		// Replaces the errorTable that the FileOperationException constructor set.
		super(code);
		this.errorTable = "InvalidBookmarkException";
	}

	public InvalidBookmarkException(final String code, final Object[] params) {
		super(code, params);
		this.errorTable = "InvalidBookmarkException";
	}

}
