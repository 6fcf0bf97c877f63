/*
 * Lists the remote-display protocols, each with a wire name, a display label and a Microsoft or
 * VMware family. fromString and toString both use the wire name, so a constant survives a round
 * trip through text.
 */
package com.solbevo.vdi.agent.common;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines all the "protocol" values that could be involved anywhere
 */
public enum Protocol
{
    BLAST      ("BLAST", "Blast"  , ProtocolFamily.VMWARE),
    PCOIP      ("PCOIP", "PCoIP"  , ProtocolFamily.VMWARE),
    RDP        ("RDP",   "RDP"    , ProtocolFamily.MICROSOFT),
    CONSOLE    ("CONSOLE", "console", ProtocolFamily.VMWARE),
    ;
    
    private String name;
    private String displayName;
    private ProtocolFamily family;


    public enum ProtocolFamily
    {
        MICROSOFT,
        VMWARE;
    }
    
    Protocol(final String name, final String displayName, final ProtocolFamily family)
    {
        this.name = name;
        this.displayName = displayName;
        this.family = family;
    }
    
    /**
     * Matches the wire name ignoring case, so "pcoip" gives PCOIP; null, empty and unmatched input
     * all throw IllegalArgumentException.
     */
    public static Protocol fromString(final String s)
    {
        if (StringUtils.isNotEmpty(s))
        {
            for (final Protocol p : values())
            {
                if (s.equalsIgnoreCase(p.name))
                {
                    return p;
                }
            }
        }
        
        throw new IllegalArgumentException("Unknown protocol: " + s);
    }
    
    @Override
    public String toString()
    {
        // Returns the wire name, e.g. "PCOIP", not the display label "PCoIP".
        return this.name;
    }
    
    public String getDisplayName()
    {
        return this.displayName;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public ProtocolFamily getFamily()
    {
        return this.family;
    }
}
