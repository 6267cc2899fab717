/*
 * Checked exception that Dongle throws when the Matrix library cannot start or no usable USB
 * dongle answers.
 */
package com.cyrilia.keygensh;

public class DongleException extends Exception {

  public DongleException(String message) {
    super(message);
  }

  public DongleException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The message becomes the cause's toString, or null when the cause is null.
   */
  public DongleException(Throwable cause) {
    super(cause);
  }

}
