package org.dorterix.file.low;

import org.dorterix.file.DatabaseException;

/**
 * A database format exception is an unexpected database error which is reported to the next level.  
 * This exception is only intended to be raised when the given database file is not actually a valid one.
 */
public class DatabaseFormatException extends DatabaseException {

	/**
	 * Same code as the parent, but the error text is taken from the DatabaseFormatException table.
	 */
	private static final long serialVersionUID = 1L;

	public DatabaseFormatException(String code) {
		super(code);
        errorTable="DatabaseFormatException";
	}
    
    public DatabaseFormatException(String code, Object[] ins) {
        super(code,ins);
        errorTable="DatabaseFormatException";
    }
	
}
