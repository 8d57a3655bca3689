/*
 * Maps 24 exception and vocabulary names to String arrays and serves them through the two
 * ResourceBundle hooks. Each array alternates a sub-key with its English text. handleGetObject
 * picks an array by a chain of exact, case-sensitive comparisons, and getKeys reports the same
 * names by splitting one semicolon-joined string. Some texts put a bundle key after a # inside
 * braces, as in {0#EntryKind}, and the EntryKind, EntrySubKind and Permission arrays pair
 * upper-case names with the words for such slots. Adding an array needs both a branch in
 * handleGetObject and a name in getKeys, or the two will disagree.
 */
package org.dorterix.resource;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * <p>
 * ResourceBundle holding the English messages. Each key maps to an array of
 * alternating sub-keys and message texts.
 * </p>
 */
public class MessageTable extends ResourceBundle {

	/**
	 * Pairs run sub-key then text, so the length stays even. Nine of the ten texts are identical,
	 * and only validateRef holds a placeholder; the # before its {0} is plain text, unlike the
	 * {n#Name} form used further down.
	 */
	static String[] allocationTableFormatException = new String[] {

		// Resource entries

		"addEntry",
		"invalid page tree detected. file may be corrupt, consider using Recover tool",

		"getEntry",
		"invalid page tree detected. file may be corrupt, consider using Recover tool",

		"getFirstEntry",
		"invalid page tree detected. file may be corrupt, consider using Recover tool",

		"getLastEntry",
		"invalid page tree detected. file may be corrupt, consider using Recover tool",

		"getIdAfter",
		"invalid page tree detected. file may be corrupt, consider using Recover tool",

		"removeEntry",
		"invalid page tree detected. file may be corrupt, consider using Recover tool",

		"load",
		"invalid page tree detected. file may be corrupt, consider using Recover tool",

		"validateRef",
		"invalid page tree detected (address #{0} is invalid). file may be corrupt, consider using Recover tool",

		"locatePage",
		"invalid page tree detected. file may be corrupt, consider using Recover tool",

		"getPage",
		"invalid page tree detected. file may be corrupt, consider using Recover tool",

	};

	/**
	 * Sub-keys name load steps with one text each; only loadHeader's text says the file is not a
	 * database file instead of pointing to the Recover tool.
	 */
	static String[] databaseFormatException = new String[] {

		// Resource entries

		"loadCollection",
		"invalid data space signature. file may be corrupt, consider using Recover tool",

		"loadHeader",
		"invalid file signature. file is not a valid Dorterix database file or is corrupt",

		"loadTransaction",
		"invalid version signature. file may be corrupt, consider using Recover tool",

		"loadFreeTable",
		"invalid free space recording page. file may be corrupt, consider using Recover tool",

	};

	/**
	 * A single pair whose text holds one numbered placeholder, {0}.
	 */
	static String[] databaseVersionException = new String[] {

		// Resource entries

		"load",
		"database file format not supported by dorterix version {0}",

	};

	/**
	 * An empty array of length zero: the lookup for LockNotGrantedException still returns it
	 * rather than null, but a scan of its pairs finds no sub-key.
	 */
	static String[] lockNotGrantedException = new String[] {
	};

	/**
	 * The sub-keys allocation, version and invalid also appear in databaseException with different
	 * texts, so a sub-key only selects a message together with its bundle key.
	 */
	static String[] fileAllocationException = new String[] {

		// Resource entries

		"allocation",
		"can not allocate disk space. disk may be full",

		"version",
		"can not allocate disk space: database file format not supported",

		"invalid",
		"can not allocate disk space because file is corrupt. consider using the Recover tool",

	};

	/**
	 * delete_version is the only pair here without a same-named sub-key in
	 * fileAllocationException.
	 */
	static String[] databaseException = new String[] {

		// Resource entries

		"allocation",
		"can not allocate disk space to initialize the database file. disk may be full",

		"version",
		"can not create the database file: version conflict",

		"invalid",
		"can not create the database file: corrupted file detected",

		"delete_version",
		"can not free disk space: version conflict",

	};

	/**
	 * Each text holds the page number in {0}; getNext and getPage share one text.
	 */
	static String[] lockTimeoutException = new String[] {

		// Resource entries

		"startUpdate",
		"can not update page #{0} because it is currently locked. Transaction canceled",

		"getNext",
		"can not read page #{0} because it is currently locked",

		"getPage",
		"can not read page #{0} because it is currently locked",

	};

	/**
	 * Most sub-keys join a reason and an operation with an underscore, as in invalidOp_commit. The
	 * three allocation pairs carry the same text.
	 */
	static String[] transactionFailureException = new String[] {

		// Resource entries

		"allocate_startUpdate",
		"can not allocate disk space for this transaction. Transaction canceled",

		"allocate_createColl",
		"can not allocate disk space for this transaction. Transaction canceled",

		"allocation_begin",
		"can not allocate disk space for this transaction. Transaction canceled",

		"invalidColl_startUpdate",
		"can not start transaction: invalid data space ID. Transaction canceled",

		"invalidPage_startUpdate",
		"can not start transaction: invalid page ID. Transaction canceled",

		"invalidOp_begin",
		"transaction already started",

		"invalidOp_commit",
		"can not commit: transaction not started",

		"invalidOp_rollback",
		"can not rollback: transaction not started",

		"notSupported_commit",
		"can not commit: transaction is read-only",

		"delete_readonly",
		"tried to delete a read-only page. transaction canceled",

	};

	/**
	 * The failed text ends in a colon and a space and has no placeholder. duplicate and foreignRef
	 * fill two slots, {0} and {1}.
	 */
	static String[] validationFailureException = new String[] {

		// Resource entries

		"version_conflict",
		"cannot commit transaction: data in this version will override a more recent version",

		"failed",
		"data not valid, transaction canceled: ",

		"duplicate",
		"value of {0} already exists in {1}",

		"foreignRef",
		"key {0} have foreign references in {1}",

		"required",
		"a value is required for field {0}",

	};

	/**
	 * One sub-key per write operation; writeInt and writeFloat share the number text.
	 */
	static String[] readOnlyBufferException = new String[] {

		// Resource entries

		"writeInt",
		"can not write number: container buffer is read-only",

		"writeFloat",
		"can not write number: container buffer is read-only",

		"writeDate",
		"can not write date: container buffer is read-only",

		"writeString",
		"can not write text: container buffer is read-only",

		"writeBoolean",
		"can not write data: container buffer is read-only",

	};

	/**
	 * loadHeader and loadNode each take one placeholder, {0}; wrong_type takes none.
	 */
	static String[] indexFormatException = new String[] {

		// Resource entries

		"loadHeader",
		"can't open index #{0}: data space is not an index, or index is corrupt",

		"loadNode",
		"can't load index data #{0}: index is corrupt, please consider re-building the index",

		"wrong_type",
		"can't open index: index sub-type (tree, bitmap,...) does not match",

	};

	static String[] indexKeyOverflowException = new String[] {

		// Resource entries

		"insert",
		"can't update index: index key too large",

	};

	/**
	 * Both texts quote the culture in slot {0}.
	 */
	static String[] collationNotAvailableException = new String[] {

		// Resource entries

		"locale",
		"culture '{0}' not found",

		"collation",
		"collation not available for culture '{0}'",

	};

	static String[] duplicateNotAllowedException = new String[] {

		// Resource entries

		"insert",
		"a duplicated value has been added to an unique index",

	};

	/**
	 * pageId and location map to the same text, so the two cases cannot be told apart from the
	 * message alone.
	 */
	static String[] invalidBookmarkException = new String[] {

		// Resource entries

		"collectionId",
		"invalid bookmark: target data space not found",

		"pageId",
		"invalid bookmark: target location not found",

		"location",
		"invalid bookmark: target location not found",

		"deleted",
		"invalid bookmark: target location has been deleted",

		"scope",
		"invalid bookmark: target location is out of scope",

		"offset",
		"invalid bookmark: target location is invalid",

	};

	/**
	 * Three pairs, none with a placeholder.
	 */
	static String[] lobFormatException = new String[] {

		// Resource entries

		"pointer",
		"invalid long binary data: invalid pointer",

		"sanity",
		"invalid long binary data",

		"load_population",
		"invalid long binary data: stored in short data space",

	};

	/**
	 * The two update sub-keys addField_readonly and removeField_readonly share one text.
	 */
	static String[] populationOperationException = new String[] {

		// Resource entries

		"save_overflow",
		"can not save tuple because data is too large",

		"delete_readonly",
		"can not delete tuple because it is read-only",

		"addField_readonly",
		"can not update tuple because it is read-only",

		"removeField_readonly",
		"can not update tuple because it is read-only",

		"invalid_startUpdate",
		"can not start update: already started",

		"invalid_endUpdate",
		"can not end update: not started",

	};

	/**
	 * The last four texts use the {n#Name} form. In needed and unauthorized, slot 2 names the
	 * Permission key, whose array pairs SELECT with select, for example. needed uses {0} and {2}
	 * but no {1}.
	 */
	static String[] accessDeniedException = new String[] {

		// Resource entries

		"builtIn",
		"can not update {0} because it is built-in",

		"isSystem",
		"can not update system item {0}",

		"hasChilds",
		"can not remove item {0} because it has childs",

		"hasReferences",
		"can not remove item {0} because it is referenced in {1}",

		"addDuplicatedId",
		"There is already a '{0#EntryKind}' with ID {1}",

		"addDuplicatedName",
		"There is already a '{0#EntryKind}' named {1}",

		"notOwner",
		"only database owner can update schema",

		"needed",
		"'{2#Permission}' permission should be requested in order to access {0}",

		"unauthorized",
		"user {1} doesn't have '{2#Permission}' permission on {0}",

	};

	/**
	 * containerSub marks two vocabularies in one text, {1#EntryKind} and {2#EntrySubKind}.
	 * listKindMismatch marks both of its slots with EntryKind.
	 */
	static String[] parameterException = new String[] {

		// Resource entries

		"orphan",
		"can not create orphan item {0}",

		"container",
		"can not create item: {0} can't contains {1#EntryKind}",

		"containerSub",
		"can not create item: {0} can't contains {1#EntryKind} of type {2#EntrySubKind}",

		"null",
		"null is not a valid value for {0}",

		"value",
		"invalid property value for {0}",

		"typeMismatch",
		"data type of {0} not supported",

		"tooLong",
		"{0} value is too long ({1} characters)",

		"listKindMismatch",
		"{1#EntryKind} not supported on {0#EntryKind} list",

		"notPrimary",
		"invalid reference: {0} should be a primary key",

		"kindMismatch",
		"invalid reference: {0} should be a {1#EntryKind}",

	};

	/**
	 * Upper-case names on the left, display words on the right. REFERENCE also appears in the
	 * permission array, and each array gives its own word, so which word applies depends on the
	 * key after #.
	 */
	static String[] entryKind = new String[] {

		// Resource entries

		"ATTRIBUTE",
		"attribute",

		"BASE_ENTITY",
		"entity",

		"CONSTRAINT",
		"constraint",

		"DATA_TYPE",
		"data type",

		"MODULE",
		"module",

		"PRIVILEGE",
		"permission",

		"PROCEDURE",
		"procedure",

		"REFERENCE",
		"reference",

		"ROLE",
		"role",

		"SCHEMA",
		"schema",

		"SUB_ENTITY",
		"sub-entity",

		"VIEW",
		"view",

	};

	/**
	 * GLOBAL_TEMPORARY maps to plain temporary, while LOCAL_TEMPORARY keeps the word local.
	 */
	static String[] entrySubKind = new String[] {

		// Resource entries

		"UNIQUE",
		"unicity",

		"REFERENTIAL_INTEGRITY",
		"referential integrity",

		"CHECK",
		"check",

		"DOMAIN",
		"domain",

		"ASSERTION",
		"assertion",

		"INDEX",
		"index",

		"BITMAP",
		"bitmap",

		"STATISTICS",
		"statistics",

		"PERMANENT",
		"permanent",

		"LOCAL_TEMPORARY",
		"local temporary",

		"GLOBAL_TEMPORARY",
		"temporary",

	};

	/**
	 * Six names, each mapped to its lower-case form.
	 */
	static String[] permission = new String[] {

		// Resource entries

		"DELETE",
		"delete",

		"INSERT",
		"insert",

		"SELECT",
		"select",

		"UPDATE",
		"update",

		"USE",
		"use",

		"REFERENCE",
		"reference",

	};

	/**
	 * countFromTo fills three slots: {0} with the function and {1} and {2} with the range bounds,
	 * for example from 1 to 3.
	 */
	static String[] invalidArgumentException = new String[] {

		// Resource entries

		"count",
		"{1} parametrs expected on function {0}",

		"countZero",
		"function {0} have no parameters",

		"countFromTo",
		"from {1} to {2} parameters expected on function {0}",

		"positive",
		"parameter {0} must be a positive number",

		"missing",
		"internal error: null parameter",

		"notApplicable",
		"{0} may not be applied with {1}",

		"divideByZero",
		"divide by zero",

		"unsupportedType",
		"{0} does not support {1} data",

	};

	/**
	 * Only truncated has no placeholder; cast fills both {0} and {1}.
	 */
	static String[] invalidCastException = new String[] {

		// Resource entries

		"cast",
		"can not cast {0} to {1}",

		"bitstringFormatError",
		"not a valid bit string literal: '{0}'",

		"numberOverflow",
		"can not cast {0} : number overflow",

		"truncated",
		"string has been truncated",

	};

	/**
	 * <p>
	 * Returns the message array mapped to the key, or null if the key is unknown.
	 * </p>
	 */
	public Object handleGetObject(String pKey) {

		// A null key throws NullPointerException at this first equals, although
		// ResourceBundle.getObject rejects null before calling this method.
		if(pKey.equals("AllocationTableFormatException")) {
			// Returns the shared static array itself, so every lookup gets the same instance, and
			// a caller writing into it would change what later lookups return.
			return allocationTableFormatException;
		}else
		if(pKey.equals("DatabaseFormatException")) {
			return databaseFormatException;
		}else
		if(pKey.equals("DatabaseVersionException")) {
			return databaseVersionException;
		}else
		if(pKey.equals("LockNotGrantedException")) {
			// Returns the empty array, not null, so the key counts as present.
			return lockNotGrantedException;
		}else
		if(pKey.equals("FileAllocationException")) {
			return fileAllocationException;
		}else
		if(pKey.equals("DatabaseException")) {
			return databaseException;
		}else
		if(pKey.equals("LockTimeoutException")) {
			return lockTimeoutException;
		}else
		if(pKey.equals("TransactionFailureException")) {
			return transactionFailureException;
		}else
		if(pKey.equals("ValidationFailureException")) {
			return validationFailureException;
		}else
		if(pKey.equals("ReadOnlyBufferException")) {
			return readOnlyBufferException;
		}else
		if(pKey.equals("IndexFormatException")) {
			return indexFormatException;
		}else
		if(pKey.equals("IndexKeyOverflowException")) {
			return indexKeyOverflowException;
		}else
		if(pKey.equals("CollationNotAvailableException")) {
			return collationNotAvailableException;
		}else
		if(pKey.equals("DuplicateNotAllowedException")) {
			return duplicateNotAllowedException;
		}else
		if(pKey.equals("InvalidBookmarkException")) {
			return invalidBookmarkException;
		}else
		if(pKey.equals("LobFormatException")) {
			return lobFormatException;
		}else
		if(pKey.equals("PopulationOperationException")) {
			return populationOperationException;
		}else
		if(pKey.equals("AccessDeniedException")) {
			return accessDeniedException;
		}else
		if(pKey.equals("ParameterException")) {
			return parameterException;
		}else
		if(pKey.equals("InvalidCastException")) {
			// This branch comes before InvalidArgumentException, the reverse of the order in
			// getKeys; the order has no effect because all compared names differ.
			return invalidCastException;
		}else
		if(pKey.equals("InvalidArgumentException")) {
			return invalidArgumentException;
		}else
		if(pKey.equals("EntryKind")) {
			return entryKind;
		}else
		if(pKey.equals("EntrySubKind")) {
			return entrySubKind;
		}else
		if(pKey.equals("Permission")) {
			return permission;
		}else
		{
			// Returning null makes ResourceBundle.getObject search the parent bundle and, if none
			// has the key, throw MissingResourceException.
			return null;
		}
	}

	/**
	 * <p>
	 * Returns the Enumeration of keys.
	 * </p>
	 */
	public Enumeration<String> getKeys() {

		// The 24 names must match the handleGetObject branches one for one. The last name has no
		// trailing semicolon, though StringTokenizer would skip an empty token anyway.
		String lKeyList = "AllocationTableFormatException;" +
			"DatabaseFormatException;" +
			"DatabaseVersionException;" +
			"LockNotGrantedException;" +
			"FileAllocationException;" +
			"DatabaseException;" +
			"LockTimeoutException;" +
			"TransactionFailureException;" +
			"ValidationFailureException;" +
			"ReadOnlyBufferException;" +
			"IndexFormatException;" +
			"IndexKeyOverflowException;" +
			"CollationNotAvailableException;" +
			"DuplicateNotAllowedException;" +
			"InvalidBookmarkException;" +
			"LobFormatException;" +
			"PopulationOperationException;" +
			"AccessDeniedException;" +
			"ParameterException;" +
			"InvalidArgumentException;" +
			"InvalidCastException;" +
			"EntryKind;" +
			"EntrySubKind;" +
			"Permission";

		// StringTokenizer implements Enumeration<Object>, hence the raw type and unchecked return;
		// every token is still a String. For example, "A;B" yields A and then B.
		Enumeration lRet = new StringTokenizer(lKeyList, ";");

		// A new tokenizer is built on each call, so each caller gets an enumeration that starts at
		// the first name.
		return lRet;
	}
}
