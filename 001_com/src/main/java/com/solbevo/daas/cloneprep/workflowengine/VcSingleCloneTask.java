package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.VcVmOperationAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;

/**
 * A task working on one clone of a vCenter, named by moid or by clone UUID. The moid is looked up
 * from the UUID when the first action needs it.
 */
public class VcSingleCloneTask extends SingleCloneTask {

    protected final IVcConnection vcConnection;
    protected final String cloneName;
    private volatile String cloneMoid;

    public VcSingleCloneTask(Request request, IVcConnection vcConnection, String cloneUuid, String cloneMoid,
            String cloneName) {
        super(request, cloneUuid);
        this.vcConnection = vcConnection;
        this.cloneMoid = cloneMoid;
        this.cloneName = cloneName;
    }

    /** Moid of the clone; looks it up by its UUID the first time. */
    public String resolveCloneMoid() throws CPException {
        if (cloneMoid == null || cloneMoid.isBlank()) {
            if (cloneUuid == null) {
                throw new CPException("Clone " + cloneName + " has neither moid nor UUID");
            }
            cloneMoid = vcConnection.findVmByCloneUuid(cloneUuid);
        }
        return cloneMoid;
    }

    /** Moid of the clone; null while it is not known. */
    public String getCloneMoid() {
        return cloneMoid;
    }

    protected void setCloneMoid(String cloneMoid) {
        this.cloneMoid = cloneMoid;
    }

    /**
     * Adds a step running the operation on the clone.
     */
    public void addVmOperation(VcVmOperationAction.Operation operation, boolean isDelete) {
        PreActionExecute param = () -> {
            try {
                return new VcVmOperationAction.ExecuteParam(resolveCloneMoid());
            } catch (CPVcObjectNotFoundException e) {
                if (!isDelete) {
                    throw e;
                }
                // Deleting a clone that is gone: the action has nothing to do.
                return new VcVmOperationAction.ExecuteParam(null);
            }
        };
        addActionLinks(java.util.List.of(new ActionLink(new VcVmOperationAction(this, vcConnection, operation,
                isDelete), param, null, null)));
    }
}
