package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

/**
 * Class used to publish JMS Connection state to guestinfo.
 */
public class GuestInfoErrorState {
    /**
     * Codes are published as hex: -1 becomes "ffffffff", 0 becomes "0", 1 becomes "1".
     */
    public static final int AGENT_ERROR_NOT_CONNECTED = -1;
    public static final int AGENT_NO_ERROR = 0;
    public static final int AGENT_ERROR_JMS_STOPPED = 1;

    /** Whether publishing is enabled. */
    private static boolean enabled = true;

    /** The text alert message for this error state. */
    private String errorText = null;

    /** The error code for this error state. */
    private int errorCode = AGENT_NO_ERROR;

    /** The broker host reported as active broker. */
    private String brokerHost;

    /** Further broker details reported with the active broker. */
    private String brokerDetails;

    /**
     * Initialises an error state instance.
     */
    GuestInfoErrorState(String errorText, int errorCode, String brokerHost, String brokerDetails) {
        this.errorText = errorText;
        this.errorCode = errorCode;
        this.brokerHost = brokerHost;
        this.brokerDetails = brokerDetails;
    }

    /**
     * Publish the error state to guest info.
     *
     */
    public void publish() {
        // When disabled, neither the VMX nor the JMSBridge post is sent.
        if (isEnabled() == false) return;

        // String concatenation turns a null host or details into "null", e.g. host "b1" with null
        // details gives "b1 null".
        String activeBroker = brokerHost + " " + brokerDetails;

        // Notify VMX
        PropertyBag bag = new PropertyBag();
        // Each value goes under both key prefixes so readers of either name see the same state.
        bag.add("guestinfo.horizon.vdmagent.errorcode", Integer.toHexString(errorCode));
        bag.add("guestinfo.vmware.view.vdmagent.errorcode", Integer.toHexString(errorCode));
        bag.add("guestinfo.horizon.vdmagent.errortext", errorText);
        bag.add("guestinfo.vmware.view.vdmagent.errortext", errorText);
        bag.add("guestinfo.horizon.vdmagent.activebroker", activeBroker);
        bag.add("guestinfo.vmware.view.vdmagent.activebroker", activeBroker);
        MessageHandler.PostMsg("VMX", "InfoSet", bag);

        // Notify JMSBridge
        bag = new PropertyBag();
        // JMSBridge receives the code as an integer, not the hex text used for VMX.
        bag.addInt("ErrorCode", errorCode);
        bag.add("ErrorMsg", errorText);
        bag.add("ActiveBroker", activeBroker);
        MessageHandler.PostMsg("JMSBridge", "SendHzMonGuestInfo", bag);
    }

    /**
     * Set error state from JMS.
     */
    public static void setErrorState(String errorText, int errorCode, String brokerHost, String brokerDetails) {
        GuestInfoErrorState error = new GuestInfoErrorState(errorText, errorCode, brokerHost, brokerDetails);
        error.publish();
    }

    /**
     * @param aEnabled
     *            the enabled to set
     */
    public static synchronized void setEnabled(boolean aEnabled) {
        // The flag is static and shared by all instances; synchronization makes changes visible
        // across threads.
        enabled = aEnabled;
    }

    /**
     * @return the enabled
     */
    public static synchronized boolean isEnabled() {
        return enabled;
    }
}
