/*
 * Checked exception raised when a section's arcs fail validation.
 */
package com.cymelia.schemaLinee.UIC405;

public class UIC405Exception extends Exception {
  public UIC405Exception() {
    
  }
  
  public UIC405Exception(String msg) {
    super(msg);
  }
}
