/*
 * Keeps account credentials, a reporting opt-in flag, an agreement ID and accepted agreement
 * versions in the Eclipse secure preferences, asking for encryption on every value it writes and
 * flushing after each write so the change is saved to storage. Credentials live in one node.
 * Agreement data lives in a reporting node shared across product versions, while the opt-in flag
 * lives in a child node named after the current product version, so each new version starts with
 * reporting off. Storage errors become MyVelratorException with a type that says whether reading,
 * encrypting or saving failed.
 */
package com.velrator.myrenesas.internal;

import com.velrator.myrenesas.MyVelratorException;
import com.velrator.myrenesas.MyVelratorException.MyVelratorExceptionType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * 
 * SecureStore provides the interface to the secure storage. This is intended to
 * store account-related credentials, as well as other sensitive information.
 * For other kinds of information, the Eclipse preferences system should be 
 * used directly.
 */

public class SecureStore implements ISecureStore {
	private static ISecureStore fInstance;
	private ISecurePreferences fPreferences = SecurePreferencesFactory.getDefault();
	private ISecurePreferences fNode = fPreferences.node("MyVelrator");
	private ISecurePreferences fReportingNode = fPreferences.node("VelratorReporting");
	/**
	 * Child node named from the product version when the instance is built, e.g. product 2.3.1
	 * gives "2_3_1"; the reporting flag is read and written only here.
	 */
	private ISecurePreferences fVersionReportingNode = fReportingNode.node(getVersion());
	
	private static final String USERNAME = "username";
	private static final String PASS = "password";
	private static final String TOKEN = "token";

	private static final String ENABLE_REPORTING = "enableReporting";
	
	private static final String AGREEMENT_ID = "agreementId";

	
	protected SecureStore() {
	}

	/**
	 * Provides access to the singleton instance of this class.
	 * 
	 * @return Project-wide instance
	 */
	public static ISecureStore getDefault() {
		if (fInstance == null) {
			fInstance = new SecureStore();
		}
		
		return fInstance;
	}
	
	/**
	 * Returns the version of the product's defining bundle in the form
	 * <major>_<minor>_<micro>, or 0_0_0 if it is not available.
	 */
	private static String getVersion() {
		// Used when there is no running product or the product has no defining bundle.
		String sVersion = "0_0_0";
		
		IProduct prod = Platform.getProduct();
		if (prod != null) {
			Bundle bundle = prod.getDefiningBundle();
			if (bundle != null) {
				Version version = bundle.getVersion();
				
				int major = version.getMajor();
				int minor = version.getMinor();
				int micro = version.getMicro();

				// The qualifier is dropped, so 2.3.1.beta and 2.3.1 map to the same node name.
				sVersion = String.format("%d_%d_%d", major, minor, micro);
			}
		}
		
		return sVersion;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CredentialsInfo retrieveCredentials() throws MyVelratorException {
		CredentialsInfo retVal = null;
		
		try {
			String username = fNode.get(USERNAME, "");
			
			// All three fields must be non-empty; a missing key reads as "" through the default,
			// so a partly stored set raises the same CREDENTIAL_USER_NOT_FOUND as no credentials
			// at all.
			if (username.isEmpty()) {
				throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CREDENTIAL_USER_NOT_FOUND);
			}
			

			String password = fNode.get(PASS, "");
			
			if (password.isEmpty()) {
				throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CREDENTIAL_USER_NOT_FOUND);
			}
			

			String token = fNode.get(TOKEN, "");
			
			if (token.isEmpty()) {
				throw MyVelratorException.createException(MyVelratorException.MyVelratorExceptionType.CREDENTIAL_USER_NOT_FOUND);
			}
			
			retVal = new CredentialsInfo(username, password, token);
		} catch (StorageException e) {
			// Reading an encrypted value failed, reported as a decryption failure rather than a
			// missing user.
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_DECRYPTION_FAILURE, e);
		} 
		
		return retVal;
	}
	
	/**
	 * Compares the version name fixed at construction with the product version now; they differ
	 * only if the product version changed after this instance was built.
	 */
	public boolean checkStoredVersionMatches() {
		String storedVersion = fVersionReportingNode.name();
		return storedVersion.equals(getVersion());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void storeCredentials(CredentialsInfo info) throws MyVelratorException {
		try {
			// The third argument asks for encryption; the put calls change the node in memory, and
			// the flush below is what saves them.
			fNode.put(USERNAME, info.getEmailAddress(), true);
			fNode.put(PASS, info.getPassword(), true);
			fNode.put(TOKEN, info.getToken(), true);
		} catch (StorageException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_ENCRYPTION_FAILURE, e);
		} catch (IllegalStateException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_STORAGE_FAILURE, e);
		}
		
		try {
			// Runs only after all three puts succeed, so a failed save is reported separately as
			// CREDENTIAL_STORAGE_FAILURE.
			fNode.flush();
		} catch (IOException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_STORAGE_FAILURE, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeCredentials() throws MyVelratorException {
		// Removes every value in the credentials node; the reporting nodes are separate and keep
		// their values.
		fNode.clear();
		try {
			fNode.flush();
		} catch (IOException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_STORAGE_FAILURE, e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getEnableReporting() throws MyVelratorException {
		try {
			// Counts as on only when the stored value equals the hash of "true"; an unset key
			// (""), the stored "false" or any other text reads as off.
			return hash("true").equals(fVersionReportingNode.get(ENABLE_REPORTING, ""));
		} catch (StorageException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_DECRYPTION_FAILURE, e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnableReporting(boolean enableReporting) throws MyVelratorException {
		try {
			if (enableReporting) {
				fVersionReportingNode.put(ENABLE_REPORTING, hash("true"), true);
			} else {
				// Disabling stores plain "false", which getEnableReporting reads as off because it
				// never equals the 128-character hash.
				fVersionReportingNode.put(ENABLE_REPORTING, "false", true);
			}
		} catch (StorageException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_ENCRYPTION_FAILURE, e);
		} catch (IllegalStateException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_STORAGE_FAILURE, e);
		}
		
		try {
			fVersionReportingNode.flush();
		} catch (IOException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_STORAGE_FAILURE, e);
		}
	}

	/**
	 * Returns SHA-512 over a fixed salt followed by the UTF-8 input, as lowercase hex: 64 digest
	 * bytes become 128 characters. If SHA-512 is unavailable it logs and returns the input
	 * unchanged, and getEnableReporting then compares plain strings.
	 */
	private String hash(String input)  {
		// hash -> use SHA512
		// fall back to the plain input in case something goes awry with the hashing.
		String result = input;
		
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
			byte[] salt = "DoNotAccessThisValueDirectly!".getBytes(StandardCharsets.UTF_8);
			messageDigest.update(salt);
			byte[] hashedInput = messageDigest.digest(input.getBytes(StandardCharsets.UTF_8));
			
			StringBuilder stringBuilder = new StringBuilder();
			// The mask maps a negative byte into 0..255, e.g. byte -1 becomes 255 and is written
			// "ff".
			for (byte bt : hashedInput) {
				// convert from 'signed byte' to unsigned byte
				appendHexByte(stringBuilder, bt & 0xff);
			}
			
			result = stringBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			MyVelratorPlugin.logException(String.format("Error hashing input '%s'", input), e);
		}
		
		return result;
	}

	private void appendHexByte(StringBuilder stringBuilder, int bt) {
		// Integer.toHexString drops the leading zero, so pad to two digits
		if (bt < 0x10) {
			// E.g. 10 gives "0a" rather than "a", so every byte takes exactly two characters.
			stringBuilder.append("0");
		}
		stringBuilder.append(Integer.toHexString(bt));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAgreementId() throws MyVelratorException {
		try {
			// Kept in the reporting node, not the version child, so the ID survives product
			// updates; "" means none is stored.
			return fReportingNode.get(AGREEMENT_ID, "");
		} catch (StorageException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_DECRYPTION_FAILURE, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAgreementId(String agreementId) throws MyVelratorException {
		try {
			fReportingNode.put(AGREEMENT_ID, agreementId, true);
		} catch (StorageException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_ENCRYPTION_FAILURE, e);
		} catch (IllegalStateException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_STORAGE_FAILURE, e);
		}
		
		try {
			fReportingNode.flush();
		} catch (IOException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_STORAGE_FAILURE, e);
		}
	}
	
	@Override
	public String getAcceptedAgreementVersion(String agreementType)
			throws MyVelratorException {
		try {
			// The agreement type string is used directly as the key, sharing the reporting node
			// with the agreement ID; "" if nothing is stored.
			return fReportingNode.get(agreementType, "");
		} catch (StorageException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_DECRYPTION_FAILURE, e);
		}
	}
	
	@Override
	public void setAcceptedAgreementVersion(String agreementType, String version)
			throws MyVelratorException {
		try {
			fReportingNode.put(agreementType, version, true);
		} catch (StorageException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_ENCRYPTION_FAILURE, e);
		} catch (IllegalStateException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_STORAGE_FAILURE, e);
		}
		
		try {
			fReportingNode.flush();
		} catch (IOException e) {
			throw MyVelratorException.createException(MyVelratorExceptionType.CREDENTIAL_STORAGE_FAILURE, e);
		}
	}
}
