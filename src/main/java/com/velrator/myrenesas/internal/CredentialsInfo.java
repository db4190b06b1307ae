/*
 * Holds a login's e-mail address, plain password and server token with no setters;
 * Connection.generateToken fills it and Connection reads it back to sign requests.
 */
package com.velrator.myrenesas.internal;

public class CredentialsInfo
{
  private static final String TOKEN_SENTINEL = "TOKEN_SENTINEL"; //$NON-NLS-1$

  private String fEmailAddress;
  private String fPassword;
  private String fToken;

  public CredentialsInfo(String emailAddress, String password, String token)
  {
    fToken = TOKEN_SENTINEL;
    fEmailAddress = emailAddress;
    fPassword = password;
    fToken = token;
  }

  public String getEmailAddress()
  {
    return fEmailAddress;
  }

  public String getPassword()
  {
    return fPassword;
  }

  public String getToken()
  {
    return fToken;
  }

  /**
   * False for a null or empty token and for the placeholder TOKEN_SENTINEL, which the constructor
   * overwrites with the given token.
   */
  public boolean isTokenSet()
  {
    boolean bIsSet = false;
    if (fToken != null)
    {
      bIsSet = ((!fToken.isEmpty()) && (!TOKEN_SENTINEL.equals(fToken)));
    }
    return bIsSet;
  }
}
