/*
 * A workbench preference page that shows the stored account email and lets the user log in with
 * another account or forget the stored one. Unless reporting is suppressed, it also shows a
 * reporting opt-in with login and privacy status. The service comes from the plugin in the
 * constructor and again in init; with no service, createContents returns the parent unchanged and
 * the page shows only an error. Account changes come back through a change listener registered in
 * the constructor, and reporting state arrives as OSGi events on a registered handler. Both paths
 * end in widget refreshes, and dispose removes both registrations.
 */
package com.velrator.myrenesas.internal.ui.preference;

import com.velrator.myrenesas.IMyVelrator;
import com.velrator.myrenesas.IMyVelratorChangeListener;
import com.velrator.myrenesas.MyVelratorException;
import com.velrator.myrenesas.internal.MyVelratorPlugin;
import com.velrator.myrenesas.internal.ui.MyVelrator;

import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class MyVelratorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Text fTextEmailAddress;
	private Button fButtForgetAccount;
	private Button fEnableReportingCheckbox;
	private Group reportingStatusGroup;
	private Label loginStatusLabel;
	private Label privacyStatusLabel;
	private Button reportingSettingsButton;

	private IMyVelrator fMyVelrator;
	/**
	 * Set by getCurrentEmailAddress and by a successful logout; it drives the enabled state of the
	 * forget-account button.
	 */
	private boolean fdoCredentialsExist = false;
	private static final String MYRENESAS_MORE_INFO_URL = "https://www.velrator.com/common/myrenesas.html"; //$NON-NLS-1$
	/**
	 * Called by the service on login changes. It refreshes the email field, the forget button and
	 * the reporting status together.
	 */
	private IMyVelratorChangeListener fMyVelratorLoginListener = loggedIn -> updateControls();
	/**
	 * Registration of the reporting event handler; it stays null until createReportingGroups runs
	 * and is unregistered in dispose.
	 */
	private ServiceRegistration<?> eventHandler;

	public MyVelratorPreferencePage() {
		fMyVelrator = MyVelratorPlugin.getDefault().getMyVelrator();
		// This must stay paired with the removal in dispose(), or the service keeps a reference to
		// a closed page. Without the service, init() shows the error.
		if (fMyVelrator != null) {
			fMyVelrator.addChangeListener(fMyVelratorLoginListener);
		}
	}

	@Override
	public void init(IWorkbench workbench) {
		// Fetched again here, so the field holds whatever the plugin returns at init time.
		fMyVelrator = MyVelratorPlugin.getDefault().getMyVelrator();
		if (fMyVelrator == null) {
			setErrorMessage(Messages.MyVelratorPreferencePageServiceFailureMessage);
			MyVelratorPlugin.logException(Messages.MyVelratorPreferencePageServiceFailureMessage, null);
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		// Without the service no widgets or handlers are built, so the fields holding widgets stay
		// null.
		if (fMyVelrator == null) {
			return parent;
		}

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		// email address label
		Label labelEmailAddress = new Label(composite, SWT.NONE);
		labelEmailAddress.setText(Messages.MyVelratorPreferencePageCurrentEmailAddr);

		// display current email address in a field with a contextual tooltip
		fTextEmailAddress = new Text(composite, SWT.BORDER | SWT.SINGLE);
		fTextEmailAddress.setEditable(false);
		fTextEmailAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Must run after fTextEmailAddress exists. It also sets fdoCredentialsExist, which the
		// forget-button enablement below reads.
		updateCurrentEmailAddress(getCurrentEmailAddress());
		fTextEmailAddress.setToolTipText(Messages.MyVelratorPreferencePageCurrentEmailAddrTooltip);

		// button to change user name
		Button buttChangeAccount = new Button(composite, SWT.PUSH);
		GridData gdChangeAccount = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		buttChangeAccount.setLayoutData(gdChangeAccount);
		buttChangeAccount.setText(Messages.MyVelratorPreferencePageChangeAccount);
		buttChangeAccount.setToolTipText(Messages.MyVelratorPreferencePageChangeAccountTooltip);

		// Passes the page composite so that login dialogs are parented on its shell.
		buttChangeAccount.addListener(SWT.Selection, event -> {
			if (event.type == SWT.Selection) {
				handleChangeAccount(composite);
			}
		});

		// Fills the second grid column so each button sits on its own row: label and text, change
		// button and filler, forget button and filler, then the link spanning both columns.
		new Label(composite, SWT.NONE); // place holder

		fButtForgetAccount = new Button(composite, SWT.PUSH);
		GridData gdForgetAccount = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		fButtForgetAccount.setLayoutData(gdForgetAccount);
		fButtForgetAccount.setText(Messages.MyVelratorPreferencePageForgetAccount);
		fButtForgetAccount.setToolTipText(Messages.MyVelratorPreferencePageForgetAccountTooltip);

		// fButtForgetAccount will be active only if the credentials exist.
		// Initially the value checked to set the button visibility here
		// further changes are listened to.
		updateForgetAccountEnablement();

		fButtForgetAccount.addListener(SWT.Selection, event -> {
			if (event.type == SWT.Selection) {
				handleForgetAccount(composite);
			}
		});

		new Label(composite, SWT.NONE); // place holder

		// The URL becomes argument {0} of the bundle pattern. A click opens event.text, the target
		// of the selected link, with the system's default program.
		String linkText = MessageFormat.format(Messages.MyVelratorPreferencePageMoreInfoLink, MYRENESAS_MORE_INFO_URL);
		Link link = new Link(composite, SWT.NONE);
		link.setText(linkText);
		link.setToolTipText(Messages.MyVelratorPreferencePageMoreInfoLinkTooltip);
		link.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		link.addListener(SWT.Selection, event -> Program.launch(event.text));


		// When the plugin flag suppresses reporting, neither the reporting widgets nor the event
		// handler are created, so eventHandler stays null.
		if (!MyVelratorPlugin.SUPPRESS_REPORTING) {
			createReportingGroups(composite);
		}

		return composite;
	}

	private void createReportingGroups(Composite parent) {
		Group reportingGroup = new Group(parent, SWT.NONE);
		reportingGroup.setText(Messages.MyVelratorPreferencePageReportingTitle);
		// Spans both columns; a widthHint of 700 pixels gives the wrapping description a width to
		// wrap against.
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridData.widthHint = 700;
		gridData.verticalIndent = 10;
		reportingGroup.setLayoutData(gridData);
		reportingGroup.setLayout(new GridLayout(1, false));

		Label reportingDescriptionLabel = new Label(reportingGroup, SWT.WRAP);
		reportingDescriptionLabel.setText(Messages.MyVelratorPreferencePageReportingDescription);
		reportingDescriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Link privacyPolicyInformationCollectedLink = new Link(reportingGroup, SWT.WRAP);
		privacyPolicyInformationCollectedLink.setText(Messages.MyVelratorPreferencePageReportingPrivacyPolicyInformationCollectedLinkLabel);
		privacyPolicyInformationCollectedLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		privacyPolicyInformationCollectedLink.addListener(SWT.Selection, event -> Program.launch(event.text));

		Composite composite = new Composite(reportingGroup, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		composite.setLayout(new GridLayout(1, false));

		fEnableReportingCheckbox = new Button(composite, SWT.CHECK);
		fEnableReportingCheckbox.setText(Messages.MyVelratorPreferencePageReportingEnableCheckboxLabel);
		fEnableReportingCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// When checked, login is started and the UI is updated later by the reporting event
		// handler. When unchecked, reporting is disabled only for the concrete MyVelrator type. On
		// failure the error is logged and the checkbox is reverted.
		fEnableReportingCheckbox.addListener(SWT.Selection, event -> {
			try {
				// getSelection already holds the new state when this listener runs.
				if (fEnableReportingCheckbox.getSelection()) {
					fMyVelrator.login(getShell(), true, false);
					// No-op here since reporting events will be handled by the event handler to update this UI.
				} else if (fMyVelrator instanceof MyVelrator) {
					((MyVelrator) fMyVelrator).disableReporting();
					informReportingDisabled();
				}
			} catch (MyVelratorException | InterruptedException e1) {
				MyVelratorPlugin.logException("Error updating reporting status", e1); //$NON-NLS-1$
				// Inverting the current selection restores the state from before the click. For
				// example, the user unchecks, disableReporting throws, and the selection goes from
				// false back to true.
				fEnableReportingCheckbox.setSelection(!fEnableReportingCheckbox.getSelection());
			}
		});

		// Defaults to unchecked when the query fails; the error is only logged.
		boolean reportingEnabled = false;
		try {
			reportingEnabled = fMyVelrator.isReportingEnabled();
		} catch (MyVelratorException e) {
			MyVelratorPlugin.logException("Error getting reporting enable status", e); //$NON-NLS-1$
		}
		fEnableReportingCheckbox.setSelection(reportingEnabled);

		// The status group is created in parent, beside the reporting group rather than inside it.
		// It starts hidden and is shown only when reporting is enabled.
		createReportingStatusGroup(parent);
		updateReportingStatusGroup();
		setReportingStatusGroupVisible(reportingEnabled);

		// Listen for reporting event to visually match reporting state
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put(EventConstants.EVENT_TOPIC, IMyVelrator.EVENT_TOPIC_REPORTING);
		// Registered in this bundle's context with a topic filter, so only reporting events
		// arrive. Because they may come on any thread, the widget update is posted to the display
		// thread with asyncExec.
		eventHandler = FrameworkUtil.getBundle(getClass()).getBundleContext().registerService(EventHandler.class.getName(), (EventHandler) event ->
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				// An event can arrive after the page is closed; the disposed check keeps the
				// handler from touching disposed widgets.
				if (!composite.isDisposed()) {
					// Boolean.TRUE.equals treats a missing or non-Boolean property as disabled.
					boolean isReportingEnabled = Boolean.TRUE.equals(event.getProperty(IMyVelrator.EVENT_PROPERY_KEY_REPORTING_ENABLED));
					fEnableReportingCheckbox.setSelection(isReportingEnabled);
					setReportingStatusGroupVisible(isReportingEnabled);
				}
			}), properties);
	}

	private void createReportingStatusGroup(Composite parent) {
		reportingStatusGroup = new Group(parent, SWT.NONE);
		reportingStatusGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		reportingStatusGroup.setLayout(new GridLayout(2, false));
		// Hidden until setReportingStatusGroupVisible is called. The initial label texts read
		// offline and not agreed until updateReportingStatusGroup posts the real values.
		reportingStatusGroup.setVisible(false);

		loginStatusLabel = new Label(reportingStatusGroup, SWT.WRAP);
		loginStatusLabel.setText(MessageFormat.format(Messages.MyVelratorPreferencePageReportingLoginStatusLabel, Messages.MyVelratorPreferencePageReportingLoginStatusOffline));
		loginStatusLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		privacyStatusLabel = new Label(reportingStatusGroup, SWT.WRAP);
		privacyStatusLabel.setText(MessageFormat.format(Messages.MyVelratorPreferencePageReportingPrivacyStatusLabel, Messages.MyVelratorPreferencePageReportingPrivacyStatusNotAgreed));
		privacyStatusLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		reportingSettingsButton = new Button(reportingStatusGroup, SWT.NONE);
		reportingSettingsButton.setText(Messages.MyVelratorPreferencePageReportingSettings);
		reportingSettingsButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		reportingSettingsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Unlike the checkbox path, the status is refreshed right after login returns,
					// and a dialog appears if reporting is still off.
					fMyVelrator.login(getShell(), true, false);
					updateReportingStatusGroup();
					if (!fMyVelrator.isReportingEnabled()) {
						informReportingDisabled();
					}
				} catch (MyVelratorException | InterruptedException ex) {
					MyVelratorPlugin.logException("Error updating reporting settings", ex); //$NON-NLS-1$
				}
			}
		});
	}

	private void updateReportingStatusGroup() {
		try {
			// Both queries run on the calling thread; only the widget writes are deferred.
			boolean isLoggedIn = fMyVelrator.isLoggedIn();
			String loginStatus = isLoggedIn ? Messages.MyVelratorPreferencePageReportingLoginStatusOnline : Messages.MyVelratorPreferencePageReportingLoginStatusOffline;
			String privacyStatus = fMyVelrator.isReportingEnabled() ? Messages.MyVelratorPreferencePageReportingPrivacyStatusAgreed : Messages.MyVelratorPreferencePageReportingPrivacyStatusNotAgreed;

			// Run on the UI thread to update labels and button text
			getShell().getDisplay().asyncExec(() -> {
				if (reportingStatusGroup != null && !reportingStatusGroup.isDisposed()) {
					loginStatusLabel.setText(MessageFormat.format(Messages.MyVelratorPreferencePageReportingLoginStatusLabel, loginStatus));
					privacyStatusLabel.setText(MessageFormat.format(Messages.MyVelratorPreferencePageReportingPrivacyStatusLabel, privacyStatus));
					// The settings button is usable only while logged in.
					reportingSettingsButton.setEnabled(isLoggedIn);
				}
			});
		} catch (MyVelratorException e) {
			MyVelratorPlugin.logException("Error updating reporting status", e); //$NON-NLS-1$
		}
	}

	private void setReportingStatusGroupVisible(boolean visible) {
		if (reportingStatusGroup != null && !reportingStatusGroup.isDisposed()) {
			reportingStatusGroup.setVisible(visible);
		}
	}

	private void informReportingDisabled() {
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION);
		messageBox.setText(Messages.MyVelratorPreferencePageReportingDialogTitle);
		messageBox.setMessage(Messages.MyVelratorPreferencePageReportingDialogDisabled);
		messageBox.open();
	}

	/**
	 * Returns null when the service is not a MyVelrator or on unexpected errors. Returns the "no
	 * email set" text when no user is stored. fdoCredentialsExist becomes true only on success.
	 */
	private String getCurrentEmailAddress() {
		String retVal = null;

		// Only the concrete type offers getEmailAddress. For any other implementation, null is
		// returned and fdoCredentialsExist keeps its previous value.
		if (fMyVelrator instanceof MyVelrator) {
			MyVelrator myVelrator = (MyVelrator) fMyVelrator;
			try {
				retVal = myVelrator.getEmailAddress();
				fdoCredentialsExist = true;
			} catch (MyVelratorException e) {
				// A missing stored user is an expected state, shown as the no-email text without
				// logging. Any other failure leaves retVal null, which updateCurrentEmailAddress
				// turns into the error text.
				if (MyVelratorException.MyVelratorExceptionType.CREDENTIAL_USER_NOT_FOUND.equals(e.getExceptionType())) {
					retVal = Messages.MyVelratorPreferencePageNoEmailSet;
				} else {
					MyVelratorPlugin.logException(Messages.MyVelratorPreferencePageFailedToGetEmail, e);
				}
				fdoCredentialsExist = false;
			}
		}
		return retVal;
	}

	private void updateCurrentEmailAddress(String currentEmailAddress) {
		// Null and empty are both shown as the error text.
		if (currentEmailAddress == null || currentEmailAddress.isEmpty()) {
			fTextEmailAddress.setText(Messages.MyVelratorPreferencePageEmailError);
		} else {
			fTextEmailAddress.setText(currentEmailAddress);
		}
		// pack(true) resizes the field to fit its new text, forcing a fresh size computation.
		fTextEmailAddress.pack(true);
	}

	private void updateForgetAccountEnablement() {
		fButtForgetAccount.setEnabled(fdoCredentialsExist);
	}

	protected void handleChangeAccount(Composite composite) {
		setErrorMessage(null);

		// Starts as an error status, so updateControls runs only when login returns a status whose
		// severity is OK.
		IStatus loginStat = new Status(IStatus.ERROR, MyVelratorPlugin.PLUGIN_ID, ""); //$NON-NLS-1$

		try {
			loginStat = fMyVelrator.login(composite.getShell(), true, false);
		} catch (MyVelratorException e) {
			// The message comes from the exception's type, and returning early leaves the controls
			// unchanged.
			setErrorMessage(e.getExceptionType().getErrorMessage());
			MyVelratorPlugin.logException(Messages.MyVelratorPreferencePageFailedToGetEmail, e);
			return;
		} catch (InterruptedException e) {
			setErrorMessage(e.getMessage());
			MyVelratorPlugin.logException(Messages.MyVelratorPreferencePageFailedToGetEmail, e);
			return;
		}
		if (loginStat.getSeverity() == IStatus.OK) {
			updateControls();
		}
	}

	protected void handleForgetAccount(Composite composite) {
		setErrorMessage(null);

		// Nothing happens unless the user answers Yes.
		if (promptConfirmForget(composite)) {
			try {
				fMyVelrator.logout();
				// Set before updateControls, which recomputes it from the service through
				// getCurrentEmailAddress.
				fdoCredentialsExist = false;
			} catch (MyVelratorException e) {
				MyVelratorPlugin.logException(Messages.MyVelratorPreferencePageFailedToGetEmail, e);
				MessageBox messageBox = new MessageBox(composite.getShell(), SWT.ICON_ERROR);
				messageBox.setText(Messages.MyVelratorPreferencePageForgetPromptTitle);
				messageBox.setMessage(Messages.MyVelratorPreferencePageForgetPromptMessageFail);
				messageBox.open();
				// Returning here skips updateControls, so the page keeps showing the old account.
				return;
			}

			// Refreshes from the service before the success message, so the email field already
			// shows the state after logout.
			updateControls();

			MessageBox messageBox = new MessageBox(composite.getShell(), SWT.ICON_INFORMATION);
			messageBox.setText(Messages.MyVelratorPreferencePageForgetPromptTitle);
			messageBox.setMessage(Messages.MyVelratorPreferencePageForgetPromptMessageSuccess);
			messageBox.open();
		}
	}

	private void updateControls() {
		updateCurrentEmailAddress(getCurrentEmailAddress());
		updateForgetAccountEnablement();
		updateReportingStatusGroup();
	}

	private boolean promptConfirmForget(Composite composite) {
		boolean retVal = false;

		MessageBox messageBox = new MessageBox(composite.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		messageBox.setText(Messages.MyVelratorPreferencePageForgetPromptTitle);
		messageBox.setMessage(Messages.MyVelratorPreferencePageForgetPromptMessage);
		int result = messageBox.open();

		// Only SWT.YES confirms; any other result returns false.
		if (result == SWT.YES) {
			retVal = true;
		}

		return retVal;
	}

	@Override
	public void dispose() {
		if (fMyVelrator != null) {
			// Matches the registration in the constructor. The null checks cover pages whose
			// service was missing or whose reporting section was never built.
			fMyVelrator.removeChangeListener(fMyVelratorLoginListener);
		}
		if (eventHandler != null) {
			eventHandler.unregister();
		}
		super.dispose();
	}
}
