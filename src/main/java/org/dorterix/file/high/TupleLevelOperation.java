/*
 * One operation applied to a tuple, reporting its outcome as a ValidationFailureException.
 */
package org.dorterix.file.high;

import org.dorterix.file.Tuple;
import org.dorterix.file.ValidationFailureException;

interface TupleLevelOperation {
	public ValidationFailureException execute(Tuple t);
}
