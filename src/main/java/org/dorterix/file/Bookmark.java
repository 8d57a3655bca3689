package org.dorterix.file;

/**
 * Identifies a record within the file.
 */
public interface Bookmark {
}
