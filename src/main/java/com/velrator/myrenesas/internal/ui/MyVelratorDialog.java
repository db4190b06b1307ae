package com.velrator.myrenesas.internal.ui;

import com.velrator.myrenesas.MyVelratorException;
import com.velrator.myrenesas.internal.Connection;
import com.velrator.myrenesas.internal.CredentialsInfo;
import com.velrator.myrenesas.internal.ISecureStore;
import com.velrator.myrenesas.internal.MyVelratorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * A dialog that prompts the user for email and password to log into the account portal.
 */
public class MyVelratorDialog extends TitleAreaDialog {
	private static final String EMPTY = ""; //$NON-NLS-1$
	private static final int MARGIN = 20;
	/**
	 * The horizontal margin is twice the vertical one, 40 pixels.
	 */
	private static final int MARGIN_WIDITH = 2*MARGIN;
	private Text textEmailAddress;
	private Text textPassword;
	private Button agreeRadioButton;
	private Button disagreeRadioButton;
	private Button fOkButton;
	private ISecureStore fSecureStore;
	private Connection fConnection;
	private final boolean fShowProxySettingsLink;

	private static final String TITLE_IMAGE_PATH = "logo_myrenesas.png"; //$NON-NLS-1$
	private static final String MYRENESAS_FORGOT_PASS_URL = "https://update.vendor.example/gur/pwdinitinform.do"; //$NON-NLS-1$
	private static final String MYRENESAS_REGISTER_URL = "https://www.vendor.example/common/account.html"; //$NON-NLS-1$
	private static final String NETWORK_PREF_PAGE_ID = "org.eclipse.ui.net.NetPreferences"; //$NON-NLS-1$
	private Image fTitleImage;

	/**
	 * Initializes a newly instantiated MyVelratorDialog
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param secureStore
	 *            the secure password store
	 * @param connection
	 *            the account connection
	 */
	public MyVelratorDialog(Shell parentShell, ISecureStore secureStore, Connection connection) {
		// By default, the proxy settings link is shown.
		this(parentShell, secureStore, connection, true);
	}

	/**
	 * Initializes a newly instantiated MyVelratorDialog
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param secureStore
	 *            the secure password store
	 * @param connection
	 *            the account connection
	 * @param showProxySettingsLink
	 *            whether the "Proxy settings" link should be shown
	 */
	public MyVelratorDialog(Shell parentShell,
			ISecureStore secureStore,
			Connection connection,
			boolean showProxySettingsLink) {
		super(parentShell);
		// Hides the help button in the button bar.
		setHelpAvailable(false);
		fSecureStore = secureStore;
		fConnection = connection;
		fShowProxySettingsLink = showProxySettingsLink;
	}

	@Override
	public void create() {
		super.create();
		// The title area exists only after super.create(), so the title and message are set
		// afterwards.
		setTitle(Messages.myVelratorDialogTitle);
		setMessage(Messages.myVelratorDialogMessage);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Set the image used in the TitleAreaDialog header
		fTitleImage = MyVelratorPlugin.getImageDescriptor(TITLE_IMAGE_PATH).createImage();
		// This image is created per dialog and is disposed in close().
		setTitleImage(fTitleImage);

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout(1, false);
		composite.setLayout(gl);

		// The register link below wraps to this composite's width, so it must be laid out first.
		Composite compEmailPassword = createEmailPassword(composite);
		// Lay out the composite so that the width of compEmailPassword is known
		composite.pack();

		// Check whether reporting has been suppressed
		if (!MyVelratorPlugin.SUPPRESS_REPORTING) {
			// Create radio button selection for user agreement
			createAgreementSelection(composite);
		}
		// Create link to register an account
		createRegisterAtMyVelrator(composite, compEmailPassword.getBounds().width);

		return composite;
	}

	private Composite createEmailPassword(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = MARGIN;
		gl.marginBottom = MARGIN;
		gl.marginWidth = MARGIN_WIDITH;
		composite.setLayout(gl);

		// Create Email label
		Label labelEmailAddress = new Label(composite, SWT.NONE);
		GridData gdLabelEmail = new GridData();
		gdLabelEmail.horizontalAlignment = SWT.RIGHT;
		labelEmailAddress.setLayoutData(gdLabelEmail);
		labelEmailAddress.setText(Messages.myVelratorDialogEmailLabel);

		// Create Email input widget to fill with stored email if one exists
		String emailAddress = EMPTY;
		String password = EMPTY;
		try {
			// If retrieval fails or nothing is stored, both fields start empty.
			CredentialsInfo credentials = fSecureStore.retrieveCredentials();
			if (credentials != null) {
				emailAddress = credentials.getEmailAddress();
				password = credentials.getPassword();
			}
		} catch (MyVelratorException e) {
			// Do nothing, just give an empty string
		}
		// Create Email input widget
		textEmailAddress = new Text(composite, SWT.BORDER);
		GridData gdTextEmail = new GridData(GridData.FILL_HORIZONTAL);
		textEmailAddress.setLayoutData(gdTextEmail);
		textEmailAddress.setText(emailAddress);
		// The listener is added after setText, so the prefilled value does not fire it. fOkButton
		// is only created later in createButtonsForButtonBar and would still be null here.
		textEmailAddress.addModifyListener((event) -> {
			setErrorMessage(null);
			updateOkButton();
		});

		// Create Password label
		Label labelPassword = new Label(composite, SWT.NONE);
		GridData gdLabelPassword = new GridData();
		gdLabelPassword.horizontalAlignment = SWT.RIGHT;
		labelPassword.setLayoutData(gdLabelPassword);
		labelPassword.setText(Messages.myVelratorDialogPasswordLabel);
		// Create Password input widget
		textPassword = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		GridData gdTextPassword = new GridData(GridData.FILL_HORIZONTAL);
		textPassword.setLayoutData(gdTextPassword);
		textPassword.setText(password);
		// As with the email field, the listener is added after setText because fOkButton does not
		// exist yet.
		textPassword.addModifyListener((event) -> {
			setErrorMessage(null);
			updateOkButton();
		});

		// Create link to launch browser for forgotten password
		// (Leave the label empty as a placeholder)
		new Label(composite, SWT.NONE);
		String linkText = MessageFormat.format(Messages.myVelratorDialogForgotPasswordLink,
				MYRENESAS_FORGOT_PASS_URL);
		// The grid has two columns. The empty label fills the label column so the link sits under
		// the input fields.
		Link link = new Link(composite, SWT.NONE);
		GridData gdLink = new GridData(GridData.HORIZONTAL_ALIGN_END);
		link.setLayoutData(gdLink);
		link.setText(linkText);
		link.addListener(SWT.Selection, event -> {
			// event.text is the link's href, which here is the URL inserted by MessageFormat.
			Program.launch(event.text);
		});

		if (fShowProxySettingsLink) {
			// Create link to open the network preference page for proxy setting changes
			new Label(composite, SWT.NONE); // placeholder
			// The message's {0} argument is replaced with an empty string.
			String linkTextProxy = MessageFormat.format(Messages.myVelratorDialogProxySettingsLink, EMPTY);
			Link linkProxy = new Link(composite, SWT.NONE);
			GridData gdLinkProxy = new GridData(GridData.HORIZONTAL_ALIGN_END);
			linkProxy.setLayoutData(gdLinkProxy);
			linkProxy.setText(linkTextProxy);
			linkProxy.addListener(SWT.Selection, event -> {
				// Only the network page is listed as displayed, so the preference dialog shows
				// that page alone.
				PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(getShell(),
						NETWORK_PREF_PAGE_ID, new String[] { NETWORK_PREF_PAGE_ID }, null);
				prefDialog.open();
			});
		}
		
		return composite;
	}
	
	private void createAgreementSelection(Composite parent) {
		// Create composite
		Composite composite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The wrapping labels need a fixed width to wrap at; without one, they would size to their
		// unwrapped text.
		gridData.widthHint = 800;
		composite.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginBottom = MARGIN;
		gridLayout.marginWidth = MARGIN_WIDITH;
		composite.setLayout(gridLayout);

		// Create description label
		Label descriptionLabel = new Label(composite, SWT.WRAP);
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		descriptionLabel.setText(Messages.myVelratorDialogAgreementDescriptionLabel);

		// Create agree selection
		agreeRadioButton = new Button(composite, SWT.RADIO | SWT.WRAP);
		agreeRadioButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		agreeRadioButton.setText(Messages.myVelratorDialogAgreementAgreeRadioButtonLabel);
		agreeRadioButton.addListener(SWT.Selection, (event) -> updateOkButton());
		// Create disagree selection
		disagreeRadioButton = new Button(composite, SWT.RADIO | SWT.WRAP);
		disagreeRadioButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		disagreeRadioButton.setText(Messages.myVelratorDialogAgreementDisagreeRadioButtonLabel);
		disagreeRadioButton.addListener(SWT.Selection, (event) -> updateOkButton());

		// Create privacy policy and collected information link
		Link privacyPolicyInformationCollectedLink = new Link(composite, SWT.WRAP);
		privacyPolicyInformationCollectedLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		privacyPolicyInformationCollectedLink
				.setText(Messages.myVelratorDialogAgreementPrivacyPolicyInformationCollectedLinkLabel);
		privacyPolicyInformationCollectedLink.addListener(SWT.Selection, (event) -> {
			Program.launch(event.text);
		});

		// Create reference note label
		Label referPreferenceLabel = new Label(composite, SWT.WRAP);
		referPreferenceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		referPreferenceLabel.setText(Messages.myVelratorDialogAgreementReferPreferenceLabel);
	}

	private void createRegisterAtMyVelrator(Composite parent, int widthHint) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = MARGIN;
		gl.marginWidth = MARGIN_WIDITH;
		composite.setLayout(gl);

		// Create horizontal line
		Label horizontalLine = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		horizontalLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Limit the width of the register link to the given width hint
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// A wrapping Link without a width hint would take its full unwrapped text width and widen
		// the dialog.
		gd.widthHint = widthHint;
		// Create register link
		Link linkRegister = new Link(composite, SWT.WRAP);
		linkRegister.setLayoutData(gd);
		String strRegisterMessage = MessageFormat.format(Messages.myVelratorDialogRegisterAtMyVelratorLink,
				MYRENESAS_REGISTER_URL);
		linkRegister.setText(strRegisterMessage);
		linkRegister.addListener(SWT.Selection, (event) -> Program.launch(event.text));
	}
    
    /**
     * Enable OK button if both email and password are valid and, unless reporting is suppressed, an agreement option is selected.
     */
	private void updateOkButton() {
		// When SUPPRESS_REPORTING is true, the radio buttons are never created. The short-circuit
		// keeps validAgreementSelection from being called in that case.
		fOkButton.setEnabled(validEmailField() && validPasswordField()
				&& (MyVelratorPlugin.SUPPRESS_REPORTING || validAgreementSelection()));
	}
	
	/**
	 * Check the the validity of the email field
	 * @return true if the string is <pre>Not being empty and must contain @ character</pre>
	 */
	private boolean validEmailField() {
		String emailAddress = getEmailAddress();
		// Any "@" is enough, so "@" alone passes.
		if(emailAddress.isEmpty() || !emailAddress.contains("@")) { //$NON-NLS-1$
			return false;
		}
		return true;
	}
	
	/**
	 * Check the the validity of the password field
	 * @return true if the string is not empty
	 */
	private boolean validPasswordField() {
		return !getPassword().isEmpty();
	}
	
	private boolean validAgreementSelection() {
		if (agreeRadioButton.getSelection() || disagreeRadioButton.getSelection()) {
			return true;
		}
		return false;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create the "Login" button
		fOkButton = createButton(parent, IDialogConstants.OK_ID, Messages.myVelratorDialogLoginButtonLabel, true);
		// Sets the initial enabled state from the prefilled credentials, because setting that text
		// fired no listener.
		updateOkButton();
		// Create the "Cancel" button
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// The original message is kept so it can be restored if the login fails or is cancelled.
		String originalMessage = getMessage();

		try {
			setErrorMessage(null);
			setMessage(Messages.myVelratorDialogLoggingInMessage, IMessageProvider.INFORMATION);

			processCredentials(getEmailAddress(), getPassword());
			if (!MyVelratorPlugin.SUPPRESS_REPORTING) {
				storeAgreementSelection();
			}

			// This is reached only after the login and the agreement storage succeed, so any
			// failure leaves the dialog open. If storing the agreement fails, the credentials
			// saved by the login stay stored.
			super.okPressed();
		} catch (MyVelratorException e) {
			// Display error message to the dialog window
			setMessage(originalMessage);
			setErrorMessage(e.getMessage());
			MyVelratorPlugin.logException("Error logging in MyVendor account", e); //$NON-NLS-1$
		} catch (InterruptedException e) {
			// Primarily used when login task is being cancelled (i.e. clicking cancel button)
			setMessage(originalMessage);
			setErrorMessage(Messages.myVelratorDialogLoginCancelled);
		}
	}
	
	/**
	 * With a shell, the login runs in a progress dialog; without one, it runs on the calling
	 * thread with no progress display. In both paths, a MyVelratorException cause is rethrown to
	 * okPressed, where it is shown in the error area; in the progress dialog, any other cause is
	 * wrapped in one.
	 */
	protected void processCredentials(String emailAddress, String password)
			throws MyVelratorException, InterruptedException {
		Shell shell = getShell();
		if (shell != null) {
			try {
				ProgressMonitorDialog prog = new ProgressMonitorDialog(getShell());
				// fork=true runs the login off the UI thread, and cancelable=true enables the
				// dialog's cancel button. A cancel reaches okPressed as an InterruptedException.
				prog.run(true, true, new ProcessCredentials(emailAddress, password));
			} catch (InvocationTargetException e) {
				// When there's an MyVelratorException, the InvocationTargetException wraps the
				// root exception
				Throwable targetException = e.getTargetException();
				if (targetException instanceof MyVelratorException) {
					throw (MyVelratorException) targetException;
				}
				throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CANT_GET_CREDENTIAL_INFO, targetException);
			}
		} else {
			try {
				processCredentials(emailAddress, password, new NullProgressMonitor());
			} catch (InvocationTargetException e) {
				Throwable targetException = e.getTargetException();
				if (targetException instanceof MyVelratorException) {
					throw (MyVelratorException) targetException;
				}
			}
		}
	}

	/**
	 * This runs in the progress dialog's worker thread, where SWT widgets cannot be read. The
	 * email and password are therefore captured on the UI thread beforehand instead of being read
	 * from the text fields here.
	 */
	private class ProcessCredentials implements IRunnableWithProgress {
		private String fEmail;
		private String fPassword;

		/**
		 * Initializes a newly instantiated ProcessCredentials
		 * 
		 * @param emailAddress
		 *            the email address.
		 * @param password
		 *            the password
		 */
		public ProcessCredentials(String emailAddress, String password) {
			fEmail = emailAddress;
			fPassword = password;
		}

		/**
		 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			processCredentials(fEmail, fPassword, monitor);
		}
	}

	/**
	 * Returns the account email address entered by the user
	 * 
	 * @return String the account email address entered by the
	 *         user
	 */
	protected String getEmailAddress() {
		// The email is trimmed, but the password is not, so leading or trailing spaces count as
		// part of the password.
		return textEmailAddress.getText().trim();
	}

	/**
	 * Logs in with the user email and password and stores the returned credentials
	 * 
	 * @param emailAddress
	 *            the account email address
	 * @param password
	 *            the account password
	 * @param monitor
	 *            the progress monitor to use while logging in
	 * @throws InvocationTargetException
	 */
	private void processCredentials(String emailAddress, String password, IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {

			// Of 100 ticks, 90 go to the login call. The store call that follows reports no
			// progress.
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
			try {
				subMonitor.setTaskName(Messages.myVelratorDialogLoggingInProgressLabel);
				CredentialsInfo credentialsinfo = fConnection.getLoginCredentials(emailAddress, password, subMonitor.split(90));
				fSecureStore.storeCredentials(credentialsinfo);
			}
			catch (MyVelratorException e) {
				// A failed login clears any stored credentials, so an old login is not reused. If
				// removing them also fails, the login error is still the one reported.
				try {
					fSecureStore.removeCredentials();
				} catch (MyVelratorException e1) {
					throw new InvocationTargetException(e);
				}
				throw new InvocationTargetException(e);
			}

	}

	/**
	 * Return the password entered by the user
	 * 
	 * @return String the password entered by the user
	 */
	protected String getPassword() {
		return textPassword.getText();
	}
	
	private void storeAgreementSelection() throws MyVelratorException {
		// Choosing "disagree" stores false, so reporting is enabled only when "agree" is selected.
		fSecureStore.setEnableReporting(agreeRadioButton.getSelection());
		// Generate an agreement id if none is stored yet
		if (fSecureStore.getAgreementId().isBlank()) {
			// The id is set only once and then kept across logins. It is the decimal form of an
			// int hash, so it can be negative, for example "-1234".
			fSecureStore.setAgreementId(String.valueOf(UUID.randomUUID().hashCode()));
		}
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#close()
	 */
	@Override
	public boolean close() {
		// Dispose fTitleImage
		if(fTitleImage!=null)
			fTitleImage.dispose();
		// The title image is disposed before the shell closes, because an SWT image made by
		// createImage is not freed with its widgets.
		return super.close();
	}
}
