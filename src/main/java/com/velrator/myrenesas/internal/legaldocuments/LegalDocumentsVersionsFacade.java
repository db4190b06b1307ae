/*
 * Combines the privacy policy and data collection versions so both are checked, refreshed and
 * accepted or rejected together.
 */
package com.velrator.myrenesas.internal.legaldocuments;

public class LegalDocumentsVersionsFacade implements ILegalDocumentsVersionsFacade {

	/**
	 * Both objects read their accepted versions from SecureStore when the facade is constructed.
	 */
	private final IUpdateableVersion privacyPolicyVersion = new LegalDocumentVersion(LegalDocumentType.PRIVACY_POLICY);
	private final IUpdateableVersion dataCollectionVersion = new LegalDocumentVersion(LegalDocumentType.DATA_COLLECTION);

	@Override
	public boolean isReacceptanceRequired() {
		// True if either document has a newer version; may block on the fetch if
		// updateLatestDocumentVersion has not finished.
		if (privacyPolicyVersion.isVersionUpdated() || dataCollectionVersion.isVersionUpdated()) {
			return true;
		}
		return false;
	}

	@Override
	public void updatedAcceptedVersions(boolean isAccepted) {
		if (isAccepted) {
			privacyPolicyVersion.acceptNewVersion();
			dataCollectionVersion.acceptNewVersion();
		} else {
			privacyPolicyVersion.rejectNewVersion();
			dataCollectionVersion.rejectNewVersion();
		}
	}

	@Override
	public void updateLatestDocumentVersion() {
		privacyPolicyVersion.updateLatestVersion();
		dataCollectionVersion.updateLatestVersion();
	}

}
