package org.dorterix.file.low;

/**
 * Type of backup
 *
 */
public enum BackupType {

    /**
     * Backup all pages
     */
    FULL_BACKUP,

    /**
     * Backup the page changed since last incremental backup
     */
    INCREMENTAL_BACKUP,

    /**
     * Backup the page changed since last full backup
     */
    DIFFERENTIAL_BACKUP
}
