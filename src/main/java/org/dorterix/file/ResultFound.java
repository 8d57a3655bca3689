package org.dorterix.file;

/**
 * Called back for each result of a search.
 */
public interface ResultFound {
	/**
	 * @param target the location found
	 * @param context the search context
	 * @return true to go on searching, false to stop
	 */
	public boolean OnResults(Bookmark target, Object context);
}
