/*
 * Listens for reconfiguration notifications and, for objects in the "Thin Application" category,
 * tells the RCX server that a desktop or application pool was added, modified or deleted. register
 * adds the single instance to TomcatWorkItem's clients and unregister removes it. onReconfigure
 * derives the GUID, the operation and the View API id from the property bag, then starts one
 * daemon thread per notification to dispatch an ASSIGNMENT_CUD event. The dispatch result is not
 * checked.
 */
package com.solbevo.vdi.broker.rcx;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.HashMap;
import java.util.Map;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

public class RcxPoolUpdateProcessor implements IReconfigureNotification {
    private static final RcxPoolUpdateProcessor INSTANCE;

    static {
        Logger.getLogger(RcxPoolUpdateProcessor.class);
        INSTANCE = new RcxPoolUpdateProcessor();
    }

    private RcxPoolUpdateProcessor() {
    }

    public static RcxPoolUpdateProcessor getInstance() {
        return INSTANCE;
    }

    public static void register() {
        TomcatWorkItem.AddClient(INSTANCE);
    }

    public static void unregister() {
        TomcatWorkItem.RemoveClient(INSTANCE);
    }

    public void onReconfigure(String name, PropertyBag bag) {
        // Notifications in any other category are ignored; each lookup defaults to "" when the key
        // is missing.
        if ("Thin Application".equals(bag.get("Category", ""))) {
            // The pool counts as an application pool when any ObjectClass value is
            // pae-RDSApplication; otherwise it is treated as a desktop pool.
            boolean isApplication = bag.getAll("ObjectClass").contains("pae-RDSApplication");
            String objectGuid = bag.get("ObjectGUID", "");
            // Any Type other than "Delete", including a missing one, is reported as AddModify.
            String operation = "AddModify";
            if ("Delete".equals(bag.get("Type", ""))) {
                operation = "Delete";
            }

            String target = bag.get("Target", "");
            // The Target DN is turned into a View API id of the matching kind, so a desktop DN
            // yields a desktop id.
            String viewApiId = RcxViewApiUtils.getViewApiId(target, isApplication);
            String threadName = "RCXPoolUpdate-" + objectGuid;
            (new PoolUpdateThread(this, threadName, objectGuid, operation, viewApiId,
                    isApplication)).start();
        }
    }

    static ViewRcxEvent buildAssignmentEvent(String objectGuid, String operation, String viewApiId, boolean isApplication) {
        Map attributes = new HashMap();
        attributes.put("OBJECTGUID", objectGuid);
        attributes.put("OPERATION", operation);
        attributes.put("VIEWAPIENTITYID", viewApiId);
        // POOLTYPE is derived from the same flag that chose the id kind, so the two always agree.
        attributes.put("POOLTYPE", isApplication ? "APPLICATION" : "DESKTOP");
        return new ViewRcxEvent("ASSIGNMENT_CUD", attributes);
    }

    /**
     * Tells the RCX server that a desktop or application pool was added, changed or deleted: an
     * ASSIGNMENT_CUD event with the pool's GUID, operation and View API id.
     */
    private static final class PoolUpdateThread extends Thread {
        private final String objectGuid;
        private final String operation;
        private final String viewApiId;
        private final boolean isApplication;

        PoolUpdateThread(RcxPoolUpdateProcessor processor, String name, String objectGuid, String operation,
                String viewApiId, boolean isApplication) {
            super(name);
            setDaemon(true);
            this.objectGuid = objectGuid;
            this.operation = operation;
            this.viewApiId = viewApiId;
            this.isApplication = isApplication;
        }

        @Override
        public void run() {
            // Whether the server took the event is ignored, so a refused event is lost without a
            // log or a retry.
            ViewRcxServer.getInstance().dispatchEvent(
                    buildAssignmentEvent(objectGuid, operation, viewApiId, isApplication));
        }
    }
}
