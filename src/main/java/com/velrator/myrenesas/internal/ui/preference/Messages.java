/*
 * Loads localized text for the preference page. The static initializer asks NLS to fill each
 * public static String field from the properties bundle named by BUNDLE_NAME, matching each field
 * name to a key. Other code reads the fields directly, so they hold their values once the class
 * has been initialized.
 */
package com.velrator.myrenesas.internal.ui.preference;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Bundle base name in dotted package form; NLS finds the matching properties file and prefers
	 * a locale variant when one is present.
	 */
	private static final String BUNDLE_NAME = "com.velrator.myrenesas.internal.ui.preference.messages"; //$NON-NLS-1$

	/**
	 * Each field name must equal a key in the bundle. Renaming a field without renaming its key
	 * leaves NLS to fill the field with a missing-message placeholder.
	 */
	public static String MyVelratorPreferencePageServiceFailureMessage;
	public static String MyVelratorPreferencePageCurrentEmailAddr;
	public static String MyVelratorPreferencePageCurrentEmailAddrTooltip;
	public static String MyVelratorPreferencePageEmailError;
	public static String MyVelratorPreferencePageForgetPromptTitle;
	public static String MyVelratorPreferencePageForgetPromptMessageSuccess;
	public static String MyVelratorPreferencePageForgetPromptMessageFail;
	public static String MyVelratorPreferencePageForgetPromptMessage;
	public static String MyVelratorPreferencePageChangeAccount;
	public static String MyVelratorPreferencePageChangeAccountTooltip;
	public static String MyVelratorPreferencePageForgetAccount;
	public static String MyVelratorPreferencePageForgetAccountTooltip;
	public static String MyVelratorPreferencePageMoreInfoLink;
	public static String MyVelratorPreferencePageMoreInfoLinkTooltip;
	public static String MyVelratorPreferencePageNoEmailSet;
	public static String MyVelratorPreferencePageFailedToGetEmail;

	/**
	 * Texts for the reporting section; several of them are MessageFormat patterns that the page
	 * fills with a status word as argument {0}.
	 */
	public static String MyVelratorPreferencePageReportingTitle;
	public static String MyVelratorPreferencePageReportingDescription;
	public static String MyVelratorPreferencePageReportingPrivacyPolicyInformationCollectedLinkLabel;
	public static String MyVelratorPreferencePageReportingEnableCheckboxLabel;
	public static String MyVelratorPreferencePageReportingLoginStatusLabel;
	public static String MyVelratorPreferencePageReportingLoginStatusOnline;
	public static String MyVelratorPreferencePageReportingLoginStatusOffline;
	public static String MyVelratorPreferencePageReportingPrivacyStatusLabel;
	public static String MyVelratorPreferencePageReportingPrivacyStatusAgreed;
	public static String MyVelratorPreferencePageReportingPrivacyStatusNotAgreed;

	public static String MyVelratorPreferencePageReportingSettings;
	public static String MyVelratorPreferencePageReportingDialogTitle;
	public static String MyVelratorPreferencePageReportingDialogDisabled;

	static {
		// Runs once when the class is first loaded, so the fields are filled before any caller
		// reads them.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
