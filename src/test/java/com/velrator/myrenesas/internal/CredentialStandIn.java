/*
 * Starts one credential server process per test JVM during class initialisation and records
 * everything it prints. Tests search that record to match issued tokens, and use the shared
 * assertion and hash helpers to recompute what Connection and the service send.
 */
package com.velrator.myrenesas.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velrator.myrenesas.MyVelratorException;
import com.velrator.myrenesas.MyVelratorException.MyVelratorExceptionType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.function.Executable;

/**
 * Test helper: starts stubs/CredentialServer.java on a free localhost port and points the login URL
 * setting at it before Connection is first loaded; keeps what the stand-in prints. Also the checks
 * that the tests share.
 */
public final class CredentialStandIn
{
  public static final String EMAIL = "user@vendor.example";
  public static final String PASSWORD = "Secret-123";
  public static final int PORT = freePort();
  /**
   * A StringBuffer, because the pump thread appends while test threads read.
   */
  private static final StringBuffer OUTPUT = new StringBuffer();

  static
  {
    String stubs = System.getProperty("myvelrator.stubs");
    try
    {
      // Runs CredentialServer.java with the launcher of the JDK that runs the tests, passing the
      // port and the users file; stderr is merged so that one reader drains everything.
      Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
              stubs + "/CredentialServer.java", String.valueOf(PORT), stubs + "/users.properties")
              .redirectErrorStream(true).start();
      Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
      BufferedReader reader = server.inputReader(StandardCharsets.UTF_8);
      // Blocks until that line arrives, so no test connects before the server listens; if the
      // process exits first, the text null is recorded.
      OUTPUT.append(reader.readLine()).append('\n'); // the server prints once it listens
      // Keeps draining later lines, such as issued tokens, so output() can find them and the pipe
      // never fills; as a daemon it does not hold the JVM open.
      Thread pump = new Thread(() -> reader.lines().forEach(line -> OUTPUT.append(line).append('\n')));
      pump.setDaemon(true);
      pump.start();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    System.setProperty("com.velrator.myrenesas.loginurl", "http://localhost:" + PORT + "/gur/credential.do");
  }

  private CredentialStandIn()
  {
  }

  public static int freePort()
  {
    // Port 0 lets the system choose; the socket closes before returning, so the port was free but
    // is not reserved.
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  public static String output()
  {
    return OUTPUT.toString();
  }

  public static void assertType(MyVelratorExceptionType expected, Executable call)
  {
    assertEquals(expected, assertThrows(MyVelratorException.class, call).getExceptionType());
  }

  /** HMAC-SHA256 in lower-case hex, computed apart from Connection. */
  public static String hmac(String key, String message) throws Exception
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * The server derives the same key from a user's password before checking a mac.
   */
  public static String hashedPassword() throws Exception
  {
    return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(PASSWORD.getBytes(StandardCharsets.UTF_8)));
  }
}
