/*
 * Holds the localized text for the login dialog and login status messages. The static initializer
 * has NLS fill each public static String field from the bundle below, matching each field name to
 * a key, so the fields hold their text once the class is loaded.
 */
package com.velrator.myrenesas.internal.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Bundle base name that NLS resolves. The properties file needs a key for each field name
	 * declared below.
	 */
	private static final String BUNDLE_NAME = "com.velrator.myrenesas.internal.ui.messages"; //$NON-NLS-1$

	public static String myVelratorDialogLoginCancelled;
	public static String myVelratorLoginSuccessful;
	public static String myVelratorLoginCancelled;
	public static String myVelratorDialogForgotPasswordLink;
	public static String myVelratorDialogRegisterAtMyVelratorLink;
	public static String myVelratorDialogTitle;
	public static String myVelratorDialogMessage;
	public static String myVelratorDialogLoggingInProgressLabel;
	public static String myVelratorDialogEmailLabel;
	public static String myVelratorDialogPasswordLabel;
	public static String myVelratorDialogProxySettingsLink;
	public static String myVelratorDialogLoginButtonLabel;
	public static String myVelratorDialogLoggingInMessage;
	public static String myVelratorDialogAgreementDescriptionLabel;
	public static String myVelratorDialogAgreementAgreeRadioButtonLabel;
	public static String myVelratorDialogAgreementDisagreeRadioButtonLabel;
	public static String myVelratorDialogAgreementPrivacyPolicyInformationCollectedLinkLabel;
	public static String myVelratorDialogAgreementReferPreferenceLabel;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor keeps this a static holder that is never instantiated.
	 */
	private Messages() {
	}
}
