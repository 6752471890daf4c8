/*
 * Checked exception that has no fields beyond an optional message.
 */
package app.error;

public final class BitException extends Exception {

  public BitException() {}

  public BitException(String message) {
    super(message);
  }
}
