package org.dorterix.file;

/**
 * Raised when a page lock could not be obtained in time.
 */
public class LockTimeoutException extends FileOperationException {

	private static final long serialVersionUID = 1L;

	public LockTimeoutException(String code) {
		super(code);
		// Overrides the errorTable that the FileOperationException constructor just set.
		errorTable = "LockTimeoutException";
	}

	public LockTimeoutException(String code, Object[] params) {
		super(code, params);
		errorTable = "LockTimeoutException";
	}
}
