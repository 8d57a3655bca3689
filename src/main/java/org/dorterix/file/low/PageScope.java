package org.dorterix.file.low;

/**
 * Defines the scope of a page to be used by various iterators of the Page array
 */
public enum PageScope
{
	/** do not worry about page status in transaction and concurrency scopes */
	ALL,
	/** filter pages for permanent data */
	PERMANENT_DATA,
	/** return pages modified/created by current transaction (current database instance) */
	CURRENT_TRANSACTION,
	/** return pages modified only by concurrent committed changes */
	COMMITTED_DATA,
	/** return pages modified only by concurrent committing transactions: use with caution! */
	CONCURRENT_COMMIT
}
