package org.dorterix.file;

/**
 * Rules checked on the populations of a transaction when it commits.
 */
public interface Validator {
	public ValidatorRule getRule(int index);

	public void setRule(ValidatorRule rule, int index);

	/**
	 * @return the index of the new rule
	 */
	public int addRule(ValidatorRule rule);

	public int count();

	public ValidatorRule[] getByPrimaryField(String field);

	public ValidatorRule[] getBySecondaryObject(String object);

	/**
	 * @param toValidate ids of the populations to check
	 */
	public void validate(Object[] toValidate) throws FileAccessException, ValidationFailureException;
}
