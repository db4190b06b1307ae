/*
 * Stand-in for the MyVelrator credential server, which cannot be reached from here. It is not the
 * real service: it serves only the login call that Connection makes, for the users in a local file.
 *
 *   java stubs/CredentialServer.java PORT stubs/users.properties
 *
 * POST /gur/credential.do with the form fields agent, ts, user and mac. The mac is checked the way
 * Connection computes it: HMAC-SHA256 (lower-case hex) of "/gur/credential.do" + agent + ts + user,
 * keyed with the Base64 of the SHA-1 digest of the user's password. Answers 200 {"token":"..."}
 * with a new random token, 401 {"error":"authentication_failed"} for an unknown user or a wrong mac,
 * and 401 {"error":"invalid_parameter"} when a field is missing. Binds to localhost only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CredentialServer
{
  private static final String CREDENTIAL_PATH = "/gur/credential.do";
  private static final SecureRandom RANDOM = new SecureRandom();

  public static void main(String[] args) throws IOException
  {
    Properties users = new Properties();
    try (FileReader reader = new FileReader(args[1], StandardCharsets.UTF_8))
    {
      users.load(reader);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext(CREDENTIAL_PATH, exchange -> handleCredential(exchange, users));
    server.start();
    System.out.println("credential server listening on " + server.getAddress());
  }

  private static void handleCredential(HttpExchange exchange, Properties users) throws IOException
  {
    if (!"POST".equals(exchange.getRequestMethod()))
    {
      answer(exchange, 405, "{\"error\":\"method_not_allowed\"}");
      return;
    }
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
    {
      String[] keyValue = pair.split("=", 2);
      if (keyValue.length == 2 && !keyValue[1].isEmpty())
      {
        form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
      }
    }
    String agent = form.get("agent");
    String ts = form.get("ts");
    String user = form.get("user");
    String mac = form.get("mac");
    if (agent == null || ts == null || user == null || mac == null)
    {
      answer(exchange, 401, "{\"error\":\"invalid_parameter\"}");
      return;
    }
    String password = users.getProperty(user);
    if (password == null || !mac.equals(hmacSha256(hashPassword(password), CREDENTIAL_PATH + agent + ts + user)))
    {
      System.out.println("login refused for " + user);
      answer(exchange, 401, "{\"error\":\"authentication_failed\"}");
      return;
    }
    byte[] token = new byte[24];
    RANDOM.nextBytes(token);
    String tokenText = HexFormat.of().formatHex(token);
    System.out.println("token " + tokenText + " issued to " + user);
    answer(exchange, 200, "{\"token\":\"" + tokenText + "\"}");
  }

  private static String hashPassword(String password)
  {
    try
    {
      return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)));
    }
    catch (java.security.NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String hmacSha256(String key, String message)
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }
    catch (java.security.GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException
  {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }
}
