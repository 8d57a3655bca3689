package org.dorterix.file;

/**
 * A rule on a field of a population.
 */
public class ValidatorRule {
	/**
	 * NOT_NULL: the field is required; REFERENCED_IN: a deleted value must not be found in the
	 * secondary index; INDEX_LOCATION: the field is kept in the secondary index.
	 */
	public enum ruleType { NOT_NULL, REFERENCED_IN, INDEX_LOCATION }

	public ruleType rule;
	public String fieldName;
	public String secondaryObjectName;
	/**
	 * Collection id of the secondary index named by secondaryObjectName.
	 */
	public int secondaryObjectCollectionId;
}
