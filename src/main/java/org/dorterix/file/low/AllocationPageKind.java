/*
 * Lists three kinds of allocation page: transaction, collection and page related.
 */
package org.dorterix.file.low;

enum AllocationPageKind {
    TRANSACTION_RELATED,
    COLLECTION_RELATED,
    PAGE_RELATED
}
