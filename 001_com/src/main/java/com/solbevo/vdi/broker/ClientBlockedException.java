/*
 * An exception for a blocked client that carries a message id, a flag for whether the message is
 * user managed, and an optional upgrade URL, checksum and checksum type. formatMessage returns the
 * exception message as is when it is user managed. Otherwise it looks up the message id in the
 * request's "thinapp" bundle and passes the default message along with it.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.ob.broker.MessageBundleProvider;

import jakarta.servlet.http.HttpServletRequest;
import net.calvero.portal.MessageBundle;

public class ClientBlockedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * When true, formatMessage skips the bundle lookup and msgId is unused.
     */
    private final boolean userManagedErrorMsg;
    private final String msgId;
    private final String checksumType;
    private final String clientUpgradeURL;
    private final String checksum;

    /**
     * Leaves the upgrade URL, checksum and checksum type null.
     */
    public ClientBlockedException(final String msgId, final String defaultErrorMsg, final boolean isUserManaged) {
        super(defaultErrorMsg);
        this.msgId = msgId;
        this.userManagedErrorMsg = isUserManaged;
        this.checksum = null;
        this.clientUpgradeURL = null;
        this.checksumType = null;
    }

    public ClientBlockedException(final String msgId, final String defaultErrorMsg, final boolean isUserManaged,
            final String clientUpgradeURL, final String checksum, final String checksumType) {
        super(defaultErrorMsg);
        this.msgId = msgId;
        this.userManagedErrorMsg = isUserManaged;
        this.clientUpgradeURL = clientUpgradeURL;
        this.checksumType = checksumType;
        this.checksum = checksum;
    }

    /**
     * The request is used only to choose the bundle, so it is not touched for user-managed
     * messages.
     */
    public final String formatMessage(HttpServletRequest httpRequest) {
        final String errmsg;
        if (this.userManagedErrorMsg) {
            errmsg = getMessage();
        } else {
            MessageBundle msgBundle = MessageBundleProvider.getMessageBundle(httpRequest, "thinapp");
            errmsg = msgBundle.getFormattedMessage(this.msgId, getMessage());
        }
        return errmsg;
    }

    public String getChecksumType() {
        return checksumType;
    }

    public String getClientUpgradeURL() {
        return clientUpgradeURL;
    }

    public String getChecksum() {
        return checksum;
    }
}
