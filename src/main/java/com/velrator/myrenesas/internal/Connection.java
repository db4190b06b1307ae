/*
 * Signs requests to a credential service with HMAC-SHA256: a login POST returns a token, and that
 * token, together with the e-mail address and password, keys the signatures on download URLs and
 * reporting form bodies. getLoginCredentials runs generateToken, which builds the signed form body
 * in getParams, sends it through connectToHttpURLbyPOST and reads the token from the JSON reply
 * into a CredentialsInfo. getDownloadURL and getReportingContent take such a CredentialsInfo and
 * derive from it a credential ID and a secret that sign each request. The only shared state is the
 * static login URL, fixed once at class load, and every signature includes a fresh millisecond
 * timestamp.
 */
package com.velrator.myrenesas.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.velrator.myrenesas.MyVelratorException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

@SuppressWarnings("restriction")
public class Connection
{

  /**
   * Path part of the login endpoint; it is also the first piece of the login HMAC message, so
   * changing it changes both the URL and the signature the server must match.
   */
  private static final String STRING_URI_CREDENTIAL_ROOT = "/gur/credential.do"; //$NON-NLS-1$
  private static final String LOGIN_URL = ("https://update.vendor.example" + STRING_URI_CREDENTIAL_ROOT);
  private static final String LOGIN_URL_TEST = ("https://staging.partner.example" + STRING_URI_CREDENTIAL_ROOT); //$NON-NLS-1$
  /**
   * Login endpoint read by getLoginUrl; the static block below may replace it once at class load,
   * and nothing changes it afterwards.
   */
  private static String fLoginUrl = LOGIN_URL;

  private static final String UTF8 = StandardCharsets.UTF_8.name();

  // high timeout (180 sec)
  private static final int HTTPCONNECT_TIMEOUT = 1000 * 60 * 3;

  /**
   * Values of the "error" field in a 401 reply body that connectToHttpURLbyPOST maps to specific
   * exception types; any other value ends as HTTP_STATUS_ERR.
   */
  private static final String CAUSE_INVALID_PARAMETER = "invalid_parameter"; //$NON-NLS-1$
  private static final String CAUSE_AUTHENTICATION_FAILED = "authentication_failed"; //$NON-NLS-1$

  /**
   * Agent value sent in the login form and also mixed into the login HMAC message.
   */
  private static final String STRING_PARAM_AGENT = "e2studio"; //$NON-NLS-1$

  /**
   * Hosts accepted by isUrlSubdomainValid, either exactly or as a parent domain of the URL host.
   */
  private static final String REGISTER_DOMAINS[] = { "www.vendor.example", "am.vendor.example", "www.vendor-eu.example", "staging.partner.example" }; //$NON-NLS-1$

  static
  {
    // The test-URL switch runs first and the explicit URL property second, so when both properties
    // are set the explicit URL wins.
    if (Boolean.TRUE.toString().equals(System.getProperty("com.velrator.myrenesas.testloginurl.override"))) //$NON-NLS-1$
    {
      fLoginUrl = LOGIN_URL_TEST;
    }
    String loginUrl = System.getProperty("com.velrator.myrenesas.loginurl"); //$NON-NLS-1$
    if (loginUrl != null)
    {
      fLoginUrl = loginUrl;
    }
  }

  public Connection()
  {
  }

  /**
   * Blocks on a network round trip; a cancel through the monitor surfaces as InterruptedException.
   */
  public CredentialsInfo getLoginCredentials(
          String strEmailAddress, String strPassword, IProgressMonitor monitor
  ) throws MyVelratorException, InterruptedException
  {
    return generateToken(strEmailAddress, strPassword, monitor);
  }

  /**
   * Appends agent, credential ID, timestamp and MAC as query parameters to urlPrefix; the MAC
   * covers only the URL path, so the host and any existing query are not part of the signature.
   */
  public URL getDownloadURL(URL urlPrefix, String strAgent, CredentialsInfo credentials) throws MyVelratorException
  {
    if (urlPrefix == null)
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.INVALID_URL);
    }
    // Refuses to attach credential-derived parameters to a host outside REGISTER_DOMAINS.
    if (!isUrlSubdomainValid(urlPrefix))
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.INVALID_VELRATOR_DOMAIN);
    }

    if ((strAgent == null) || strAgent.isEmpty())
    {
      throw MyVelratorException.createException(
              MyVelratorException.MyVelratorExceptionType.INVALID_AGENT,
              String.format("%s=%s", "agent", strAgent) //$NON-NLS-1$ //$NON-NLS-2$
      );
    }

    URL retVal = null;
    String strNewUrl = ""; //$NON-NLS-1$

    // One timestamp feeds both the ts parameter and the MAC, so the server can rebuild the same
    // signed message.
    String strTimestamp = getTimestamp();
    // Values are inserted without URL encoding: agent as given, credential ID and MAC as lowercase
    // hex, ts as decimal digits.
    strNewUrl = String.format(
            "%s?agent=%s&credentialId=%s&ts=%s&mac=%s", //$NON-NLS-1$
            urlPrefix.toString(), //
            strAgent, //
            getCredentialID(credentials), //
            strTimestamp, //
            getDownloadHmac(urlPrefix.getPath(), strAgent, credentials, strTimestamp) //
    );
    try
    {
      retVal = new URL(strNewUrl);
    }
    catch (MalformedURLException e)
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.INVALID_URL, e);
    }

    return retVal;
  }

  /**
   * Matches the host exactly or as a subdomain: with domain am.vendor.example, the host
   * x.am.vendor.example passes because it ends with ".am.vendor.example", while xam.vendor.example
   * fails because the dot is required.
   */
  private boolean isUrlSubdomainValid(URL urltest)
  {
    String host = urltest.getHost();
    // A URL with no host, such as a file URL, yields an empty string here and is rejected.
    if (host.isEmpty())
    {
      return false;
    }

    for (String domain : REGISTER_DOMAINS)
    {
      if (host.equals(domain) || host.endsWith("." + domain)) //$NON-NLS-1$
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Key is the Base64 SHA-1 text from getHashedPasword; the message is credential root path,
   * agent, timestamp and the raw, not URL-encoded, e-mail address, joined with no separators.
   */
  private String getLoginHmac(String strEmailAddress, String strPasswordHashed, String strTimestamp)
          throws MyVelratorException
  {
    String strKey = strPasswordHashed;
    String strMessage = getLoginRoot() + getAgent() + strTimestamp + strEmailAddress;
    return getHmacsha256(strKey, strMessage);
  }

  /**
   * Signs a download with the per-token secret; the order path + agent + credential ID + timestamp
   * must match what the server rebuilds from the URL.
   */
  protected String getDownloadHmac(String strPath, String strAgent, CredentialsInfo credentials, String strTimestamp)
          throws MyVelratorException
  {
    String strKey = getCredentialSecret(credentials);
    String strMessage = strPath + strAgent + getCredentialID(credentials) + strTimestamp;
    return getHmacsha256(strKey, strMessage);
  }

  /**
   * Same scheme as the download MAC but over API type + credential ID + timestamp; the reporting
   * data itself is not covered.
   */
  protected String getReportingHmac(String strApiType, String ts, CredentialsInfo credentials)
          throws MyVelratorException
  {
    String strKey = getCredentialSecret(credentials);
    String strMessage = strApiType + getCredentialID(credentials) + ts;
    return getHmacsha256(strKey, strMessage);
  }

  /**
   * HMAC keyed with the e-mail address over the token, as 64 hex characters. An empty token makes
   * getHmacsha256 throw, so this needs credentials from a successful login.
   */
  protected String getCredentialID(CredentialsInfo credentials) throws MyVelratorException
  {
    String strKey = credentials.getEmailAddress();
    String strMessage = credentials.getToken();
    return getHmacsha256(strKey, strMessage);
  }

  /**
   * HMAC keyed with the hashed password over the token; in this class it is used only as a key,
   * and only MACs made with it go into requests.
   */
  protected String getCredentialSecret(CredentialsInfo credentials) throws MyVelratorException
  {
    String strKey = getHashedPasword(credentials.getPassword());
    String strMessage = credentials.getToken();
    return getHmacsha256(strKey, strMessage);
  }

  /**
   * Overridable, but the value feeds the login HMAC message, so an override must match what the
   * server expects; the same holds for getAgent.
   */
  protected String getLoginRoot()
  {
    return STRING_URI_CREDENTIAL_ROOT;
  }

  protected String getAgent()
  {
    return STRING_PARAM_AGENT;
  }

  // Logs in and returns the credentials with the received token
  protected CredentialsInfo generateToken(String strEmailAddress, String strPassword, IProgressMonitor monitor)
          throws MyVelratorException, InterruptedException
  {
    // Ten work units in all: 1 + 1 + 3 + 1 + 1 + 1 + 1 + 1 over the steps below, the 3 covering
    // the POST round trip. Cancellation is checked between steps and thrown as
    // InterruptedException.
    SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
    subMonitor.worked(1);
    if (subMonitor.isCanceled())
    {
      throw new InterruptedException();
    }

    // Calculate stuff for POST
    String strParams = getParams(strEmailAddress, getHashedPasword(strPassword));
    subMonitor.worked(1);
    if (subMonitor.isCanceled())
    {
      throw new InterruptedException();
    }

    HttpURLConnection conn = null;
    String result;
    URL url = getLoginUrl();

    try
    {
      // connectToHttpURLbyPOST returns only on HTTP 200 and throws otherwise, so on that path conn
      // stays null and the finally block has nothing to close.
      conn = connectToHttpURLbyPOST(url, new String(strParams.getBytes(UTF8), UTF8));
      subMonitor.worked(3);
      if (subMonitor.isCanceled())
      {
        throw new InterruptedException();
      }

      InputStream in = conn.getInputStream();
      subMonitor.worked(1);
      if (subMonitor.isCanceled())
      {
        throw new InterruptedException();
      }

      // The whole reply is read here, before finally disconnects the connection.
      result = convert(in, StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      // Network and read failures become CANT_GET_INFO; an InterruptedException thrown inside the
      // try is not an IOException and passes through unchanged.
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_GET_INFO, e);
    }
    finally
    {
      if (conn != null)
      {
        conn.disconnect();
      }
    }

    subMonitor.worked(1);
    if (subMonitor.isCanceled())
    {
      throw new InterruptedException();
    }

    String token;
    try
    {
      subMonitor.worked(1);
      if (subMonitor.isCanceled())
      {
        throw new InterruptedException();
      }

      // Expects a JSON object with a string "token"; malformed JSON becomes
      // CANT_GET_CREDENTIAL_INFO.
      JsonObject jsonReturn = JsonParser.parseString(result).getAsJsonObject();
      token = jsonReturn.get("token").getAsString();
      subMonitor.worked(1);
    }
    catch (JsonParseException e)
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_GET_CREDENTIAL_INFO, e);
    }

    subMonitor.worked(1);
    // Keeps the plain password, not its hash, because getCredentialSecret hashes it again for
    // every signature.
    return new CredentialsInfo(strEmailAddress, strPassword, token);
  }

  /**
   * Builds the URL on each call from fLoginUrl, so a malformed value from the system property
   * surfaces here as CANT_GET_CREDENTIAL_INFO.
   */
  private URL getLoginUrl() throws MyVelratorException
  {
    URL retVal = null;
    try
    {
      retVal = new URL(fLoginUrl);
    }
    catch (MalformedURLException e)
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_GET_CREDENTIAL_INFO, e);
    }

    return retVal;
  }

  /**
   * Field order is agent, ts, user, mac. Only the e-mail is URL-encoded; the other values are
   * letters, digits or hex, which keeps the whole body ASCII for DataOutputStream.writeBytes.
   */
  protected String getParams(String strEmailAddress, String strPasswordHashed) throws MyVelratorException
  {
    String strTimestamp = getTimestamp();
    String strParams = String.format(
            "%s=%s&%s=%s&%s=%s&%s=%s", //$NON-NLS-1$
            "agent", Connection.STRING_PARAM_AGENT, //$NON-NLS-1$
            "ts", strTimestamp, //$NON-NLS-1$
            "user", URLEncoder.encode(strEmailAddress, StandardCharsets.UTF_8), //$NON-NLS-1$
            "mac", getLoginHmac(strEmailAddress, strPasswordHashed, strTimestamp)); //$NON-NLS-1$
    return strParams;
  }

  /**
   * Current time in milliseconds since the epoch, as plain decimal digits with no sign or
   * grouping.
   */
  protected String getTimestamp()
  {
    Calendar cal = Calendar.getInstance();
    java.util.Date date = cal.getTime();
    long timestamp = date.getTime();
    return String.format("%d", timestamp); //$NON-NLS-1$
  }

  /**
   * Sends strParams as the POST body and returns the open connection only when the status is 200;
   * the caller owns it and must disconnect it after reading. Every other status disconnects and
   * throws.
   */
  protected HttpURLConnection connectToHttpURLbyPOST(URL url, String strParams) throws MyVelratorException
  {
    HttpURLConnection conn = null;

    try
    {
      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("POST"); //$NON-NLS-1$
      conn.setInstanceFollowRedirects(true);
      conn.setAllowUserInteraction(false);
      conn.setConnectTimeout(getHttpTimeoutValue());
      conn.setReadTimeout(getHttpTimeoutValue());
      conn.setRequestProperty("User-Agent", "MyVelrator login (e2studio)"); //$NON-NLS-1$ //$NON-NLS-2$
      // Must be set before getOutputStream, which otherwise refuses to open a request body.
      conn.setDoOutput(true);

      OutputStream out = conn.getOutputStream();
      DataOutputStream dataOut = new DataOutputStream(out);
      // writeBytes keeps only the low eight bits of each char, so the body is correct only while
      // strParams is ASCII.
      dataOut.writeBytes(strParams);
      dataOut.flush();
      dataOut.close();

      conn.connect();

      // Reading the status waits for the server's reply, within the read timeout.
      int nHttpCode = conn.getResponseCode();
      String strHttpResponseMsg = conn.getResponseMessage();
      if (nHttpCode != HttpURLConnection.HTTP_OK)
      {
        String strCause = ""; //$NON-NLS-1$
        // Only a 401 body is parsed for a cause; for any other status strCause stays empty and
        // neither cause check below matches.
        if (nHttpCode == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
          String strErrorResult = getApiErrorResult(conn);
          strCause = parseErrorResult(strErrorResult);
        }
        conn.disconnect();
        conn = null;

        if (CAUSE_AUTHENTICATION_FAILED.equals(strCause))
        {
          throw MyVelratorException.createException(
                  MyVelratorException.MyVelratorExceptionType.INVALID_MYRENESAS_ACCOUNT, "Athentication failed");
        }
        if (CAUSE_INVALID_PARAMETER.equals(strCause))
        {
          throw MyVelratorException.createException(
              MyVelratorException.MyVelratorExceptionType.CANT_GET_CREDENTIAL_INFO, "Invalid params");
        }

        // Fallback for every other case: status 500 with message "Internal Server Error" gives the
        // details "500 Internal Server Error".
        String details = String.format("%d %s", nHttpCode, strHttpResponseMsg);
        throw MyVelratorException.createException(
                MyVelratorException.MyVelratorExceptionType.HTTP_STATUS_ERR, null, details
        );
      }
    }
    catch (IOException e)
    {
      // Failures to open, write or read the connection, including timeouts, become
      // CANT_CONNECT_HTTP.
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_CONNECT_HTTP, e);
    }

    return conn;
  }

  /**
   * Uses getErrorStream because getInputStream throws for error statuses such as 401.
   */
  private String getApiErrorResult(HttpURLConnection conn) throws MyVelratorException
  {
    String retVal = null;
    try
    {
      InputStream in = conn.getErrorStream();
      retVal = convert(in, StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_GET_INFO, e);
    }
    return retVal;
  }

  /**
   * Joins the lines with the platform line separator, so the last line break is dropped;
   * try-with-resources also closes the stream passed in.
   */
  private String convert(InputStream inputStream, Charset charset) throws IOException
  {
    try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charset)))
    {
      return br.lines().collect(Collectors.joining(System.lineSeparator()));
    }
  }

  /**
   * Returns the "error" field; malformed JSON throws CANT_GET_ERROR_CAUSE, which then replaces the
   * original 401 outcome.
   */
  private String parseErrorResult(String strResult) throws MyVelratorException
  {
    // error format
    // {
    // "error": <error message>
    // }
    //
    // match example:
    // invalid_parameter
    // authentication_failed

    String retVal = null;

    try
    {
      JsonObject jsonReturn = JsonParser.parseString(strResult).getAsJsonObject();
      retVal = jsonReturn.get("error").getAsString();
    }
    catch (JsonParseException e)
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_GET_ERROR_CAUSE, e);
    }

    return retVal;
  }

  protected int getHttpTimeoutValue()
  {
    return HTTPCONNECT_TIMEOUT;
  }

  /**
   * Key and message are used as UTF-8 bytes, and the 32-byte digest comes back from asHex as 64
   * lowercase hex characters. An empty key or message is refused before any crypto call.
   */
  protected String getHmacsha256(String strKey, String strMessage) throws MyVelratorException
  {
    if (strKey.isEmpty() || strMessage.isEmpty())
    {
      throw MyVelratorException.createException(
              MyVelratorException.MyVelratorExceptionType.CANT_CREATE_HMAC, "key/message empty" //$NON-NLS-1$
      );
    }

    String retVal = null;
    try
    {
      // encode if needed
      String strKeyUtf8 = new String(strKey.getBytes(UTF8), UTF8);
      String strMessageUtf8 = new String(strMessage.getBytes(UTF8), UTF8);

      SecretKey key = new SecretKeySpec(strKeyUtf8.getBytes(UTF8), "HmacSHA256"); //$NON-NLS-1$
      Mac mac = Mac.getInstance(key.getAlgorithm());
      mac.init(key);
      byte[] result = mac.doFinal(strMessageUtf8.getBytes(UTF8));

      retVal = asHex(result);
    }
    catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e)
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_CREATE_HMAC, e);
    }
    return retVal;
  }

  // Converts byte to hexadecimal
  private String asHex(byte[] bytes)
  {
    StringBuilder strbuf = new StringBuilder();
    for (byte b : bytes)
    {
      // Masking turns a negative byte into 0 to 255, and values below 16 get a leading zero so
      // each byte is exactly two digits: byte -1 gives "ff", byte 10 gives "0a".
      int bt = b & 0xff;
      if (bt < 16)
      {
        strbuf.append("0"); //$NON-NLS-1$
      }
      strbuf.append(Integer.toHexString(bt));
    }

    return strbuf.toString();
  }

  // Generates SHA-1 hash, Base64 encoded
  protected String getHashedPasword(String strPassword) throws MyVelratorException
  {
    // SHA-1 of the UTF-8 password is 20 bytes, which Base64 turns into 28 characters ending in
    // "="; that text, not the raw digest, is the HMAC key for the login and for
    // getCredentialSecret.
    String retVal = null;
    try
    {
      // encode password if needed
      String strPasswordUtf8 = new String(strPassword.getBytes(UTF8), UTF8);

      MessageDigest md = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
      byte[] digest = md.digest(strPasswordUtf8.getBytes(UTF8));
      byte[] digestBase64 = Base64.encodeBase64(digest);

      retVal = new String(digestBase64, UTF8);
    }
    catch (UnsupportedEncodingException | NoSuchAlgorithmException e)
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_HASH_PASSWORD, e);
    }
    return retVal;
  }

  /**
   * Builds the reporting body as &-joined name=value pairs in the order APIType, credentialId, ts,
   * mac, data. Only data is URL-encoded, so strApiType must already be valid in such a body.
   */
  public String getReportingContent(String strApiType, String content, boolean bCompress, CredentialsInfo credentials)
          throws MyVelratorException
  {
    // A null or empty report is sent as the literal "(Null)", so the data field is never empty.
    if (content == null || content.isEmpty())
    {
      content = "(Null)"; //$NON-NLS-1$
    }

    String strSendingData = content;

    final String strCredentialID = getCredentialID(credentials);
    String ts = getTimestamp();
    String hmac = getReportingHmac(strApiType, ts, credentials);

    List<String> values = new ArrayList<String>();
    values.add("APIType=" + strApiType); //$NON-NLS-1$
    values.add("credentialId=" + strCredentialID); //$NON-NLS-1$
    values.add("ts=" + ts); //$NON-NLS-1$
    values.add("mac=" + hmac); //$NON-NLS-1$
    if (bCompress)
    {
      // The compressed form is Base64, whose '+', '/' and '=' are then escaped by URLEncoder
      // below.
      strSendingData = compressBase64(strSendingData);
    }
    values.add("data=" + URLEncoder.encode(strSendingData, StandardCharsets.UTF_8)); //$NON-NLS-1$

    return String.join("&", values); //$NON-NLS-1$
  }

  /**
   * Raw deflate with no zlib header or checksum (nowrap is true), then Base64, so the receiver
   * must inflate in raw mode.
   */
  private String compressBase64(String inputString) throws MyVelratorException
  {
    try (
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DeflaterOutputStream dos = new DeflaterOutputStream(os, new Deflater(Deflater.DEFAULT_COMPRESSION, true), true);
    )
    {
      dos.write(inputString.getBytes(StandardCharsets.UTF_8));
      // finish writes the last deflate block; without it toByteArray would miss the tail of the
      // data.
      dos.finish();
      String encoded = Base64.encodeBase64String(os.toByteArray());
      return encoded;
    }
    catch (IOException e)
    {
      throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_COMPRESS_DATA, e);
    }
  }

}
