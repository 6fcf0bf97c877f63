package com.solbevo.vdi.common.taskframework;

/**
 * A marker interface for a persistent TaskImpl
 */
public interface PersistentTaskImpl extends RecoverableTaskImpl
{

}
