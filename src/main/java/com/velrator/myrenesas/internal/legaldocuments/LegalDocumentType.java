/*
 * Pairs each legal document with its key in the fetched version properties and the secure-store
 * key that holds its accepted version.
 */
package com.velrator.myrenesas.internal.legaldocuments;

public enum LegalDocumentType {

	PRIVACY_POLICY("privacyPolicy.version", "acceptedPrivacyPolicyVersion"), //
	DATA_COLLECTION("dataCollection.version", "acceptedDataCollectionVersion");

	public final String propertyKeyVersion;
	public final String acceptedVersionPreferenceKey;

	private LegalDocumentType(String propertyKeyVersion, String acceptedVersionPreferenceKey) {
		this.acceptedVersionPreferenceKey = acceptedVersionPreferenceKey;
		this.propertyKeyVersion = propertyKeyVersion;
	}
}
