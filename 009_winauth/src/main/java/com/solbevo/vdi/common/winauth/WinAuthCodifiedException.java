/*
 * Carries the failure code from the WinAuth service, plus up to five domain and forest names that
 * the service may report. fromResponse builds the exception from a failed answer;
 * WinAuthUtils.call and UserContext.changePassword use it that way. The shorter constructors leave
 * the domain fields null, and the message-only constructor uses code 0.
 */
package com.solbevo.vdi.common.winauth;

import com.solbevo.vdi.mfwj.PropertyBag;

/**
 * A Windows authentication failure with the code the WinAuth service gave it and, where known,
 * the domain and forest it happened in.
 */
public class WinAuthCodifiedException extends WinAuthException {

    private static final long serialVersionUID = 1L;

    private final int code;
    private final String netbiosDomainName;
    private final String dnsDomainName;
    private final String domainSid;
    private final String forestNetbiosDomainName;
    private final String forestDnsDomainName;

    public WinAuthCodifiedException(String message) {
        // Code 0 stands for "no code known".
        this(0, message, null, null, null, null, null);
    }

    public WinAuthCodifiedException(int code, String message) {
        this(code, message, null, null, null, null, null);
    }

    public WinAuthCodifiedException(int code, String message, String netbiosDomainName, String dnsDomainName,
                                    String domainSid, String forestNetbiosDomainName, String forestDnsDomainName) {
        super(message);
        this.code = code;
        this.netbiosDomainName = netbiosDomainName;
        this.dnsDomainName = dnsDomainName;
        this.domainSid = domainSid;
        this.forestNetbiosDomainName = forestNetbiosDomainName;
        this.forestDnsDomainName = forestDnsDomainName;
    }

    /**
     * Builds the exception from a failed WinAuth response: its "code" (else its error code), its
     * error text after the message, and the domain details it names.
     */
    public static WinAuthCodifiedException fromResponse(PropertyBag response, String message) {
        int code;
        try {
            // The explicit "code" property is preferred, and the bag's error code is its default.
            // If "code" is present but not a number, the error code is used instead.
            code = response.getInt("code", response.getError());
        } catch (NumberFormatException e) {
            code = response.getError();
        }
        String text = response.getErrorText();
        // Message "Logon failed" with error text "bad password" gives "Logon failed: bad
        // password"; with no error text the message is kept as it is.
        return new WinAuthCodifiedException(code, text == null ? message : message + ": " + text,
                response.get("netbiosDomain", null), response.get("dnsDomain", null), response.get("domainSid", null),
                response.get("forestNetbiosDomain", null), response.get("forestDnsDomain", null));
    }

    public int getCode() {
        return code;
    }

    public String getNetbiosDomainName() {
        return netbiosDomainName;
    }

    public String getDnsDomainName() {
        return dnsDomainName;
    }

    public String getDomainSid() {
        return domainSid;
    }

    public String getForestNetbiosDomainName() {
        return forestNetbiosDomainName;
    }

    public String getForestDnsDomainName() {
        return forestDnsDomainName;
    }
}
