/*
 * Holds the material that protects a backup: a public key, a wrapped private key and a salt, each
 * as Base64 text, plus a password reminder. One constructor gets the three values from AdminUtils
 * by sending the Base64 form of a 48-byte password hash. The other constructor rebuilds an
 * instance from the pipe-separated text that toEncoded writes. The three key fields are final, so
 * an instance is never re-keyed.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.io.UnsupportedEncodingException;

public class BackupProtectionInfo {
    /**
     * All the required fields are stored as Base64 strings
     */
    private final String encodedPublicKey;
    private final String encodedWrappedPrivateKey;
    private final String encodedSalt;
    private String reminder;
    
    private static final String SEPARATOR = "|";
    private static final String SEP_REGEXP = "[|]";
    
    public BackupProtectionInfo(byte[] pwHash, String pwReminder) throws ADAMServerException {
        // Exactly 48 bytes are required; null or any other length is rejected before any framework
        // call is made.
        if (pwHash == null || pwHash.length != 48) {
            throw new IllegalArgumentException(
                    "Invalid pwHash, null or invalid length, 48 expected");
        }

        // An empty reminder is allowed but null is not; the 128 limit counts UTF-16 chars, as
        // String.length does.
        if (pwReminder == null || pwReminder.length() > 128) {
            throw new IllegalArgumentException(
                    "Invalid reminder, null or length > max 128");
        }

        PropertyBag resp = null;
        try {
            resp = AdminUtils
                    .getEncodedBackupProtectionInfo(Base64.encodeToString(pwHash));
        } catch (AdminException e) {
            throw new ADAMServerException(ADAMServerException.ERROR_BACKUPROTECT_FRAMEWORK_CALL, e.getMessage());
        }        
        // A null bag and a bag missing any one of the three values both raise the same
        // invalid-response error, so no partially filled instance is ever built.
        if (resp == null) {
            throw new ADAMServerException(ADAMServerException.ERROR_BACKUPROTECT_INVALID_RESPONSE, "Null response");
        }
        encodedPublicKey = resp.get("keyK1PubBase64", null);
        encodedWrappedPrivateKey = resp.get("keyK1PriBase64", null);
        encodedSalt = resp.get("saltBase64", null);
        
        if (encodedPublicKey == null 
                || encodedWrappedPrivateKey == null 
                || encodedSalt == null) {
            throw new ADAMServerException(ADAMServerException.ERROR_BACKUPROTECT_INVALID_RESPONSE, "Null response");
        }
        
        reminder = pwReminder;
    }
    
    public BackupProtectionInfo(String encoded) throws ADAMServerException {
        // split takes a regex, and a bare pipe would mean "empty or empty" and split between every
        // character, so the character class matches a literal pipe. split also drops trailing
        // empty fields, so "a|b|c|" yields three components.
        String [] components = encoded.split(SEP_REGEXP);

        if (components.length < 3 || components.length > 4) {
            throw new IllegalArgumentException("BackupRecoveryInfo: Invalid encoding format");
        }
        
        this.encodedPublicKey = components[0];
        this.encodedWrappedPrivateKey = components[1];
        this.encodedSalt = components[2];
        try {
            // Optional reminder
            this.reminder = components.length == 4 
                    ? Base64.decode(components[3], "UTF-8") : new String();
        } catch (UnsupportedEncodingException e) {
            // A decoding failure leaves an empty reminder instead of failing construction.
            this.reminder = new String();
        }
    }

    public String getReminder() {
        return this.reminder;
    }
    
    /**
     * The reminder is Base64-encoded so that a pipe typed in it cannot shift the fields, and
     * standard Base64 text never contains a pipe.
     */
    public String toEncoded() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.encodedPublicKey);
        buf.append(SEPARATOR);
        buf.append(this.encodedWrappedPrivateKey);
        buf.append(SEPARATOR);
        buf.append(this.encodedSalt);
        buf.append(SEPARATOR);
        
        try {
            // If encoding throws, the output ends with the third separator, which the string
            // constructor reads back as three fields with an empty reminder.
            buf.append(Base64.encode(this.reminder, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Ignore
        }
        return buf.toString();
    }
}
