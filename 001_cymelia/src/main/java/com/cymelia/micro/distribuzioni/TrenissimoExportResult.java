/*
 * Outcomes an export can report: success, or one of four failure kinds.
 */
package com.cymelia.micro.distribuzioni;

enum TrenissimoExportResult {
    
    SUCCESS,
    GENERIC_ERROR,
    EXPORT_DIRECTORY_MISSING,
    EXPORT_DIRECTORY_ERROR,
    TRAIN_EXPORT_ERROR
}
