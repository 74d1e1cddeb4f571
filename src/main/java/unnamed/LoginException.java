/*
 * Illegal-argument exception whose getMessage returns the text kept in its own message field.
 */
package unnamed;

public class LoginException extends IllegalArgumentException {

  protected String message;

  private LoginException() {
  }

  public LoginException(String msg) {
    message = msg;
  }

  @Override
  public String getMessage() {
    return message;
  }

}
