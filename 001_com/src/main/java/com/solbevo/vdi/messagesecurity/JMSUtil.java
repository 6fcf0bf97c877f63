package com.solbevo.vdi.messagesecurity;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecLevel;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecMode;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide message bus settings: this computer's name and identity type on the bus, and the
 * message security settings last read from configuration.
 */
public class JMSUtil {

    private static final Logger log = Logger.getLogger(JMSUtil.class);

    /** Name of this computer on the message bus (short host name, lower case). */
    public static final String COMPUTER_NAME = determineComputerName();

    /** The kind of participant this process is; agents set AGENT when they load their config. */
    public static Identity.IdentityType identityType = Identity.IdentityType.BROKER;

    private static volatile MSSecMode msgSecMode = MSSecMode.ON;
    private static volatile MSSecLevel msgSecLevel = MSSecLevel.NOTSET;
    private static volatile List<String> msgSecOptions = Collections.emptyList();
    private static volatile String msgSecPublicKey;
    private static volatile boolean allowAnonymousMessages;
    private static volatile boolean disallowEnhancedSecurityMode;

    private JMSUtil() {
    }

    private static String determineComputerName() {
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isEmpty()) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                log.warn("Unable to determine the computer name: {}", e.getMessage());
                name = "localhost";
            }
        }
        int dot = name.indexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.ROOT);
    }

    public static MSSecMode getMsgSecMode() {
        return msgSecMode;
    }

    /** A null mode (unreadable setting) keeps the current one. */
    public static void setMsgSecMode(MSSecMode mode) {
        if (mode != null) {
            msgSecMode = mode;
        }
    }

    public static MSSecLevel getMsgSecLevel() {
        return msgSecLevel;
    }

    /** A null level (unreadable setting) keeps the current one. */
    public static void setMsgSecLevel(MSSecLevel level) {
        if (level != null) {
            msgSecLevel = level;
        }
    }

    public static List<String> getMsgSecOptions() {
        return msgSecOptions;
    }

    /** Stores the options and applies them to message security. */
    public static void setMsgSecOptions(List<String> options) {
        msgSecOptions = options == null ? Collections.<String>emptyList() : options;
        JMSMessageSecurity.setOptions(msgSecOptions.toArray(new String[0]));
    }

    public static String getMsgSecPublicKey() {
        return msgSecPublicKey;
    }

    public static void setMsgSecPublicKey(String publicKey) {
        msgSecPublicKey = publicKey;
    }

    public static boolean isAllowAnonymousMessages() {
        return allowAnonymousMessages;
    }

    public static void setAllowAnonymousMessages(boolean allow) {
        allowAnonymousMessages = allow;
    }

    public static boolean isDisallowEnhancedSecurityMode() {
        return disallowEnhancedSecurityMode;
    }

    public static void setDisallowEnhancedSecurityMode(boolean disallow) {
        disallowEnhancedSecurityMode = disallow;
    }
}
