package com.velrator.myrenesas.internal.legaldocuments;

public interface ILegalDocumentsVersionsFacade {
	/**
	 * @return true if re-acceptance is required
	 */
	boolean isReacceptanceRequired();

	/**
	 * @param isAccepted when true all accepted versions are set to latest,
	 * when false all accepted versions are reset.
	 */
	void updatedAcceptedVersions(boolean isAccepted);

	/**
	 * Starts refreshing the latest version of each document and may return before that completes.
	 */
	void updateLatestDocumentVersion();
}
