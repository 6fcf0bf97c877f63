/*
 * Maps an operation name to a newly created pairing processor, so each message gets its own
 * instance and key vault. An unrecognised name yields null, which the service worker turns into an
 * error response.
 */
package com.solbevo.vdi.generic.mfw;

public class AgentPairingProcessorFactory {

    public static final String REGISTER_GOLDEN_IMAGE = "RegisterGoldenImage";
    public static final String PREPARE_TEMPLATE = "PrepareTemplate";
    public static final String PREPARE_CLONE = "PrepareClone";
    public static final String FIRST_START_UP_AFTER_CLONE = "FirstStartUpAfterClone";

    public static AgentPairingProcessor getAgentPairingProcessor(String option) {
        AgentPairingProcessor agentPairingProcessor = null;

        // A switch on a String throws NullPointerException when option is null; it does not reach
        // the default branch.
        switch (option) {
            case REGISTER_GOLDEN_IMAGE:
                agentPairingProcessor = new GoldenImageAgentPairingProcessor();
                break;
            case PREPARE_TEMPLATE:
                agentPairingProcessor = new InternalTemplateAgentPairingProcessor();
                break;
            case PREPARE_CLONE:
                agentPairingProcessor = new CloneAgentPairingProcessor();
                break;
            case FIRST_START_UP_AFTER_CLONE:
                agentPairingProcessor = new FirstStartUpAfterCloneAgentPairingProcessor();
                break;
            default:
                break;

        }

        return agentPairingProcessor;
    }
}
