package com.solbevo.vdi.common.taskframework;

/**
 * A marker interface for a local TaskImpl
 */
public interface LocalTaskImpl extends TaskImpl
{

}
