package org.dorterix.cache;

import org.dorterix.LanguageNeutralException;

/**
 * base class for range of database errors caused by violations in storage
 * service.
 *
 */
public class CachingException extends LanguageNeutralException {
	private static final long serialVersionUID = 1L;

	/**
	 * This does not set errorTable; subclasses assign it so that message lookup finds their table.
	 */
	public CachingException(String code) {
		super(code);
	}
	public CachingException(String code,Object[] params) {
		super(code,params);
	}

}
