package com.solbevo.vdi.common.taskframework;

/**
 * A marker interface for a federated TaskImpl
 */
public interface FederatedTaskImpl extends RecoverableTaskImpl
{

}
