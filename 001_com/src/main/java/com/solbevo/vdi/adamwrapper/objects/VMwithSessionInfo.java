package com.solbevo.vdi.adamwrapper.objects;

/**
 * Pairs a VM of a pool with its session, if any, for the machine lists of the admin views.
 */
public class VMwithSessionInfo {

    private final VM vm;
    private final Session session;
    private final String poolId;
    private final boolean persistentPool;

    /**
     * A null pool gives a null pool id.
     */
    public VMwithSessionInfo(VM vm, Session session, DesktopPool pool) {
        this.vm = vm;
        this.session = session;
        this.poolId = pool != null ? pool.getId() : null;
        this.persistentPool = pool != null && pool.isPersistentPool();
    }

    public VM getVM() {
        return vm;
    }

    public Session getSession() {
        return session;
    }

    public String getName() {
        return vm.getDisplayName() != null ? vm.getDisplayName() : vm.getId();
    }

    /**
     * The user of the session; for a persistent pool the user the machine is assigned to wins.
     */
    public String getCurrentUser() {
        String user = session != null ? session.getUsername() : null;
        if (persistentPool && vm.getUserSid() != null) {
            user = vm.getUserSid();
        }
        return user;
    }

    /**
     * @return the DNS name the machine registered with
     */
    public String getVmDNS() {
        return vm.getIpHostNumber();
    }

    public String getPoolID() {
        return poolId;
    }

    /**
     * @return the parent VM the machine was cloned from
     */
    public String getSviBaseImage() {
        return vm.getSviParentVMPath();
    }

    /**
     * @return the parent VM of the image the machine moves to next, null when none is pending
     */
    public String getSviPendingImage() {
        return vm.getSviPendingVM();
    }

    /**
     * @return the pending operation and its status, as "refresh (scheduled)"; null when none
     */
    public String getTaskString() {
        if (vm.getSviPendingOperation() == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(vm.getSviPendingOperation().name());
        if (vm.getSviOperationStatus() != null) {
            sb.append(" (").append(vm.getSviOperationStatus().name()).append(")");
        }
        return sb.toString();
    }
}
