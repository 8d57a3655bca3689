package org.dorterix.file.low;

import org.dorterix.file.DatabaseException;

/**
 * Exception raised when a database is detected of a version incompatible with current code
 * 
 * @see org.dorterix.file.DatabaseException
 */
public class DatabaseVersionException extends DatabaseException
{
	private static final long serialVersionUID = 1L;
	public DatabaseVersionException(final String code)
	{
		super(code);
		// Tags the message lookup for this exception type, so the given code is resolved against
		// this exception's own messages.
		this.errorTable = "DatabaseVersionException";
	}
	public DatabaseVersionException(final String code, final Object[] params)
	{
		super(code, params);
		this.errorTable = "DatabaseVersionException";
	}
}
