/*
 * Failure raised by transaction operations: both constructors pass the code, and any parameters,
 * to the base class and set errorTable to this class's name.
 */
package org.dorterix.file.low;

import org.dorterix.file.FileOperationException;

public class TransactionFailureException extends FileOperationException {

	private static final long serialVersionUID = 1L;

	public TransactionFailureException(String code) {
		super(code);
		errorTable = "TransactionFailureException";
	}

	public TransactionFailureException(String code, Object[] params) {
		super(code, params);
		errorTable = "TransactionFailureException";
	}
}
