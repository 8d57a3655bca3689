/*
 * Holds one tuple of a population in memory: its type, its fields by name, the signature that
 * records its state, and its offset in its page. Changes are allowed only while isUpdating is set,
 * which addTuple does for new tuples and startUpdate does for stored ones. delete and startUpdate
 * set the container's changed flag, and endUpdate makes the container store and reload its current
 * page.
 */
package org.dorterix.file.high;

import java.util.HashMap;

import org.dorterix.file.DatabaseException;
import org.dorterix.file.Field;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.Tuple;

class TupleImpl implements Tuple {

	public static final int SIGNATURE = 1380270916;

	public static final int DELETED_SIGNATURE = 1145392197;

	public static final int ADDED_SIGNATURE = 1094992965;

	public static final int PLACEHOLDER_SIGNATURE = 1179796805;

	public static final int REPLACING_SIGNATURE = 1380994119;

	public static final int REPLACED_SIGNATURE = 1380994116;

	protected PopulationImpl container;

	/**
	 * Null for a tuple not yet written; tryStore also resets it to null for a tuple that did not
	 * fit.
	 */
	protected Integer startOffset;

	protected int signature;

	protected String type = null;

	protected HashMap<String, FieldImpl> fields = new HashMap<String, FieldImpl>();

	protected boolean isUpdating = false;

	/**
	 * Cache of tuple address
	 */
	protected Address tuplePos;

	public TupleImpl() {

	}

	public void delete() throws PopulationOperationException {
		if (this.isUpdating == false)
			throw new PopulationOperationException("delete_readonly");
		// The tuple stays in the page list; moves skip it, and tryStore rewrites only its
		// signature in place, or writes nothing if it has no offset yet.
		this.signature = TupleImpl.DELETED_SIGNATURE;
		this.container.changed = true;
		if (this.container.relatedCountFactory != null)
			this.container.relatedCountFactory.relatedKeyRemoved();
	}

	public String getType() {
		return this.type;
	}

	public Field getField(final String name){
		return this.fields.get(name);
	}

	public Field getField(int pos) throws IndexOutOfBoundsException {
		// Positions follow the HashMap's iteration order, not the order in which fields were
		// added.
		return (Field) this.fields.values().toArray()[pos];
	}

	protected boolean isDeleted() {
		if((this.signature == TupleImpl.PLACEHOLDER_SIGNATURE)
				|| (this.signature == TupleImpl.DELETED_SIGNATURE)
				|| (this.signature == REPLACED_SIGNATURE))
			return true;
		else
			return false;
	}

	public Field addField(final int size, final String name,final boolean isLob)
			throws PopulationOperationException {
		if (this.isUpdating == false)
			throw new PopulationOperationException("addField_readonly");
		final FieldImpl f = new FieldImpl();
		int localSize;
		if(isLob) {
			// A LOB field takes a fixed length of 12, whatever size is passed.
			localSize = 12;
		}else {
			localSize = size;
		}
		f.length = localSize;
		if(isLob == false) {
			f.signature = 1179208772;
		}else {
			f.signature = 1112297282;
		}
		f.content = new Chunk(f.signature, localSize);
		f.container = this.container;
		f.name = name;
		this.fields.put(f.name, f);
		return f;
	}

	public int length() {
		return this.fields.size();
	}

	public void startUpdate() throws FileOperationException, DatabaseException {
		// A tuple from addTuple already has isUpdating set, so startUpdate on it throws.
		if (this.isUpdating == false) {
			this.isUpdating = true;
			// REPLACING makes tryStore mark the stored copy as REPLACED and append the new content
			// as an added tuple.
			this.signature = REPLACING_SIGNATURE;
			this.container.changed = true;
		}
		else
			throw new PopulationOperationException("invalid_startUpdate");
	}

	public void endUpdate() throws FileAccessException,
			FileOperationException, DatabaseException {
		if (this.isUpdating == false)
			throw new PopulationOperationException("invalid_endUpdate");
		// MOVE_NONE always passes switchToPage's test, so the changed page is stored and the same
		// page reloaded as new tuple objects.
		this.container.switchToPage(0, PopulationImpl.MOVE_NONE);
		this.isUpdating = false;
	}

	public void removeField(final String name)
			throws PopulationOperationException {
		if (this.isUpdating == false)
			throw new PopulationOperationException("removeField_readonly");
		this.fields.remove(name);
	}

}
