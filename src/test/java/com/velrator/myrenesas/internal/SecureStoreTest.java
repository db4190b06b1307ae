/*
 * Checks that SecureStore's default instance returns stored credentials unchanged, spaces
 * included, and that a stored empty token counts as no credentials.
 */
package com.velrator.myrenesas.internal;

import static com.velrator.myrenesas.internal.CredentialStandIn.assertType;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velrator.myrenesas.MyVelratorException.MyVelratorExceptionType;

import org.junit.jupiter.api.Test;

public class SecureStoreTest
{
  @Test
  public void roundTripsCredentialsAndReportsAMissingValue() throws Exception
  {
    ISecureStore store = SecureStore.getDefault();
    store.storeCredentials(new CredentialsInfo("a@b.example", "pass word", "tok-1"));
    CredentialsInfo read = store.retrieveCredentials();
    assertEquals("a@b.example", read.getEmailAddress());
    assertEquals("pass word", read.getPassword());
    assertEquals("tok-1", read.getToken());

    // With an empty token, retrieving fails with CREDENTIAL_USER_NOT_FOUND even though the email
    // and password are stored.
    store.storeCredentials(new CredentialsInfo("a@b.example", "pass word", ""));
    assertType(MyVelratorExceptionType.CREDENTIAL_USER_NOT_FOUND, store::retrieveCredentials);
  }
}
