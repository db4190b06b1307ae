/*
 * Implements the login and reporting service as a declarative-services component. setup gets a
 * secure store, a connection and a legal-documents facade, and sets fEnabled only if every step
 * succeeds. Each public method hands off to a protected internal method, and most of these check
 * fEnabled first, so after a failed setup calls throw SERVICE_DISABLED or return an error status
 * or false. Login state lives in the secure store: loginInternal opens the dialog when asked to or
 * when not logged in, notifies change listeners on success and posts the reporting flag through
 * EventAdmin. Download URLs and reporting content come from the connection, using the stored
 * credentials, and only while logged in.
 */
package com.velrator.myrenesas.internal.ui;

import com.velrator.myrenesas.IMyVelrator;
import com.velrator.myrenesas.IMyVelratorChangeListener;
import com.velrator.myrenesas.MyVelratorException;
import com.velrator.myrenesas.MyVelratorException.MyVelratorExceptionType;
import com.velrator.myrenesas.internal.Connection;
import com.velrator.myrenesas.internal.CredentialsInfo;
import com.velrator.myrenesas.internal.ISecureStore;
import com.velrator.myrenesas.internal.MyVelratorPlugin;
import com.velrator.myrenesas.internal.SecureStore;
import com.velrator.myrenesas.internal.legaldocuments.ILegalDocumentsVersionsFacade;
import com.velrator.myrenesas.internal.legaldocuments.LegalDocumentsVersionsFacade;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * With immediate=false the runtime creates the component lazily, when a consumer first obtains the
 * IMyVelrator service.
 */
@Component(immediate=false, service=IMyVelrator.class)
public class MyVelrator implements IMyVelrator {

	// fields
	private ISecureStore fSecureStore;
	private Connection fConnection;
	/**
	 * ListenerList.getListeners returns an array snapshot, so firing can iterate while other
	 * threads add or remove listeners.
	 */
	private volatile ListenerList<Object> fListenerList = new ListenerList<>();
	private ILegalDocumentsVersionsFacade fLegalDocumentsVersionsFacade;
	/**
	 * Stays false unless setup completes every step, and guards most operations.
	 */
	private boolean fEnabled = false;
	
	/**
	 * Injected by the DS runtime, not by the constructor. updateReportingStatus posts through it.
	 */
	@Reference
	private EventAdmin fEventAdmin;
	
	// constructor
	public MyVelrator() {
		// Calling setup here makes an instance created with new usable at once. Because setup is
		// also marked @Activate, the runtime calls it again on activation and replaces the three
		// fields.
		setup();
	}

	/**
	 * The protected factory hooks let a subclass supply its own store, connection or facade. setup
	 * calls them in this order.
	 */
	protected ISecureStore getSecureStore() {
		return SecureStore.getDefault();
	}

	protected Connection getConnection() {
		return new Connection();
	}
	
	protected ILegalDocumentsVersionsFacade getLegalDocument() {
		return new LegalDocumentsVersionsFacade();
	}
	
	@Activate
	private void setup() {
		try 
		{
			fSecureStore = getSecureStore();
			fConnection = getConnection();
			fLegalDocumentsVersionsFacade = getLegalDocument();
			// If this throws a RuntimeException, as with any earlier step, fEnabled is never set
			// to true.
			fLegalDocumentsVersionsFacade.updateLatestDocumentVersion();
			fEnabled = true;
		}
		catch (RuntimeException ex)
		{
			// Only RuntimeException is caught. It is logged and the service stays disabled for
			// later calls.
			ILog.get().error("Error during service setup. Service disabled.", ex);
			fEnabled = false;
		}
	}
	
	@Deactivate
	private void shutdown() {}

	@Override
	public boolean isLoggedIn() throws MyVelratorException {
		return isLoggedInInternal();
	}

	@Override
	public IStatus login(Shell parentShell, boolean forcePrompt) throws MyVelratorException, InterruptedException {
		return loginInternal(parentShell, forcePrompt, true);
	}
	
	@Override
	public IStatus login(Shell parentShell, boolean forcePrompt, boolean showProxySettingsLink) throws MyVelratorException, InterruptedException {
		return loginInternal(parentShell, forcePrompt, showProxySettingsLink);
	}

	@Override
	public void logout() throws MyVelratorException {
		logoutInternal();
	}
	
	@Override
	public URL getUrl(URL urlPrefix, String agent) throws MyVelratorException {
		return getUrlInternal(urlPrefix, agent);
	}

	/**
	 * Logged in means the stored credentials carry a token. A missing user maps to false, and
	 * every other store error reaches the caller.
	 */
	protected boolean isLoggedInInternal() throws MyVelratorException {
		if (!fEnabled)
			throw MyVelratorException.createException(MyVelratorExceptionType.SERVICE_DISABLED);
		try {
			CredentialsInfo credentials = fSecureStore.retrieveCredentials();
			return credentials.isTokenSet();
		} catch (MyVelratorException e) {
			if (MyVelratorExceptionType.CREDENTIAL_USER_NOT_FOUND.equals(e.getExceptionType()))
				return false;
			throw e;
		}
	}

	protected IStatus loginInternal(Shell parentShell, boolean forcePrompt, boolean showProxySettingsLink) throws MyVelratorException, InterruptedException {
		if (!fEnabled)
			return Status.error("Service disabled");
		// The result starts as OK and is replaced only when the dialog returns something other
		// than OK.
		IStatus retVal = new Status(IStatus.OK, MyVelratorPlugin.PLUGIN_ID, Messages.myVelratorLoginSuccessful);
		// The dialog is built even when no prompt is shown, because the already-logged-in branch
		// uses it to process the stored credentials.
		MyVelratorDialog dialog = new MyVelratorDialog(parentShell, fSecureStore, fConnection, showProxySettingsLink);

		boolean isLoggedInOld = isLoggedIn();
		// For example, forcePrompt false while logged in skips the dialog, and forcePrompt true
		// opens it even when credentials are stored.
		if (forcePrompt || !isLoggedInOld) {
			int result = dialog.open();
			
			// Any result other than OK counts as cancelled.
			if (result == Window.OK) {
				fireLoginStatusChangeEvent(true);
				
				// After OK, the reporting flag held by the secure store is pushed to the facade
				// and to EventAdmin, unless SUPPRESS_REPORTING is set.
				if (!MyVelratorPlugin.SUPPRESS_REPORTING)
					updateReportingStatus(fSecureStore.getEnableReporting());
			} else {
				
				if (!MyVelratorPlugin.SUPPRESS_REPORTING)
				{
					// A cancelled login also turns reporting off in the store and broadcasts
					// false. Change listeners are not notified.
					fSecureStore.setEnableReporting(false);
					updateReportingStatus(false);
				}
				retVal = new Status(IStatus.CANCEL, MyVelratorPlugin.PLUGIN_ID, Messages.myVelratorLoginCancelled);
			}
		} else {
			// When already logged in, the stored email and password go to processCredentials
			// without the dialog being opened.
			CredentialsInfo credentials = fSecureStore.retrieveCredentials();
			dialog.processCredentials(credentials.getEmailAddress(), credentials.getPassword());
		}
		return retVal;
	}
	
	/**
	 * Returns without effect when disabled. Otherwise it records the accepted document versions
	 * for the flag and posts it asynchronously on EVENT_TOPIC_REPORTING.
	 */
	private void updateReportingStatus(boolean reportingEnabled) {
		if (!fEnabled)
			return;
		
		fLegalDocumentsVersionsFacade.updatedAcceptedVersions(reportingEnabled);
		
		// update event admin
		Map<String, Object> eventProperties = new HashMap<String, Object>();
	    eventProperties.put(EVENT_PROPERY_KEY_REPORTING_ENABLED, reportingEnabled);
	    fEventAdmin.postEvent(new Event(EVENT_TOPIC_REPORTING, eventProperties));
	}

	protected void logoutInternal() throws MyVelratorException {
		if (!fEnabled)
			throw MyVelratorException.createException(MyVelratorExceptionType.SERVICE_DISABLED);
		// Credentials are removed before listeners hear false, so a listener that calls isLoggedIn
		// sees the logged-out state.
		fSecureStore.removeCredentials();
		fireLoginStatusChangeEvent(false);
	}

	protected URL getUrlInternal(URL urlPrefix, String agent) throws MyVelratorException {
		// isLoggedIn does the fEnabled check, so a disabled service throws SERVICE_DISABLED here,
		// not NOT_LOGGED_IN.
		if (isLoggedIn()) {
			CredentialsInfo credentials = fSecureStore.retrieveCredentials();
			return fConnection.getDownloadURL(urlPrefix, agent, credentials);
		}
		throw MyVelratorException.createException(MyVelratorExceptionType.NOT_LOGGED_IN);
	}
	
	/**
	 * Unlike isLoggedIn, this does not map a missing user to a value, so any store exception
	 * reaches the caller.
	 */
	public String getEmailAddress() throws MyVelratorException {
		if (!fEnabled)
			throw MyVelratorException.createException(MyVelratorExceptionType.SERVICE_DISABLED);
		CredentialsInfo credentials = fSecureStore.retrieveCredentials();
		return credentials.getEmailAddress();
	}
	
	public void fireLoginStatusChangeEvent(boolean newValue) {
		Object[] listeners = fListenerList.getListeners();
		for (Object listener : listeners) {
			// The cast holds because addChangeListener accepts only IMyVelratorChangeListener.
			final IMyVelratorChangeListener loginChangedListener = (IMyVelratorChangeListener) listener;
			// SafeRunner hands an exception from one listener to the SafeRunnable handler, so the
			// loop goes on to the next listener.
			SafeRunner.run(new SafeRunnable("MyVelrator Login Status Change Event") { //$NON-NLS-1$
				@Override
				public void run() {
					loginChangedListener.loginStatusChanged(newValue);
				}
			});
		}
	}
	
	@Override
	public synchronized void addChangeListener(IMyVelratorChangeListener listener) {
		// Rejecting null means the cast in fireLoginStatusChangeEvent never sees null.
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		// ListenerList does not add a listener that is equal to one already registered.
		fListenerList.add(listener);
	}
	
	@Override
	public synchronized void removeChangeListener(IMyVelratorChangeListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		if (fListenerList != null) {
			fListenerList.remove(listener);
		}
	}

	@Override
	public boolean isReportingEnabled() throws MyVelratorException {
		// A disabled service reports false here instead of throwing.
		if (!fEnabled)
			return false;
		return fSecureStore.getEnableReporting();
	}

	public void disableReporting() throws MyVelratorException {
		if (!fEnabled)
			throw MyVelratorException.createException(MyVelratorExceptionType.SERVICE_DISABLED);
		
		// The false flag is persisted first, then the facade is updated and the event posted.
		fSecureStore.setEnableReporting(false);
		updateReportingStatus(false);
	}

	@Override
	public boolean isReportingAgreementRequired() {
		// check if stored agreed/agreedVersion is up to date with stored versions
		if (fSecureStore instanceof SecureStore) 
		{
			SecureStore store = (SecureStore) fSecureStore;
			
			// For example, if the facade needs no reacceptance but the stored version does not
			// match, the result is true. If both are current, it is false.
			if (fLegalDocumentsVersionsFacade.isReacceptanceRequired() ||
				!store.checkStoredVersionMatches())
				return true;
			
			return false;
		}
		else
		{
			return fLegalDocumentsVersionsFacade.isReacceptanceRequired();
		}
	}

	@Override
	public String getReportingContent(String apiType, String data, boolean compress)
			throws MyVelratorException {
		return getReportingContentInternal(apiType, data, compress);
	}
	
	protected String getReportingContentInternal(String apiType, String data, boolean compress) throws MyVelratorException {
		// A disabled service fails with SERVICE_DISABLED. An enabled one with no token or no
		// stored user fails with NOT_LOGGED_IN.
		if (!fEnabled)
			throw MyVelratorException.createException(MyVelratorExceptionType.SERVICE_DISABLED);
		
		if (isLoggedIn()) {
			CredentialsInfo credentials = fSecureStore.retrieveCredentials();
			return fConnection.getReportingContent(apiType, data, compress, credentials);
		}
		throw MyVelratorException.createException(MyVelratorExceptionType.NOT_LOGGED_IN);
	}
}
