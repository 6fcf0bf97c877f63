/*
 * Turns one XML request from a desktop's collaboration UI into a task bound to that desktop. The
 * constructor reads the request name from the root's name attribute and the optional UserSid,
 * AllowInput, Account and MsgId children, and builds one Collaborator per User child. Every field
 * is set in the constructor, and the getters just return them.
 */
package com.solbevo.vdi.agent.standalone.collaboration;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * A request of the collaboration UI of one desktop (its client id): GETCLIENTINFO, LOOKUPACCOUNT
 * (account, msgId), ADDCOLLABORATIVEUSERS (User children with sid, name, account and email),
 * ALLOWINPUT (sid, allowInput), REMOVEUSER (sid) or ENDCOLLABORATION.
 */
public class CollabIPCEvent extends DesktopEventTask {
    private final String eventType;
    private final String userSid;
    /**
     * False when AllowInput is absent or holds any text other than a case-insensitive "true",
     * because Boolean.parseBoolean returns false for null and for other text.
     */
    private final boolean allowInput;
    private final String account;
    private final String msgId;
    /**
     * Stays empty, not null, when the request has no User children, and keeps the User elements in
     * document order.
     */
    private final List<Collaborator> collaborators = new ArrayList<Collaborator>();

    /**
     * One user to invite.
     */
    public static class Collaborator {
        public final String sid;
        public final String name;
        public final String account;
        public final String email;

        public Collaborator(String sid, String name, String account, String email) {
            this.sid = sid;
            this.name = name;
            this.account = account;
            this.email = email;
        }
    }

    /**
     * The desktopId is the IPC client id the message arrived on, so the event is routed to the
     * desktop whose UI sent it rather than to one named inside the XML.
     */
    public CollabIPCEvent(Element xml, long desktopId) {
        super(desktopId);
        eventType = XmlUtils.getElementAttribute(xml, "name");
        // Each child element is optional, and getTextValueOrNull leaves the field null when it is
        // missing, so consumers must null-check whichever fields their event type needs.
        userSid = XmlUtils.getTextValueOrNull(xml, "UserSid");
        allowInput = Boolean.parseBoolean(XmlUtils.getTextValueOrNull(xml, "AllowInput"));
        account = XmlUtils.getTextValueOrNull(xml, "Account");
        msgId = XmlUtils.getTextValueOrNull(xml, "MsgId");
        // One Collaborator is built for every User child whatever the event type, with its four
        // attributes read as they stand.
        for (Element user : xml.elements("User")) {
            collaborators.add(new Collaborator(XmlUtils.getElementAttribute(user, "sid"),
                    XmlUtils.getElementAttribute(user, "name"), XmlUtils.getElementAttribute(user, "account"),
                    XmlUtils.getElementAttribute(user, "email")));
        }
    }

    public String getEventType() {
        return eventType;
    }

    public String getUserSid() {
        return userSid;
    }

    public boolean getAllowInput() {
        return allowInput;
    }

    public String getAccount() {
        return account;
    }

    public String getMsgId() {
        return msgId;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this event.
     */
    public List<Collaborator> getCollaborators() {
        return collaborators;
    }
}
