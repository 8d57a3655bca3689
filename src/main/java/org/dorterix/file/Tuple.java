/*
 * Declares a typed record made of named fields, which are reached by name or by position. Changes
 * are meant to be made between startUpdate and endUpdate. A field added with isLob set holds long
 * binary data.
 */
package org.dorterix.file;

/**
 * A record of a population: a typed set of named fields.
 */
public interface Tuple {
	public void delete() throws FileOperationException;

	public String getType();

	public Field getField(String name);

	/**
	 * Positions run from zero up to length() minus one.
	 */
	public Field getField(int pos) throws IndexOutOfBoundsException;

	public Field addField(int size, String name, boolean isLob) throws FileOperationException;

	public int length();

	public void startUpdate() throws FileOperationException, DatabaseException;

	public void endUpdate() throws FileAccessException, FileOperationException, DatabaseException;

	public void removeField(String name) throws FileOperationException;
}
