package org.dorterix.file.high;

import java.util.ArrayList;
import java.util.Iterator;

import org.dorterix.file.DatabaseException;
import org.dorterix.file.Field;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.Index;
import org.dorterix.file.Population;
import org.dorterix.file.Transaction;
import org.dorterix.file.ValidationFailureException;

/**
 * Operation Implementation which checks for unique indexes when records are added.
 */
class ValidateAddedRecords implements FieldLevelOperation
{
	Transaction currentTransaction;
	Population currentPopulation;
	ValidatorImpl currentValidator;
	
	/**
	 * Creates a new ValidateAddedRecords operation
	 * 
	 * @param v The Validator invoking the operation
	 * @param trans The Transaction this Validator applies to
	 * @param pop The population to consider
	 */
	public ValidateAddedRecords(ValidatorImpl v, Transaction trans, Population pop){
		currentTransaction = trans;
		currentPopulation = pop;
		currentValidator = v;
	}
	
	/* (non-Javadoc)
	 * @see org.dorterix.file.high.FieldLevelOperation#execute(org.dorterix.file.Field)
	 */
	public ValidationFailureException execute(Field target) {
		ValidationFailureException result = null;
		// Collects one failure per related index rather than stopping at the first, so a record
		// can report several duplicates at once; an empty list returns null.
		ArrayList<Integer> relatedIdx = currentValidator.getRelatedIndexes(target.getName());
		Iterator<Integer> relatedIdxIterator = relatedIdx.iterator();
		while (relatedIdxIterator.hasNext()){
			try{
			// The index is fetched with the flag false, the same as every index lookup in these
			// operations; insertion failures are queued, not thrown.
			Index toUpdate = currentTransaction.getIndex(relatedIdxIterator.next().shortValue(),false);
			KeyGenerator newKey = new KeyGenerator(target.getSize(), toUpdate);
			newKey.readAll(target.getData());
			// A false return means the key already exists in a unique index; the record position
			// is stored as the key's location.
			boolean ok = toUpdate.insertKey(newKey.getKey(), currentPopulation.getCurrentPos());
			if (!ok){
				Object[] params = new Object[2];
				params[0] = target.getName();
				params[1] = toUpdate.getCollectionId();
				// The parameters are the field name and the index's collection id, in that
				// order.
				result = ValidationFailureException.queueException(result, new ValidationFailureException("duplicate", params) );
			}
			} catch (DatabaseException e){
				result = ValidationFailureException.queueException(result, e);
			} catch (FileOperationException e){
				result = ValidationFailureException.queueException(result, e);
			} catch (FileAccessException e){
				result = ValidationFailureException.queueException(result, e);
			}

		}
		return result;
	}

}
