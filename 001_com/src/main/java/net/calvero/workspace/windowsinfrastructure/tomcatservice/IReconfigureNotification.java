package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import com.solbevo.vdi.mfwj.PropertyBag;

/**
 * Receives the "Reconfigure" broadcasts of the host process: the name of what changed and the
 * changed values. Clients register with {@link TomcatWorkItem#AddClient}.
 */
public interface IReconfigureNotification {

    /**
     * @param notificationName what changed, e.g. a configuration category
     * @param parameters       the changed values
     */
    void onReconfigure(String notificationName, PropertyBag parameters);
}
