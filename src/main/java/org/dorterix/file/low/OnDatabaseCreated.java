package org.dorterix.file.low;

import java.io.IOException;

import org.dorterix.LanguageNeutralException;

/**
 * Database file might not exist when file just created: this interface allows deffering initialisation until later
@see org.dorterix.file.Database
 */
public interface OnDatabaseCreated {
	/**
	 * Database just created: this can be used to create jump lists,
	 * register first database version, and any other useful configuration tasks
	 * just before opening the file.
	 */
	void databaseCreated(File f) throws LanguageNeutralException, java.io.IOException;
}
