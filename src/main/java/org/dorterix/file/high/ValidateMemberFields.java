package org.dorterix.file.high;

import java.util.ArrayList;

import org.dorterix.file.Tuple;
import org.dorterix.file.ValidationFailureException;

/**
 * Operation Implementation which updates record signatures and checks that all required fields are present.
 */
class ValidateMemberFields implements TupleLevelOperation
{

	ValidatorImpl currentValidator;
	
	/* (non-Javadoc)
	 * @see org.dorterix.file.high.TupleLevelOperation#execute(org.dorterix.file.Tuple)
	 */
	public ValidationFailureException execute(Tuple target) {
		ValidationFailureException result = null;
		// Added records, new copies of updated ones among them, become current members; deleted
		// records and replaced copies become free; the change is stored with the tuple's page.
		if (((TupleImpl)target).signature == TupleImpl.ADDED_SIGNATURE) {
			((TupleImpl)target).signature = TupleImpl.SIGNATURE;
			((TupleImpl)target).container.changed = true;
		}
		// Deleted records get the free signature, and the required-field check below still runs on
		// them.
		if ((((TupleImpl)target).signature == TupleImpl.DELETED_SIGNATURE) || (((TupleImpl)target).signature == TupleImpl.REPLACED_SIGNATURE)) {
			((TupleImpl)target).signature = TupleImpl.PLACEHOLDER_SIGNATURE;
			((TupleImpl)target).container.changed = true;
		}
			
		ArrayList<String> requiredFields = currentValidator.getRequiredFieldList();
		int i = 0;
		while (i < requiredFields.size()){
			boolean ok = false;
			int j = 0;
			while (j < target.length()){
				// Field names are compared case-insensitively; the field only has to be present in
				// the tuple, its value is not inspected.
				if (target.getField(j).getName().toUpperCase().equals(requiredFields.get(i).toUpperCase()))
					ok = true;
				j++;
			}
			if (!ok){
				Object[] params = new Object[1];
				params[0] = requiredFields.get(i);
				result = ValidationFailureException.queueException(result, new ValidationFailureException("required", params));			
			}
			i++;
		}
		return result;
	}
}
