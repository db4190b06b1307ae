/*
 * Exercises the MyVelrator service, its login dialog and its preference page inside a running
 * workbench on the UI thread, against the credential server that CredentialStandIn starts. Each
 * test starts logged out, with an OSGi event handler queuing the enabled flag of every reporting
 * event. Because login(shell, true) opens a modal dialog and returns only once it closes, dialog
 * tests first arm a timer poll that finds the dialog and acts on it from within the dialog's event
 * loop. Preference page tests open the registered page without blocking and read its widgets.
 */
package com.velrator.myrenesas.internal.ui;

import static com.velrator.myrenesas.internal.CredentialStandIn.assertType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageChangeAccount;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageForgetAccount;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageNoEmailSet;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageReportingEnableCheckboxLabel;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageReportingLoginStatusLabel;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageReportingLoginStatusOnline;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageReportingPrivacyStatusAgreed;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageReportingPrivacyStatusLabel;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageReportingSettings;
import static com.velrator.myrenesas.internal.ui.preference.Messages.MyVelratorPreferencePageServiceFailureMessage;

import com.velrator.myrenesas.IMyVelrator;
import com.velrator.myrenesas.IMyVelratorChangeListener;
import com.velrator.myrenesas.MyVelratorException;
import com.velrator.myrenesas.MyVelratorException.MyVelratorExceptionType;
import com.velrator.myrenesas.internal.Connection;
import com.velrator.myrenesas.internal.CredentialStandIn;
import com.velrator.myrenesas.internal.CredentialsInfo;
import com.velrator.myrenesas.internal.MyVelratorPlugin;
import com.velrator.myrenesas.internal.SecureStore;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.Inflater;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MyVelratorTest
{
  private static final String AGENT = "ide";
  private static final URL ALLOWED_URL = url("https://www.vendor.example/downloads/pack.zip");

  private IMyVelrator fService;
  /**
   * A new queue for each test instance; it holds at most 10 events, and add throws once it is
   * full.
   */
  private final BlockingQueue<Object> fReportingEvents = new ArrayBlockingQueue<>(10);
  private ServiceRegistration<?> fHandler;
  private Runnable fDialogPoll;
  private PreferenceDialog fPreferences;

  private static URL url(String text)
  {
    try
    {
      return new URL(text);
    }
    catch (java.net.MalformedURLException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  @BeforeEach
  public void setUp() throws Exception
  {
    // Any call would do; what matters is that the class initialises here.
    CredentialStandIn.output(); // the stand-in and the login URL setting come before the service
    fService = MyVelratorPlugin.getDefault().getMyVelrator();
    // Starts every test with no stored credentials.
    fService.logout();
    // registered the way MyVelratorPreferencePage registers its handler
    Hashtable<String, Object> properties = new Hashtable<>();
    properties.put(EventConstants.EVENT_TOPIC, IMyVelrator.EVENT_TOPIC_REPORTING);
    // The handler runs for every event on the reporting topic and queues its enabled property.
    fHandler = FrameworkUtil.getBundle(MyVelrator.class).getBundleContext().registerService(EventHandler.class.getName(),
            (EventHandler) event -> fReportingEvents.add(event.getProperty(IMyVelrator.EVENT_PROPERY_KEY_REPORTING_ENABLED)), properties);
  }

  @AfterEach
  public void tearDown()
  {
    fHandler.unregister();
    if (fDialogPoll != null)
    {
      Display.getCurrent().timerExec(-1, fDialogPoll); // a dialog that never opened is not waited for any longer
    }
    if (fPreferences != null)
    {
      // Closed here because it was opened without blocking and the tests leave it open.
      fPreferences.close();
    }
  }

  /**
   * Logs in directly through Connection, skipping the dialog, so the stored token is one the
   * server really issued.
   */
  private static CredentialsInfo storeLogin() throws Exception
  {
    CredentialsInfo credentials = new Connection().getLoginCredentials(CredentialStandIn.EMAIL, CredentialStandIn.PASSWORD, null);
    SecureStore.getDefault().storeCredentials(credentials);
    return credentials;
  }

  private static Shell shell()
  {
    // The first workbench window's shell parents both the login dialog and the preference dialog.
    return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
  }

  /** Runs action on the login dialog once it is open, as a user would act on it, then cancels it if still open. */
  private void whenDialogOpens(Consumer<MyVelratorDialog> action)
  {
    Display display = Display.getCurrent();
    // Looks for a visible shell whose data is a MyVelratorDialog, which JFace sets for its
    // windows, and re-arms itself every 100 ms until one appears.
    fDialogPoll = () -> {
      for (Shell shell : display.getShells())
      {
        if (shell.getData() instanceof MyVelratorDialog dialog && shell.isVisible())
        {
          action.accept(dialog);
          // A successful login closes the dialog; otherwise cancelling it makes login() return.
          if (!shell.isDisposed())
          {
            press(dialog, IDialogConstants.CANCEL_LABEL);
          }
          // Not re-armed, so the action runs for the first dialog only.
          return;
        }
      }
      display.timerExec(100, fDialogPoll);
    };
    display.timerExec(100, fDialogPoll);
  }

  /** Logs in with the stand-in's account and the given agreement choice once the login dialog opens. */
  private void whenDialogOpensLogIn(String choice)
  {
    whenDialogOpens(dialog -> {
      fill(dialog, CredentialStandIn.EMAIL, CredentialStandIn.PASSWORD);
      press(dialog, choice);
      press(dialog, Messages.myVelratorDialogLoginButtonLabel);
    });
  }

  /**
   * Walks the whole widget tree depth-first, adding matches to found and returning that same list.
   */
  private static <T extends Control> List<T> find(Composite parent, Class<T> type, List<T> found)
  {
    for (Control child : parent.getChildren())
    {
      if (type.isInstance(child))
      {
        found.add(type.cast(child));
      }
      if (child instanceof Composite composite)
      {
        find(composite, type, found);
      }
    }
    return found;
  }

  private static void fill(MyVelratorDialog dialog, String email, String password)
  {
    for (Text text : find(dialog.getShell(), Text.class, new ArrayList<>()))
    {
      if (text.getEditable())
      {
        // Every editable text field is set: one with the PASSWORD style gets the password, and any
        // other gets the email.
        text.setText((text.getStyle() & SWT.PASSWORD) != 0 ? password : email);
      }
    }
  }

  /**
   * Needs an exact label match; throws when no button has it.
   */
  private static Button button(Composite parent, String label)
  {
    for (Button button : find(parent, Button.class, new ArrayList<>()))
    {
      if (label.equals(button.getText()))
      {
        return button;
      }
    }
    throw new IllegalStateException("no button " + label);
  }

  private static void press(MyVelratorDialog dialog, String label)
  {
    press(button(dialog.getShell(), label));
  }

  private static void press(Button button)
  {
    // Selection is set first so that listeners reading getSelection see the new state; for a radio
    // button this does not clear the other buttons of its group.
    button.setSelection(true);
    // Sends the Selection event directly, as a click would, without any OS input.
    button.notifyListeners(SWT.Selection, new Event());
  }

  @Test
  public void notLoggedInOnEmptyStore() throws Exception
  {
    assertFalse(fService.isLoggedIn());
    // Both signing calls need stored credentials.
    assertType(MyVelratorExceptionType.NOT_LOGGED_IN, () -> fService.getUrl(ALLOWED_URL, AGENT));
    assertType(MyVelratorExceptionType.NOT_LOGGED_IN, () -> fService.getReportingContent("api", "data", false));
  }

  @Test
  public void logoutClearsCredentialsAndNotifiesListeners() throws Exception
  {
    SecureStore.getDefault().storeCredentials(new CredentialsInfo(CredentialStandIn.EMAIL, CredentialStandIn.PASSWORD, "token"));
    assertTrue(fService.isLoggedIn());
    List<Boolean> added = new ArrayList<>();
    List<Boolean> removed = new ArrayList<>();
    IMyVelratorChangeListener listener = added::add;
    IMyVelratorChangeListener removedListener = removed::add;
    fService.addChangeListener(listener);
    fService.addChangeListener(removedListener);
    // The removed listener must get no call; the one left gets false once, from logout.
    fService.removeChangeListener(removedListener);
    try
    {
      fService.logout();
    }
    finally
    {
      fService.removeChangeListener(listener);
    }
    assertFalse(fService.isLoggedIn());
    assertType(MyVelratorExceptionType.CREDENTIAL_USER_NOT_FOUND, () -> SecureStore.getDefault().retrieveCredentials());
    assertEquals(List.of(false), added);
    assertEquals(List.of(), removed);
  }

  @Test
  public void disableReportingStoresDisabledAndPostsEvent() throws Exception
  {
    SecureStore.getDefault().setEnableReporting(true);
    assertTrue(fService.isReportingEnabled());
    ((MyVelrator) fService).disableReporting();
    assertFalse(fService.isReportingEnabled());
    // The event can arrive on another thread, so poll waits up to 10 seconds for it.
    assertEquals(Boolean.FALSE, fReportingEvents.poll(10, TimeUnit.SECONDS));
  }

  @Test
  @Order(1) // agrees first: the service keeps accepted document versions in memory
  public void loginThroughDialogWithAgreement() throws Exception
  {
    assertTrue(fService.isReportingAgreementRequired()); // versions.properties names 1.0.0, nothing accepted yet
    List<Boolean> loginChanges = new ArrayList<>();
    IMyVelratorChangeListener listener = loginChanges::add;
    fService.addChangeListener(listener);
    // Armed before login(), which does not return until the dialog closes.
    whenDialogOpensLogIn(Messages.myVelratorDialogAgreementAgreeRadioButtonLabel);
    IStatus status;
    try
    {
      status = fService.login(shell(), true);
    }
    finally
    {
      fService.removeChangeListener(listener);
    }
    assertEquals(IStatus.OK, status.getSeverity());
    assertTrue(fService.isLoggedIn());
    String token = SecureStore.getDefault().retrieveCredentials().getToken();
    // The stored token must be the one the server printed for this login.
    assertTrue(CredentialStandIn.output().contains("token " + token + " issued to " + CredentialStandIn.EMAIL));
    assertEquals(List.of(true), loginChanges);
    assertTrue(fService.isReportingEnabled());
    assertEquals(Boolean.TRUE, fReportingEvents.poll(10, TimeUnit.SECONDS));
    // Agreeing stores an agreement id, after which no agreement is required.
    assertFalse(SecureStore.getDefault().getAgreementId().isBlank());
    assertFalse(fService.isReportingAgreementRequired());
  }

  @Test
  public void loginEnabledOnlyWithEmailPasswordAndChoice() throws Exception
  {
    List<Boolean> enabled = new ArrayList<>();
    // Expected sequence: all fields empty gives disabled; email and password but no agreement
    // choice gives disabled; a choice made gives enabled; an email without '@' gives disabled; an
    // empty password gives disabled.
    whenDialogOpens(dialog -> {
      Button login = button(dialog.getShell(), Messages.myVelratorDialogLoginButtonLabel);
      enabled.add(login.isEnabled());
      fill(dialog, CredentialStandIn.EMAIL, CredentialStandIn.PASSWORD);
      enabled.add(login.isEnabled());
      press(dialog, Messages.myVelratorDialogAgreementDisagreeRadioButtonLabel);
      enabled.add(login.isEnabled());
      fill(dialog, "user.vendor.example", CredentialStandIn.PASSWORD);
      enabled.add(login.isEnabled());
      fill(dialog, CredentialStandIn.EMAIL, "");
      enabled.add(login.isEnabled());
    });
    // The dialog poll cancels the dialog after its checks, so login gives CANCEL.
    assertEquals(IStatus.CANCEL, fService.login(shell(), true).getSeverity());
    assertEquals(List.of(false, false, true, false, false), enabled);
  }

  /** Opens the preference page as Window > Preferences does, through its registration in plugin.xml. */
  private Composite openPreferencePage()
  {
    String id = "com.velrator.myrenesas.internal.ui.preference.MyVelratorPreferencePage";
    // The id both selects the page and is the only page the dialog shows.
    fPreferences = PreferencesUtil.createPreferenceDialogOn(shell(), id, new String[] {id}, null);
    // Without this, open() would block the UI thread that the test runs on.
    fPreferences.setBlockOnOpen(false);
    fPreferences.open();
    return (Composite) ((IPreferencePage) fPreferences.getSelectedPage()).getControl();
  }

  /** Lets the UI thread run until condition holds; fails after 10 seconds. */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    Display display = Display.getCurrent();
    // Each pass dispatches one pending UI event, or sleeps 20 ms when there is none, so updates
    // posted to the UI thread can run.
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean())
    {
      assertTrue(System.currentTimeMillis() < end, "the page was not updated");
      if (!display.readAndDispatch())
      {
        Thread.sleep(20);
      }
    }
  }

  @Test
  public void preferencePageShowsAccountThroughLoginListener() throws Exception
  {
    Composite page = openPreferencePage();
    // The email is expected in the page's first Text field.
    Text email = find(page, Text.class, new ArrayList<>()).get(0);
    Button forget = button(page, MyVelratorPreferencePageForgetAccount);
    assertEquals(MyVelratorPreferencePageNoEmailSet, email.getText());
    assertFalse(forget.isEnabled());
    whenDialogOpensLogIn(Messages.myVelratorDialogAgreementDisagreeRadioButtonLabel);
    // Change Account is expected to run the login dialog and return once the poll has logged in;
    // the page must then show the email without any waiting, through the service's login listener.
    press(button(page, MyVelratorPreferencePageChangeAccount));
    assertEquals(CredentialStandIn.EMAIL, email.getText());
    assertTrue(forget.isEnabled());
    // Logout must clear the page at once, again with no UI events dispatched.
    fService.logout();
    assertEquals(MyVelratorPreferencePageNoEmailSet, email.getText());
    assertFalse(forget.isEnabled());
  }

  @Test
  public void preferencePageFollowsReportingEvents() throws Exception
  {
    // Reporting is disabled before the page opens, so its checkbox starts cleared.
    SecureStore.getDefault().setEnableReporting(false);
    Composite page = openPreferencePage();
    Button enable = button(page, MyVelratorPreferencePageReportingEnableCheckboxLabel);
    // The status labels share a parent with the Settings button: the first label shows login
    // status and the second shows privacy status.
    Composite status = button(page, MyVelratorPreferencePageReportingSettings).getParent();
    List<Label> labels = find(status, Label.class, new ArrayList<>());
    assertFalse(enable.getSelection());
    assertFalse(status.getVisible());
    whenDialogOpensLogIn(Messages.myVelratorDialogAgreementAgreeRadioButtonLabel);
    // Enabling while logged out is expected to open the login dialog, which the poll armed above
    // answers with agree.
    press(enable);
    String online = MessageFormat.format(MyVelratorPreferencePageReportingLoginStatusLabel, MyVelratorPreferencePageReportingLoginStatusOnline);
    String agreed = MessageFormat.format(MyVelratorPreferencePageReportingPrivacyStatusLabel, MyVelratorPreferencePageReportingPrivacyStatusAgreed);
    // Polled, because the page follows reporting events, which reach it later.
    waitFor(() -> status.getVisible() && online.equals(labels.get(0).getText()) && agreed.equals(labels.get(1).getText()));
    assertTrue(enable.getSelection());
    ((MyVelrator) fService).disableReporting();
    waitFor(() -> !enable.getSelection() && !status.getVisible());
  }

  @Test
  public void preferencePageShowsErrorWithoutService() throws Exception
  {
    // hides the service from every lookup, as when it is not registered
    ServiceRegistration<FindHook> hidden = FrameworkUtil.getBundle(MyVelrator.class).getBundleContext().registerService(FindHook.class,
            (context, name, filter, allServices, references) -> {
              // Only lookups by the IMyVelrator class name are emptied; a lookup by filter alone,
              // with a null name, passes through.
              if (IMyVelrator.class.getName().equals(name))
              {
                references.clear();
              }
            }, null);
    try
    {
      openPreferencePage();
    }
    finally
    {
      // Unregistered in finally so that later tests find the service again; by then the page has
      // already been created.
      hidden.unregister();
    }
    assertEquals(MyVelratorPreferencePageServiceFailureMessage, ((IPreferencePage) fPreferences.getSelectedPage()).getErrorMessage());
  }

  @Test
  public void wrongPasswordKeepsDialogOpenUntilCancel() throws Exception
  {
    // One-element arrays let the dialog callback hand its results back to the test.
    String[] error = new String[1];
    boolean[] stored = new boolean[1];
    whenDialogOpens(dialog -> {
      fill(dialog, CredentialStandIn.EMAIL, "wrong");
      press(dialog, Messages.myVelratorDialogAgreementAgreeRadioButtonLabel);
      press(dialog, Messages.myVelratorDialogLoginButtonLabel);
      error[0] = dialog.getErrorMessage();
      try
      {
        stored[0] = fService.isLoggedIn();
      }
      catch (MyVelratorException e)
      {
        // A failure here counts as logged in, so the assertion below fails.
        stored[0] = true;
      }
      press(dialog, IDialogConstants.CANCEL_LABEL);
    });
    IStatus status = fService.login(shell(), true);
    // The dialog's error must start with the expected account message; error[0] is also passed as
    // the failure text.
    assertTrue(error[0].startsWith(com.velrator.myrenesas.Messages.MSG_INVALID_MYRENESAS_ACCOUNT), error[0]);
    assertFalse(stored[0]);
    assertEquals(IStatus.CANCEL, status.getSeverity());
    assertFalse(fService.isLoggedIn());
    assertFalse(fService.isReportingEnabled());
    // Cancelling after the failed attempt is expected to post reporting disabled.
    assertEquals(Boolean.FALSE, fReportingEvents.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void loginNotForcedRevalidatesWithoutDialog() throws Exception
  {
    String oldToken = storeLogin().getToken();
    boolean[] shown = new boolean[1];
    whenDialogOpens(dialog -> {
      shown[0] = true;
    });
    // Not forced: with stored credentials the service logs in again without opening the dialog.
    IStatus status = fService.login(shell(), false);
    assertEquals(IStatus.OK, status.getSeverity());
    assertFalse(shown[0]);
    String token = SecureStore.getDefault().retrieveCredentials().getToken();
    // The server issues a new random token on every login, so a changed token proves that the
    // server was called.
    assertNotEquals(oldToken, token);
    assertTrue(CredentialStandIn.output().contains("token " + token + " issued to " + CredentialStandIn.EMAIL));
  }

  private static Map<String, String> query(String query)
  {
    Map<String, String> values = new HashMap<>();
    for (String pair : query.split("&"))
    {
      // Splits at the first '=' only, so values may contain '='; only values are URL-decoded, and
      // a pair without '=' throws.
      String[] keyValue = pair.split("=", 2);
      values.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
    }
    return values;
  }

  private static String credentialSecret(String token) throws Exception
  {
    // The signing key is the HMAC of the token, keyed with the Base64 of the SHA-1 of the
    // password.
    return CredentialStandIn.hmac(CredentialStandIn.hashedPassword(), token);
  }

  @Test
  public void getUrlSignsUrlsOfAllowedDomains() throws Exception
  {
    String token = storeLogin().getToken();
    URL signed = fService.getUrl(ALLOWED_URL, AGENT);
    // agent must come first, followed by credentialId.
    assertTrue(signed.toString().startsWith(ALLOWED_URL + "?agent=" + AGENT + "&credentialId="), signed.toString());
    Map<String, String> values = query(signed.getQuery());
    String credentialId = CredentialStandIn.hmac(CredentialStandIn.EMAIL, token);
    assertEquals(credentialId, values.get("credentialId"));
    // mac covers path, agent, credentialId and ts in that order, for example "/downloads/pack.zip"
    // + "ide" + credentialId + ts.
    assertEquals(CredentialStandIn.hmac(credentialSecret(token), ALLOWED_URL.getPath() + AGENT + credentialId + values.get("ts")),
            values.get("mac"));

    // Another host under vendor.example is signed too.
    assertTrue(fService.getUrl(url("https://mirror.am.vendor.example/pack.zip"), AGENT).getQuery().startsWith("agent="));
    assertType(MyVelratorExceptionType.INVALID_URL, () -> fService.getUrl(null, AGENT));
    // A host that begins with the allowed name but ends in another domain is rejected.
    assertType(MyVelratorExceptionType.INVALID_VELRATOR_DOMAIN, () -> fService.getUrl(url("https://www.vendor.example.evil.example/x"), AGENT));
    assertType(MyVelratorExceptionType.INVALID_AGENT, () -> fService.getUrl(ALLOWED_URL, ""));
  }

  @Test
  public void getReportingContentSignsPlainAndCompressedData() throws Exception
  {
    String token = storeLogin().getToken();
    String credentialId = CredentialStandIn.hmac(CredentialStandIn.EMAIL, token);
    // Quotes, braces and non-ASCII letters test the form encoding and the UTF-8 handling.
    String data = "{\"event\":\"build\",\"count\":3} äö";

    Map<String, String> plain = query(fService.getReportingContent("usage", data, false));
    assertEquals("usage", plain.get("APIType"));
    assertEquals(credentialId, plain.get("credentialId"));
    // Unlike getUrl, this mac covers APIType, credentialId and ts, with no path.
    assertEquals(CredentialStandIn.hmac(credentialSecret(token), "usage" + credentialId + plain.get("ts")), plain.get("mac"));
    assertEquals(data, plain.get("data"));

    Map<String, String> compressed = query(fService.getReportingContent("usage", data, true));
    // nowrap=true: data must be raw deflate output with no zlib header or checksum, then
    // Base64-encoded.
    Inflater inflater = new Inflater(true);
    inflater.setInput(Base64.getDecoder().decode(compressed.get("data")));
    ByteArrayOutputStream inflated = new ByteArrayOutputStream();
    byte[] buffer = new byte[256];
    // inflate returns 0 once it is done or out of input; the whole input is given at once.
    for (int n; (n = inflater.inflate(buffer)) > 0;)
    {
      inflated.write(buffer, 0, n);
    }
    assertEquals(data, inflated.toString(StandardCharsets.UTF_8));
  }
}
