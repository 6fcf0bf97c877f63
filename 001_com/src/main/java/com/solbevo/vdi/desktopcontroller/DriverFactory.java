package com.solbevo.vdi.desktopcontroller;

/**
 * This class is responsible for creating drivers. 
 * By using this class, call sites are spared the work of knowing about all sub-classes
 * they will have to instantiate.
 */
public class DriverFactory {
    /** List of supported driver types */
    public enum Type {
        /**
         * Each constant needs a case in createDriver, otherwise creation throws.
         */
        AWS,
        VIRTUAL_CENTER,
    }
    
    /**
     * Creates a new driver for the given dn and driver type.
     * @param dn the directory dn of the driver
     * @param theManager the pool manager for the driver
     * @param type the type of driver to create
     * @return the created driver
     */
    public Driver createDriver(String dn, PoolManager theManager, Type type) {
        switch (type) {
            case AWS:
                return new AmazonWorkspaceDriver(dn, theManager);
            case VIRTUAL_CENTER:
                return new VirtualCenterDriver(dn, theManager);
            default:
                // Reached only for a constant that has no case; a null type fails at the switch
                // before getting here.
                throw new IllegalArgumentException("Unknown driver type: " + type);
        }
    }
}
