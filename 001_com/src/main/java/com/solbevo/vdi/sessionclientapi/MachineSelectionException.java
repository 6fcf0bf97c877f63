/*
 * Checked exception for machine-selection launch errors; subclasses carry a fixed message, and
 * every one except the not-allowed case also records the requested machine name.
 */
package com.solbevo.vdi.sessionclientapi;

public class MachineSelectionException extends Exception {

    /**
     * Set by the subclass constructors or through setMachine; it stays null when no machine name
     * applies.
     */
    private String machine;

    public String getMachine() {
        return machine;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public MachineSelectionException(String message) {
        super(message);
    }

    public static class MachineSelectionNotAllowedException extends MachineSelectionException {
        public MachineSelectionNotAllowedException() {
            // No machine is named here, so getMachine returns null.
            super("This application/desktop does not support machine selection for session launch.");
        }
    }

    public static class MachineNotFound extends MachineSelectionException {
        public MachineNotFound(String requestedMachineName) {
            // The message keeps the literal {0} placeholder; the machine name is stored separately
            // through setMachine and is not formatted into the text.
            super("Machine {0} not found.");
            super.setMachine(requestedMachineName);
        }
    }

    public static class ServerNotAvailableException extends MachineSelectionException {
        public ServerNotAvailableException(String requestedMachineName) {
            super("Machine {0} is not available in the application/desktop.");
            super.setMachine(requestedMachineName);
        }
    }

    public static class NonDisconnectedSessionExistsException extends MachineSelectionException {
        public NonDisconnectedSessionExistsException(String requestedMachineName) {
            super("New session cannot be launched with provided machine {0} as there is an existing session.");
            super.setMachine(requestedMachineName);
        }
    }
}
