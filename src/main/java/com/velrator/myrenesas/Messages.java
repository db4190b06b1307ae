/*
 * Loads the localized message strings for the com.velrator.myrenesas package through Eclipse NLS.
 * When the class initializes, NLS reads the bundle and assigns each public static String field the
 * entry whose key matches the field's name, so a field and its key must be renamed together.
 */
package com.velrator.myrenesas;

import org.eclipse.osgi.util.NLS;

/**
 *
 * Class that will be used to retreive String from message bundle
 */
public class Messages extends NLS
{
    /**
     * Under the NLS naming rule this resolves to messages.properties, with locale variants, in the
     * com/velrator/myrenesas package.
     */
    private static final String BUNDLE_NAME = "com.velrator.myrenesas.messages"; //$NON-NLS-1$

    public static String MSG_INVALID_MYRENESAS_ACCOUNT;

    public static String MSG_CANT_CONNECT_HTTP;

    public static String MSG_CREDENTIAL_DECRYPTION_FAILURE;
    
    public static String MSG_CREDENTIAL_STORAGE_FAILURE;

    public static String MSG_CREDENTIAL_USER_NOT_FOUND;

    public static String MSG_INVALID_AGENT;

    public static String MSG_INVALID_URL;

    public static String MSG_INVALID_VELRATOR_DOMAIN;
    
    public static String MSG_CANT_HASH_PASS;

    public static String MSG_NOT_LOGGED_IN;

    public static String MSG_CANT_GET_CREDENTIAL_INFO;

    public static String MSG_CANT_CREATE_HMAC;

    public static String MSG_CANT_GET_INFO;

    public static String MSG_CANT_GET_ERROR_CAUSE;

    public static String MSG_HTTP_STATUS_ERR;
    
    public static String MSG_CREDENTIAL_ENCRYPTION_FAILURE;

    public static String MSG_SERVICE_DISABLED;
    
    public static String MSG_CANT_COMPRESS_DATA;

    /**
     * This runs when the class first initializes, so any read of a message field from outside sees
     * the bundle value.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
    }

}
