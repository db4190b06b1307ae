/*
 * Tracks, for one legal document type, the version the user accepted, read from SecureStore at
 * construction, and the latest published version, fetched once from a properties file over the
 * network. isVersionUpdated and acceptNewVersion compare the two; the fetch happens lazily on
 * first need, either in a background job from updateLatestVersion or on the calling thread. Any
 * failure to read, fetch or parse yields the empty version 0.0.0, which never counts as newer.
 */
package com.velrator.myrenesas.internal.legaldocuments;

import com.velrator.myrenesas.MyVelratorException;
import com.velrator.myrenesas.internal.MyVelratorPlugin;
import com.velrator.myrenesas.internal.SecureStore;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;

public class LegalDocumentVersion implements IUpdateableVersion {
	private static final String DEFAULT_PRIVACY_POLICY_DATA_COLLECTION_VERSION_URL = "https://downloads.vendor.example/software/ide/docs/reporting/versions.properties";
	private static final String VERSION_URL_OVERRIDE_SYSTEM_PROPERTY = "velrator.privacyVersionUrlOverride";

	private final LegalDocumentType legalDocumentType;
	/**
	 * Stays empty if the store read fails; an unset key reads as "", which parses to the empty
	 * version.
	 */
	private Version acceptedVersion = Version.emptyVersion;
	/**
	 * Null means not yet fetched; once set, even to the empty version after a failure, it is not
	 * fetched again.
	 */
	private Version latestVersion;

	public LegalDocumentVersion(LegalDocumentType legalDocumentType) {
		this.legalDocumentType = legalDocumentType;

		setAcceptedVersionFromPrefs();
	}

	private void setLatestVersionFromUrl() {
		// Set before the fetch so a failure leaves the empty version and getLatestVersion does not
		// retry.
		latestVersion = Version.emptyVersion; // init
		Optional<URL> optionalUrl = getURL();
		if (optionalUrl.isPresent()) {
			Properties props = null;
			try (InputStream in = optionalUrl.get().openStream()) {
				props = new Properties();
				props.load(in);
				// A missing key gives null, which Version.parseVersion turns into the empty
				// version.
				latestVersion = parseToVersion(props.getProperty(legalDocumentType.propertyKeyVersion));
			} catch (Exception ex) {
				MyVelratorPlugin.logException("Could not getLatestVersionFromUrl()", ex);
			}
		}
	}

	private Optional<URL> getURL() {
		URL url = null;
		try {
			// When set, the system property replaces the built-in address; a malformed value is
			// logged and gives an empty Optional, so no fetch is tried.
			String overrideUrl = System.getProperty(VERSION_URL_OVERRIDE_SYSTEM_PROPERTY);
			url = new URL(
					overrideUrl != null ? overrideUrl : DEFAULT_PRIVACY_POLICY_DATA_COLLECTION_VERSION_URL);
		} catch (MalformedURLException ex) {
			MyVelratorPlugin.logException("Could not getURL()", ex);
		}

		return Optional.ofNullable(url);
	}

	private Version parseToVersion(String version) {
		try {
			return Version.parseVersion(version);
		} catch (IllegalArgumentException ex) {
			MyVelratorPlugin.logException(
					String.format("Could not parse String to version. Version string was '%s'", version), ex);
			return Version.emptyVersion;
		}
	}

	private void setAcceptedVersionFromPrefs() {
		try {
			String version = SecureStore.getDefault()
					.getAcceptedAgreementVersion(legalDocumentType.acceptedVersionPreferenceKey);
			acceptedVersion = parseToVersion(version);
		} catch (MyVelratorException e) {
			MyVelratorPlugin.logException("Could not load Config Preferences", e);
		}
	}

	/**
	 * Synchronized so the background job and a caller on another thread do not both fetch; a
	 * second caller waits and then reuses the first result.
	 */
	private synchronized Version getLatestVersion() {
		if (latestVersion == null) {
			setLatestVersionFromUrl();
		}

		return latestVersion;
	}

	@Override
	public boolean isVersionUpdated() {
		// E.g. accepted 1.0.0 and latest 1.2.0 gives true; latest 0.0.0 after a failed fetch gives
		// false.
		if (getLatestVersion().compareTo(acceptedVersion) > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void acceptNewVersion() {
		// May run the network fetch on the calling thread if updateLatestVersion has not yet done
		// it. A failed fetch gives the empty version, which does not replace an accepted one.
		if (getLatestVersion().compareTo(acceptedVersion) > 0) {
			acceptedVersion = getLatestVersion();
		}
		try {
			SecureStore.getDefault().setAcceptedAgreementVersion(legalDocumentType.acceptedVersionPreferenceKey,
					acceptedVersion.toString());
		} catch (MyVelratorException e) {
			MyVelratorPlugin.logException("Could not save Config Preferences", e);
		}
	}

	@Override
	public void rejectNewVersion() {
		try {
			// Writes "0.0.0" to the store; the in-memory acceptedVersion keeps its value.
			SecureStore.getDefault().setAcceptedAgreementVersion(legalDocumentType.acceptedVersionPreferenceKey,
					Version.emptyVersion.toString());
		} catch (MyVelratorException e) {
			MyVelratorPlugin.logException("Could not save Config Preferences", e);
		}
	}

	@Override
	public String toString() {
		// Calls getLatestVersion, so it can block on the network fetch.
		return "LegalDocumentVersion [legalDocumentType=" + legalDocumentType + ", acceptedVersion=" + acceptedVersion
				+ ", latestVersion=" + getLatestVersion() + "]";
	}

	@Override
	public void updateLatestVersion() {
		Job job = new Job("Update latest document version") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				getLatestVersion();
				return Status.OK_STATUS;
			}
		};
		// A system job is not shown in the progress UI; its only effect is to fill the cached
		// latest version off the calling thread.
		job.setSystem(true);
		job.schedule();
	}
}
