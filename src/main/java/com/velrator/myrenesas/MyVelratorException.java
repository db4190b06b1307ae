/*
 * Defines the checked exception for MyVelrator failures as an Eclipse CoreException that carries
 * both an IStatus and a failure kind. The nested enum pairs each kind with a localized text taken
 * from Messages through private relay constants. The static factories build an ERROR status under
 * plugin id "com.velrator.myrenesas", optionally adding the cause, the kind's numeric code and a
 * detail string. Callers branch on getExceptionType() and show getStatus() to users.
 */
package com.velrator.myrenesas;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MyVelratorException extends CoreException {
	private static final long serialVersionUID = 7187879535736465968L;

	/**
	 * Each constant copies its message once, when the enum initializes. Reading the outer MSG_*
	 * fields first initializes MyVelratorException and, through it, Messages, so the copied text
	 * is the bundle value.
	 */
	public enum MyVelratorExceptionType {
		INVALID_MYRENESAS_ACCOUNT(MSG_INVALID_MYRENESAS_ACCOUNT),
		NOT_LOGGED_IN(MSG_NOT_LOGGED_IN),
		CANT_HASH_PASSWORD(MSG_CANT_HASH_PASS),
		CANT_GET_CREDENTIAL_INFO(MSG_CANT_GET_CREDENTIAL_INFO),
		CANT_CREATE_HMAC(MSG_CANT_CREATE_HMAC),
		CANT_GET_INFO(MSG_CANT_GET_INFO),
		CANT_GET_ERROR_CAUSE(MSG_CANT_GET_ERROR_CAUSE),
		HTTP_STATUS_ERR(MSG_HTTP_STATUS_ERR),
		CANT_CONNECT_HTTP(MSG_CANT_CONNECT_HTTP),
		CREDENTIAL_ENCRYPTION_FAILURE(MSG_CREDENTIAL_ENCRYPTION_FAILURE),
		CREDENTIAL_DECRYPTION_FAILURE(MSG_CREDENTIAL_DECRYPTION_FAILURE),
		CREDENTIAL_STORAGE_FAILURE(MSG_CREDENTIAL_STORAGE_FAILURE),
		CREDENTIAL_USER_NOT_FOUND(MSG_CREDENTIAL_USER_NOT_FOUND),
        INVALID_AGENT(MSG_INVALID_AGENT),
        INVALID_URL(MSG_INVALID_URL),
        INVALID_VELRATOR_DOMAIN(MSG_INVALID_VELRATOR_DOMAIN),
        CANT_COMPRESS_DATA(MSG_CANT_COMPRESS_DATA),
        SERVICE_DISABLED(MSG_SERVICE_DISABLED);

        private String errMessage;

        private MyVelratorExceptionType(final String message) {
            errMessage = message;
        }

        /**
         * The code is the ordinal, so inserting or reordering constants shifts every later code.
         * For example, NOT_LOGGED_IN is 1, CANT_CONNECT_HTTP is 8 and SERVICE_DISABLED is 17.
         */
        public int getErrorCode() {
            return this.ordinal();
        }

        public String getErrorMessage() {
            return errMessage;
        }
	}
	/**
	 * Invalid MyVelrator account credentials
	 */
	private static final String MSG_INVALID_MYRENESAS_ACCOUNT = Messages.MSG_INVALID_MYRENESAS_ACCOUNT;

	/**
	 * Error connecting to MyVelrator.
	 */
	private static final String MSG_CANT_CONNECT_HTTP = Messages.MSG_CANT_CONNECT_HTTP;

	/**
	 * Internal error, can't hash password.
	 */
	private static final String MSG_CANT_HASH_PASS = Messages.MSG_CANT_HASH_PASS;

	/**
	 * User is not logged in.
	 */
	private static final String MSG_NOT_LOGGED_IN = Messages.MSG_NOT_LOGGED_IN;

	/**
	 * Can't get credential information.
	 */
	private static final String MSG_CANT_GET_CREDENTIAL_INFO = Messages.MSG_CANT_GET_CREDENTIAL_INFO;

	/**
	 * Internal error, can't compute authentication hash code.
	 */
	private static final String MSG_CANT_CREATE_HMAC = Messages.MSG_CANT_CREATE_HMAC;

	/**
	 * Can't get information.
	 */
	private static final String MSG_CANT_GET_INFO = Messages.MSG_CANT_GET_INFO;

	/**
	 * MyVelrator error: retrieving root cause.
	 */
	private static final String MSG_CANT_GET_ERROR_CAUSE = Messages.MSG_CANT_GET_ERROR_CAUSE;

	/**
	 * MyVelrator status: reports non-successful HTTP responses.
	 */
	private static final String MSG_HTTP_STATUS_ERR = Messages.MSG_HTTP_STATUS_ERR;

    /**
     * Error encrypting credentials.
     */
    private static final String MSG_CREDENTIAL_ENCRYPTION_FAILURE = Messages.MSG_CREDENTIAL_ENCRYPTION_FAILURE;

    /**
     * Error decrypting credentials.
     */
    private static final String MSG_CREDENTIAL_DECRYPTION_FAILURE = Messages.MSG_CREDENTIAL_DECRYPTION_FAILURE;

    /**
     * Error storing credentials.
     */
    private static final String MSG_CREDENTIAL_STORAGE_FAILURE = Messages.MSG_CREDENTIAL_STORAGE_FAILURE;

    /**
     * User isn't associated with MyVelrator.
     */
    private static final String MSG_CREDENTIAL_USER_NOT_FOUND = Messages.MSG_CREDENTIAL_USER_NOT_FOUND;

    /**
     * Like the documented constants above, these relay Messages fields so the enum constants can
     * name them without qualification.
     */
    private static final String MSG_INVALID_AGENT = Messages.MSG_INVALID_AGENT;

    private static final String MSG_INVALID_URL = Messages.MSG_INVALID_URL;

    private static final String MSG_INVALID_VELRATOR_DOMAIN = Messages.MSG_INVALID_VELRATOR_DOMAIN;

    private static final String MSG_CANT_COMPRESS_DATA = Messages.MSG_CANT_COMPRESS_DATA;

    private static final String MSG_SERVICE_DISABLED = Messages.MSG_SERVICE_DISABLED;

    /**
     * The kind is kept apart from the status because the factories without a cause use the Status
     * constructor that takes no code, which sets the code to 0. For those exceptions, this field
     * is the only way to recover the kind.
     */
    private final MyVelratorExceptionType fExceptionType;


	public MyVelratorException(IStatus status, MyVelratorExceptionType type) {
		super(status);
		fExceptionType = type;
	}

    /**
     * The status carries only the kind's message, with code 0 and no cause.
     */
    public static MyVelratorException createException(final MyVelratorExceptionType type) {
        final IStatus status = new Status(IStatus.ERROR, "com.velrator.myrenesas", type.getErrorMessage());
        return new MyVelratorException(status, type);
    }

    /**
     * The status code is the ordinal and e becomes the status exception. For example,
     * CANT_CONNECT_HTTP with an IOException gives code 8.
     */
    public static MyVelratorException createException(final MyVelratorExceptionType type, final Throwable e) {
        final IStatus status = new Status(IStatus.ERROR, "com.velrator.myrenesas", type.getErrorCode(), type
                .getErrorMessage(), e);
        return new MyVelratorException(status, type);
    }

    /**
     * The detail is appended in parentheses, so a message "X" with detail "404" becomes "X (404)".
     * A null detail prints as "(null)" through string concatenation.
     */
    public static MyVelratorException createException(final MyVelratorExceptionType type, final String detailInfo) {
        final IStatus status = new Status(IStatus.ERROR, "com.velrator.myrenesas", type.getErrorMessage() + " ("
                + detailInfo + ")");
        return new MyVelratorException(status, type);
    }

    /**
     * This combines the previous two factories: the ordinal code, the cause and the parenthesized
     * detail all go into one status.
     */
    public static MyVelratorException createException(final MyVelratorExceptionType type, final Throwable e,
            final String detailInfo) {
        final IStatus status = new Status(IStatus.ERROR, "com.velrator.myrenesas", type.getErrorCode(), (type
                .getErrorMessage() + " (" + detailInfo + ")"), e);
        return new MyVelratorException(status, type);
    }

	public MyVelratorExceptionType getExceptionType() {
		return fExceptionType;
	}
}
