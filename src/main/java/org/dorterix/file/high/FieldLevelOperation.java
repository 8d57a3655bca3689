package org.dorterix.file.high;

import org.dorterix.file.Field;
import org.dorterix.file.ValidationFailureException;

/**
 * Returning null lets results go straight into ValidationFailureException.queueException.
 */
interface FieldLevelOperation {
	/**
	 * Returns the failure found, or null when the field passes.
	 */
	public ValidationFailureException execute(Field target);
}
