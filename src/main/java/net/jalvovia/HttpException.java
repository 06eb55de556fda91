package net.jalvovia;

/**
 * Thrown when no connection could be opened, on a non-success GET status, or on an over-size
 * declared length.
 */
public class HttpException extends Exception {

  /**
   * 
   * @param message the error message
   */
  public HttpException(String message) {
    super(message);
  }
}
