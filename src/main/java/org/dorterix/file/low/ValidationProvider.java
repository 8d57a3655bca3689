package org.dorterix.file.low;

import org.dorterix.file.FileAccessException;
import org.dorterix.file.ValidationFailureException;

/**
 * Implementations throw ValidationFailureException to reject the given data; returning normally
 * means it passed.
 */
public interface ValidationProvider {

	/**
	 * validates the given information
	 * @param provider information provider
	 * @throws FileAccessException in case of file access failure
	 * @throws ValidationFailureException in case validation fails
	 */
	public abstract void validate(Object[] provider)
			throws FileAccessException, ValidationFailureException;

}
