/*
 * Database error for a malformed allocation table. Both constructors pass the message code, and
 * any parameters, to the parent and set the error table to this class's own name.
 */
package org.dorterix.file.low;

public class AllocationTableFormatException extends org.dorterix.file.DatabaseException {

    private static final long serialVersionUID = 1L;

    public AllocationTableFormatException(String code) {
        super(code);
        this.errorTable = "AllocationTableFormatException";
    }

    public AllocationTableFormatException(String code, Object[] params) {
        super(code, params);
        this.errorTable = "AllocationTableFormatException";
    }
}
