package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecLevel;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecMode;

import java.util.Collection;
import java.util.Map;

/**
 * Data access used by the enhanced security task for machines and
 * message security modes and levels.
 */
public interface EnhancedSecurityManagerDataAccess {
    public Collection getAllMachines();

    public MSSecLevel getMSSecLevel();

    public MSSecMode getMSSecMode();

    /**
     * Level per server name. It may be a cached snapshot rather than a live read.
     */
    public Map getMessageBusSecurityLevels();

    public Map getMessageBusSecurityModes();

    /**
     * Implementations here log write failures instead of throwing them.
     */
    public void setMsLevelInLdap(MSSecLevel level);

    public void setMsModeInLdap(MSSecMode mode);
}
