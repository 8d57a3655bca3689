package org.dorterix.file.high;

import java.util.ArrayList;

import org.dorterix.file.Bookmark;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.Field;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.Population;
import org.dorterix.file.Transaction;
import org.dorterix.file.Tuple;
import org.dorterix.file.ValidationFailureException;
import org.dorterix.file.Validator;
import org.dorterix.file.ValidatorRule;
import org.dorterix.file.low.PageScope;
import org.dorterix.file.low.ValidationProvider;

/**
 * File Realm implementation of the Validator.
 */
class ValidatorImpl implements Validator, ValidationProvider
{
	/**
	 * The rules, in the order they were added.
	 */
	ArrayList<ValidatorRule> rules = new ArrayList<ValidatorRule>();
	Transaction currentTransaction = null;

	/**
	 * Creates a Validator for the passed Transaction.
	 * @param t The Transaction this Validator is being created for.
	 */
	public ValidatorImpl (Transaction t){
		currentTransaction = t;
	}
	
		/* (non-Javadoc)
	 * @see org.dorterix.file.Validator#getRule(int)
	 */
	public ValidatorRule getRule(int index){
		return rules.get(index);
	}

	/* (non-Javadoc)
	 * @see org.dorterix.file.Validator#setRule(org.dorterix.file.ValidatorRule, int)
	 */
	public void setRule(ValidatorRule rule, int index){
		rules.set(index, rule);
	}

	/* (non-Javadoc)
	 * @see org.dorterix.file.Validator#addRule(org.dorterix.file.ValidatorRule)
	 */
	public int addRule(ValidatorRule rule){
		rules.add(rule);
		// Returns the index of the new rule, which getRule and setRule accept.
		return rules.size()-1;
	}
	
	/* (non-Javadoc)
	 * @see org.dorterix.file.Validator#count()
	 */
	public int count(){
		return rules.size();
	}
	
	/* (non-Javadoc)
	 * @see org.dorterix.file.Validator#getByPrimaryField(java.lang.String)
	 */
	public ValidatorRule[] getByPrimaryField(String field){
		ArrayList<ValidatorRule> result = new ArrayList<ValidatorRule>();
		
		for(int i=0; i<rules.size(); i++){
			if (rules.get(i).fieldName.equals(field))
				result.add(rules.get(i));
		}

		return result.toArray(new ValidatorRule[result.size()]);
	}
	
	/* (non-Javadoc)
	 * @see org.dorterix.file.Validator#getBySecondaryObject(java.lang.String)
	 */
	public ValidatorRule[] getBySecondaryObject(String object){
		ArrayList<ValidatorRule> result = new ArrayList<ValidatorRule>();
		
		for(int i=0; i<rules.size(); i++){
			if (rules.get(i).secondaryObjectName.equals(object))
				result.add(rules.get(i));
		}

		return result.toArray(new ValidatorRule[result.size()]);
	}

	/* (non-Javadoc)
	 * @see org.dorterix.file.Validator#validate(java.lang.Object[])
	 */
	public void validate(Object[] toValidate) throws FileAccessException, ValidationFailureException{
		ValidationFailureException result = null;
		for(int i=0; i<toValidate.length; i++){
			try{
				Population currentPop = null;
				try{
					// Each entry must be a Short collection id; any other type throws
					// ClassCastException out of validate. Only populations hold tuples: indexes,
					// bitmaps and statistics hold B-trees, and are passed over.
					if (!BTreeHeader.holdsTree(((TransactionImpl) currentTransaction).currentTransaction,
							(Short) toValidate[i], false))
						currentPop = currentTransaction.getPopulation((Short)toValidate[i],false);
				} catch (FileOperationException e){
					result = ValidationFailureException.queueException(result, e);
				}
				
				if (currentPop != null){
					((PopulationImpl)currentPop).setScope(PageScope.CURRENT_TRANSACTION);
					((PopulationImpl)currentPop).withDeleted = true;
					// Deletes are handled first, so index entries for removed records are cleared
					// before added records insert keys that may match them.
					ValidateDeletedRecords onDeletedRecord = new ValidateDeletedRecords(this, this.currentTransaction, currentPop);
					ValidationFailureException e = visitRecords(currentPop, TupleImpl.DELETED_SIGNATURE, 
							null, onDeletedRecord);
					result = ValidationFailureException.queueException(result, e);
					// the old copies of updated records leave the indexes as deleted ones do
					e = visitRecords(currentPop, TupleImpl.REPLACED_SIGNATURE, null, onDeletedRecord);
					result = ValidationFailureException.queueException(result, e);
				}
				
				// Later passes run only while no failure has been recorded, including failures
				// from earlier populations in the array, so the first failure skips the added and
				// member passes for the rest.
				if (result == null && currentPop != null){
					ValidateAddedRecords onAddedRecord = new ValidateAddedRecords(this, this.currentTransaction, currentPop);
					ValidationFailureException e = visitRecords(currentPop, TupleImpl.ADDED_SIGNATURE, 
							null, onAddedRecord);
					result = ValidationFailureException.queueException(result, e);
				}

				if (result == null && currentPop != null){
					// Signature 0 visits every record, and this pass also rewrites the added and
					// deleted signatures, so it must run after both field passes have selected
					// records by their old signatures.
					ValidateMemberFields onMember = new ValidateMemberFields();
					onMember.currentValidator = this;
					ValidationFailureException e = visitRecords(currentPop, 0, 
							onMember, null);
					result = ValidationFailureException.queueException(result, e);
				}
				
			} catch (DatabaseException e){
				result = ValidationFailureException.queueException(result, e);
			}
		}
		// All failures are chained into one exception and thrown once at the end; nothing is
		// thrown if every pass succeeds.
		if (result != null)
			throw result;
	}
	
	/**
	 * Returns the collectionId for the first FULLY VALIDATING index on the named field.
	 * @param fieldName The Name of the Field 
	 * @return The first FULLY VALIDATING index on the field, or -1 if they are all allow invalid references
	 */
	protected int getFirstForeignConstraint(String fieldName){
		for(int i=0; i<rules.size(); i++){
			ValidatorRule current = rules.get(i);
			if (current.rule == ValidatorRule.ruleType.REFERENCED_IN && 
					current.fieldName.equals(fieldName)){
				// The first matching rule wins; later REFERENCED_IN rules on the same field are
				// ignored.
				return current.secondaryObjectCollectionId;
			}
		}

		return -1;
	}

	/**
	 * Returns an index collectionId for every index related to the named field.
	 * @param fieldName The Name of the Field 
	 * @return An ArrayList<Integer> containing the collectionIds of all indexes containing references to the identified member
	 */
	protected ArrayList<Integer> getRelatedIndexes(String fieldName){
		ArrayList<Integer> result = new ArrayList<Integer>();
		for(int i=0; i<rules.size(); i++){
			ValidatorRule current = rules.get(i);
			if (current.rule == ValidatorRule.ruleType.INDEX_LOCATION && 
					current.fieldName.equals(fieldName)){
				// Order follows the rule list, and duplicate rules give duplicate ids.
				result.add(current.secondaryObjectCollectionId);
			}
		}
		return result;
	}

	/**
	 * Returns every field that must have a value.
	 * @return An ArrayList[String] containing the names of all required fields
	 */
	protected ArrayList<String> getRequiredFieldList(){
		ArrayList<String> result = new ArrayList<String>();
		for(int i=0; i<rules.size(); i++){
			if (rules.get(i).rule == ValidatorRule.ruleType.NOT_NULL){
				result.add(rules.get(i).fieldName);
			}
		}
		return result;

	}
	
	/**
	 * Applies TupleLevelOperations and FieldLevelOperations against the fields of records in the population
	 * @param currentPop The population to operations against
	 * @param signature The record signature to visit, or 0 to visit every record
	 * @param memberOperation If applicable, the TupleLevelOperation to run
	 * @param fieldOperation If applicable, the FieldLevelOperation to run
	 * @return A ValidationFailureException containing information about any errors or null if none.
	 */
	protected ValidationFailureException visitRecords(Population currentPop, int signature, TupleLevelOperation memberOperation, FieldLevelOperation fieldOperation){
		ValidationFailureException result = null;
		Bookmark currentPos = null;
		try{
			// A failure while positioning leaves currentPos null, so the loop is skipped and only
			// the error is returned.
			currentPos = currentPop.moveFirst();
		}catch (FileOperationException e){
			result = ValidationFailureException.queueException(result, e);
			currentPos = null;
		}catch (DatabaseException e){
			result = ValidationFailureException.queueException(result, e);
			currentPos = null;
		}catch (FileAccessException e){
			result = ValidationFailureException.queueException(result, e);
			currentPos = null;
		}
		
		while (currentPos != null){
			Tuple currentTuple = currentPop.getCurrentTuple();
			
			// Zero means every record is visited, whatever its signature.
			if (((TupleImpl)currentTuple).signature == signature || signature == 0){
				if (memberOperation != null)
					result = ValidationFailureException.queueException(result, memberOperation.execute(currentTuple));
				
				if (fieldOperation != null){
					for(int j=0; j<currentTuple.length(); j++){
						Field currentField = currentTuple.getField(j);
						
						try{
							ValidationFailureException e = 
								fieldOperation.execute(currentField);
							result = ValidationFailureException.queueException(result, e);
						}catch (Exception e){
							result = ValidationFailureException.queueException(result, e);
						}
					}	
				}
			}
			
			try{
				currentPos = currentPop.moveNext();
			}catch (FileOperationException e){
				result = ValidationFailureException.queueException(result, e);
				// Any navigation error ends the walk; records after that point are not visited.
				currentPos = null;
			}catch (DatabaseException e){
				result = ValidationFailureException.queueException(result, e);
				currentPos = null;
			}catch (FileAccessException e){
				result = ValidationFailureException.queueException(result, e);
				currentPos = null;
			}
		}
		
		return result;
	}
	

}
