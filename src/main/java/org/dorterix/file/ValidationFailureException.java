package org.dorterix.file;

/**
 * Raised when the data of a transaction is not valid; several failures are queued in one
 * exception, the later ones as suppressed exceptions of the first.
 */
public class ValidationFailureException extends FileOperationException {

	private static final long serialVersionUID = 1L;

	public ValidationFailureException(String code) {
		super(code);
		errorTable = "ValidationFailureException";
	}

	public ValidationFailureException(String code, Object[] params) {
		super(code, params);
		errorTable = "ValidationFailureException";
	}

	/**
	 * Adds a failure to a queue of failures.
	 * @param queue the failures found so far, or null
	 * @param toAdd the failure to add, or null; any other exception is wrapped as "failed"
	 * @return the queue holding both, or null when neither is given
	 */
	public static ValidationFailureException queueException(ValidationFailureException queue, Exception toAdd) {
		// A null failure adds nothing, so callers can pass each check's result as it comes.
		if (toAdd == null)
			return queue;
		ValidationFailureException failure;
		// A validation failure is queued as it stands; any other exception is wrapped with code
		// "failed" and kept as its cause.
		if (toAdd instanceof ValidationFailureException)
			failure = (ValidationFailureException) toAdd;
		else {
			failure = new ValidationFailureException("failed");
			failure.initCause(toAdd);
		}
		if (queue == null)
			return failure;
		// Later failures hang off the first as suppressed exceptions, so the queue keeps the first
		// failure's code.
		queue.addSuppressed(failure);
		return queue;
	}
}
