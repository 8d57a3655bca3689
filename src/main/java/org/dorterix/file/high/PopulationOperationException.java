package org.dorterix.file.high;

import org.dorterix.file.FileOperationException;

/**
 * <p>
 * Remontée quand une des opérations sur les populations (tuple/field) n'a pas pu être exécutée.
 * </p>
 */
public class PopulationOperationException extends FileOperationException{

	private static final long serialVersionUID = 1;

	public PopulationOperationException(final String code) {
		super(code);
		// All codes of this exception are looked up in the same message table.
		this.errorTable = "PopulationOperationException";
	}

	public PopulationOperationException(final String code, final Object[] params) {
		super(code, params);
		this.errorTable = "PopulationOperationException";
	}

}
