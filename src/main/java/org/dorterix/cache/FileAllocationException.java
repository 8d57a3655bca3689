package org.dorterix.cache;

/**
 * exception sent when backing store can't be expanded, usually because
 * disk device is full, or maximum space allocated for backing store exceeded
 *
 */
public class FileAllocationException extends CachingException {

	private static final long serialVersionUID = 1L;

	public FileAllocationException(String code) {
		super(code);
		// Message lookup uses the table named after this class.
		this.errorTable="FileAllocationException";
	}
	public FileAllocationException(String code,Object[] params) {
		super(code,params);
		this.errorTable="FileAllocationException";
	}
}
