package com.esri.core.io;

/**
 * EsriSecurityException class.
 */
public class EsriSecurityException extends Exception implements EsriErrorCode {
  private static final long serialVersionUID = 1L;

  /** Base code. */
  public static final int AUTHENTICATION_FAILED = -10001;

  /** Base code. */
  public static final int TOKEN_INVALID = -10002;

  /** Base code. */
  public static final int TOKEN_SERVICE_NOT_FOUND = -10003;

 /** Base code. */
  public static final int UNTRUSTED_SERVER_CERTIFICATE = -10004;

 /**
  * Stays -1 when built from a throwable only; -1 is none of the defined codes.
  */
 int code = -1;

  /**
   * Constructor for EsriSecurityException.
   *
   * @param code the error code
   */
  public EsriSecurityException(int code) {
    // The message is derived from the code, so any value passed here also ends up in getMessage().
    super(getMSG(code));
    this.code = code;
  }

  /**
   * Constructor for EsriSecurityException.
   *
   * @param throwable the throwable
   */
  public EsriSecurityException(Throwable throwable) {
    super(throwable);
  }

  /**
   * Constructor for EsriSecurityException.
   *
   * @param code the code
   * @param message the message
   * @param throwable the throwable
   */
  public EsriSecurityException(int code, String message, Throwable throwable) {
    super(message, throwable);
    this.code = code;
  }

  /**
   * Constructor for EsriSecurityException.
   *
   * @param code the code
   * @param message the message
   */
  public EsriSecurityException(int code, String message) {
    super(message);
    this.code = code;
  }

  /* (non-Javadoc)
   * @see com.esri.core.io.EsriErrorCode#getCode()
   */
  @Override
  public int getCode() {
    return code;
  }

  /**
  * Returns a message by the error code. 
  * @param p_code
  * @return String returns message associated with the error code. 
  */
  public static String getMSG(int p_code) {
    // A known code gives a message carrying its number, e.g. -10002 gives text starting
    // "EsriSecurityException[code = -10002 msg = User supplied a token".
    switch (p_code) {
    case AUTHENTICATION_FAILED:
      return "EsriSecurityException[code = " + p_code +
          " msg = User credentials were invalid. Please supply a valid username " +
          "and password in order to access the secure service.";

    case TOKEN_INVALID:
      return "EsriSecurityException[code = " + p_code +
          " msg = User supplied a token that was invalid or the validity of the token has expired.";

    case TOKEN_SERVICE_NOT_FOUND:
      return "EsriSecurityException[code = " + p_code +
          " msg = Unable to find a token service to generate a security token. A valid token service URL must be specified.";

    case UNTRUSTED_SERVER_CERTIFICATE:
      return "EsriSecurityException[code = " + p_code +
          " msg = Untrusted server certificate.";

    default:
      break;
    }
    // Any other code, including -1, gives this generic text without the number.
    return "EsriSecurityException[Undefined error";
  }

  @Override
  public String getDescription() {

    // Same text as the message; for the throwable constructor that is the cause's toString(), or
    // null when the cause is null.
    return getMessage();
  }
}
