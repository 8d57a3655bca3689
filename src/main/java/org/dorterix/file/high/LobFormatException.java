package org.dorterix.file.high;

import org.dorterix.file.DatabaseException;

/**
 * Raised when long binary data is damaged or stored where it does not belong.
 */
public class LobFormatException extends DatabaseException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set after super, replacing the errorTable given by DatabaseException.
	 */
	public LobFormatException(final String code) {
		super(code);
		this.errorTable = "LobFormatException";
	}

	public LobFormatException(final String code, final Object[] params) {
		super(code, params);
		this.errorTable = "LobFormatException";
	}

}
