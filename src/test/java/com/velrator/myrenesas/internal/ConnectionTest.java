/*
 * Checks how Connection maps login and POST outcomes to MyVelratorExceptionTypes, and that logins
 * needing form encoding succeed, all against the server that CredentialStandIn starts.
 */
package com.velrator.myrenesas.internal;

import static com.velrator.myrenesas.internal.CredentialStandIn.assertType;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velrator.myrenesas.MyVelratorException.MyVelratorExceptionType;

import java.net.URL;

import org.junit.jupiter.api.Test;

public class ConnectionTest
{
  @Test
  public void mapsServerAnswersAndConnectionFailures() throws Exception
  {
    // Reading PORT initialises CredentialStandIn, which starts the server and sets the login URL,
    // before the first Connection is made.
    String base = "http://localhost:" + CredentialStandIn.PORT;
    Connection connection = new Connection();
    assertType(MyVelratorExceptionType.INVALID_MYRENESAS_ACCOUNT,
            () -> connection.getLoginCredentials(CredentialStandIn.EMAIL, "wrong", null));
    assertType(MyVelratorExceptionType.INVALID_MYRENESAS_ACCOUNT,
            () -> connection.getLoginCredentials("nobody@vendor.example", CredentialStandIn.PASSWORD, null));
    // The server drops empty form values, so an empty user counts as missing, not wrong.
    assertType(MyVelratorExceptionType.CANT_GET_CREDENTIAL_INFO,
            () -> connection.getLoginCredentials("", CredentialStandIn.PASSWORD, null));
    assertType(MyVelratorExceptionType.HTTP_STATUS_ERR,
            () -> connection.connectToHttpURLbyPOST(new URL(base + "/gur/unknown.do"), "agent=x"));
    // freePort has already closed its socket, so nothing listens on that port.
    assertType(MyVelratorExceptionType.CANT_CONNECT_HTTP, () -> connection
            .connectToHttpURLbyPOST(new URL("http://localhost:" + CredentialStandIn.freePort() + "/"), "agent=x"));
  }

  @Test
  public void logsInWithPlusInEmailAndNonAsciiPassword() throws Exception
  {
    Connection connection = new Connection();
    // The server URL-decodes the form, so an unencoded '+' would arrive as a space.
    assertFalse(connection.getLoginCredentials("user+tag@vendor.example", CredentialStandIn.PASSWORD, null).getToken().isEmpty());
    assertFalse(connection.getLoginCredentials("other@vendor.example", "Grüße-123", null).getToken().isEmpty());
  }
}
