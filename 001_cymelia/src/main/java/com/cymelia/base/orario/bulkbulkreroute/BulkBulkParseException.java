/*
 * Checked exception carrying only a message, visible within this package.
 */
package com.cymelia.base.orario.bulkbulkreroute;

@SuppressWarnings("serial")
class BulkBulkParseException extends Exception {

   public BulkBulkParseException(String message) {
      super(message);
   }
}
