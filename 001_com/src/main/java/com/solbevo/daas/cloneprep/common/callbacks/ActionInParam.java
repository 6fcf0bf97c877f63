package com.solbevo.daas.cloneprep.common.callbacks;

/**
 * Marker for the parameter an action receives when it is executed. Each action defines its own
 * ExecuteParam implementing it.
 */
public interface ActionInParam {
}
