package org.dorterix.file;

import org.dorterix.LanguageNeutralException;

/**
 * Raised when an operation on the file could not be carried out.
 */
public class FileOperationException extends LanguageNeutralException {

	private static final long serialVersionUID = 1L;

	public FileOperationException(String code) {
		super(code);
		// Subclasses call these constructors and then set errorTable to their own name.
		errorTable = "FileOperationException";
	}

	public FileOperationException(String code, Object[] params) {
		super(code, params);
		errorTable = "FileOperationException";
	}
}
