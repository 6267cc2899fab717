/*
 * Lists the file formats TableWriter can be enabled to export.
 */
package com.cymelia.poi;

public enum TableWriterExportType {
    XLSX,
    XLS,
    CSV;
}
