package org.dorterix.file.high;

import org.dorterix.file.FileOperationException;

/**
 * Raised when a duplicated key is added to a unique index.
 */
public class DuplicateNotAllowedException extends FileOperationException {

	private static final long serialVersionUID = 1L;

	public DuplicateNotAllowedException(final String code) {
		super(code);
		// Set after super, which already set errorTable to FileOperationException's name.
		this.errorTable = "DuplicateNotAllowedException";
	}

	public DuplicateNotAllowedException(final String code, final Object[] params) {
		super(code, params);
		this.errorTable = "DuplicateNotAllowedException";
	}

}
