package com.velrator.myrenesas.internal.legaldocuments;

/**
 * Tracks one legal document's accepted version against the latest published version.
 */
public interface IUpdateableVersion {
	/**
	 * Is a newer document version available
	 */
	boolean isVersionUpdated();

	/**
	 * Mark newer version as accepted
	 */
	void acceptNewVersion();

	/**
	 * Mark that newer version was not accepted replace with 0. E.g unset the prefs value.
	 */
	void rejectNewVersion();

	/**
	 * Update the value of the latest version. This can take a while so do not execute
	 * in UI thread
	 */
	void updateLatestVersion();
}
