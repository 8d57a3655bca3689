package org.dorterix;

/**
 * Unchecked, raised where an operation or a case is not supported.
 */
public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message and no cause; the class itself tells what failed.
	 */
	public NotImplementedException() {
		super();
	}
}
