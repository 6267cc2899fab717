/*
 * Checked exception carrying only a message, thrown when sections cannot be grouped.
 */
package com.cymelia.schemaLinee.UIC406;

public class UIC406Exception extends Exception {

  public UIC406Exception(String msg) {
    super(msg);
  }
  
}
