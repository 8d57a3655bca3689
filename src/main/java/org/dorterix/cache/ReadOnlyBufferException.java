/*
 * Caching exception whose constructors pass the code, and optional parameters, upward and set
 * error table and code.
 */
package org.dorterix.cache;

public class ReadOnlyBufferException extends CachingException {
	private static final long serialVersionUID = 1L;

	public ReadOnlyBufferException(String code) {
		super(code);
		errorTable = "ReadOnlyBufferException";
		errorCode = code;
	}

	public ReadOnlyBufferException(String code, Object par[]) {
		super(code, par);
		errorTable = "ReadOnlyBufferException";
		errorCode = code;
	}
}
