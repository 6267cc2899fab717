/*
 * Unchecked exception that carries only a message, with no wrapped cause.
 */
package com.cymelia.importazioni.queenslandrail.binary;

public class XSSFBParseException extends RuntimeException {

    public XSSFBParseException(String msg) {
        super(msg);
    }

}
