package com.solbevo.vdi.commonobjects;

/**
 * How an agent asks to be weighted when sessions are balanced over the machines of a farm; sent
 * by name in the agent's messages.
 */
public enum AgentLoadBalancePreference {
    /** No preference: balance by load index only. */
    NONE,
    /** Prefer this machine. */
    LOW,
    /** Normal weight. */
    MEDIUM,
    /** Use this machine only when others are busier. */
    HIGH,
    /** Send no new sessions to this machine. */
    BLOCK
}
