package org.dorterix.file.high;

import java.util.ArrayList;
import java.util.Iterator;

import org.dorterix.file.Bookmark;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.Field;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.Index;
import org.dorterix.file.Population;
import org.dorterix.file.ResultFound;
import org.dorterix.file.Transaction;
import org.dorterix.file.ValidationFailureException;

/**
 * Operation Implementation which checks for references that still reference deleted records.
 */
class ValidateDeletedRecords implements FieldLevelOperation
{
	Transaction currentTransaction;
	Population currentPopulation;
	ValidatorImpl currentValidator;	

	/**
	 * Creates a new ValidateDeletedRecords operation
	 * 
	 * @param v The Validator invoking the operation
	 * @param trans The Transaction this Validator applies to
	 * @param pop The population to consider
	 */
	public ValidateDeletedRecords(ValidatorImpl v, Transaction trans, Population pop){
		currentTransaction = trans;
		currentPopulation = pop;
		currentValidator = v;
	}
	
	/* (non-Javadoc)
	 * @see org.dorterix.file.high.FieldLevelOperation#execute(org.dorterix.file.Field)
	 */
	public ValidationFailureException execute(Field target) {
		ValidationFailureException result = null;
		// Only the first REFERENCED_IN rule for the field is checked, and only for a deleted record:
		// the old copy of an updated one hands its value on to the new copy.
		int foreignIndex = currentValidator.getFirstForeignConstraint(target.getName());
		if (foreignIndex >= 0
				&& ((TupleImpl) currentPopulation.getCurrentTuple()).signature == TupleImpl.DELETED_SIGNATURE){
			// If this is a fully validating index, this check it for any records that refer to the deleted member.
			try{
				Index currentIdx = currentTransaction.getIndex((short)foreignIndex, false);
				KeyGenerator currentFieldKey = new KeyGenerator(target.getSize(), currentIdx);
				currentFieldKey.readAll(target.getData());
				ForeignResultOps onResults = new ForeignResultOps();
				onResults.fieldName = target.getName();
				onResults.indexName = Integer.valueOf(currentIdx.getCollectionId()).toString();
				// Any hit means another record still refers to the deleted value; the callback
				// records it and stops the search.
				currentIdx.searchKey(currentFieldKey.getKey(), onResults);
				if (onResults.result != null){
					result = onResults.result;
					// A live reference returns at once, so the deleted record's index entries are
					// left in place.
					return result;
				}
			} catch (FileOperationException e){
				result = ValidationFailureException.queueException(result, e);
			} catch (DatabaseException e){
				result = ValidationFailureException.queueException(result, e);
			} catch (FileAccessException e){
				result = ValidationFailureException.queueException(result, e);
			}
		}

		try{
				// Find all indexes related to this field.
				ArrayList<Integer> targetIdxList = currentValidator.getRelatedIndexes(target.getName());
				Iterator<Integer> targetIterator = targetIdxList.iterator();
				// for each index...
				while (targetIterator.hasNext()){
					try{
						// Clean any index location entries.
						Index toClean = currentTransaction.getIndex(targetIterator.next().shortValue(),false);
						KeyGenerator currentFieldKey = new KeyGenerator(target.getSize(), toClean);
						currentFieldKey.readAll(target.getData());
						// Removes only the entry pointing at this record's position, leaving
						// entries for other records with the same key.
						toClean.deleteKey(currentFieldKey.getKey(), currentPopulation.getCurrentPos());
					} catch (FileOperationException e){
						result = ValidationFailureException.queueException(result, e);
					} catch (FileAccessException e){
						result = ValidationFailureException.queueException(result, e);
					}
				}
				return result;
			} catch (DatabaseException e){
				result = ValidationFailureException.queueException(result, e);
				}
		return result;
	}
	
	/**
	 * ResultFound implementation called when a search on a fully validating index turn up results.
	 */
	class ForeignResultOps implements ResultFound{
		public ValidationFailureException result = null;
		public String indexName = null;
		public String fieldName = null;
		
		/**
		 * Returning false ends the search after the first match, so at most one foreignRef failure
		 * is queued per search.
		 */
		public boolean OnResults(Bookmark target, Object context) {
			Object[] params = new Object[2];
			params[0] = fieldName;
			params[1] = indexName;
			result = ValidationFailureException.queueException(result, new ValidationFailureException("foreignRef", params));
			return false;
		}
		
	}

}
