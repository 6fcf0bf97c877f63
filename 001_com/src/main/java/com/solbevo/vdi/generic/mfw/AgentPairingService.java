/*
 * Message-framework service that handles each request by passing its hint, the operation name, to
 * the processor factory and running the returned processor. start registers the service on a
 * background thread. After a successful start, it sends a WorkerOperationWhiteList request to the
 * system service listing the four operation names the factory recognises. The lifecycle hooks do
 * no work and report success.
 */
package com.solbevo.vdi.generic.mfw;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.MfwService;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

@MfwService(Name = "AgentPairingService", Desc = "Agent pairing service", JavaPackage = "com.solbevo.vdi.generic.mfw", CppNamespace = "ws_agent_pairing", CsNamespace = "cs_ws_agent_pairing")
public class AgentPairingService extends MessageHandler implements IService {

    private static final Logger log = Logger.getLogger(AgentPairingService.class);

    /**
     * Inner (non-static) work item, so each instance is bound to the service instance that created
     * it.
     */
    public class Worker extends WorkItem {

        /**
         * For all message based services the only method that needs to be implemented is this one.
         *
         * @param hint - Usually a method name
         * @param req - Message to be processed
         * @param resp - Response to be sent returning from your method
         * @return boolean: True when the operation was successful
         */
        @Override
        public boolean MessageHandler(String hint, PropertyBag req, PropertyBag resp) {
            // hint names the operation. An unknown hint gets an error message on resp and a false
            // result, and no processor runs.
            AgentPairingProcessor processor = AgentPairingProcessorFactory.getAgentPairingProcessor(hint);

            if (processor == null) {
                resp.setError("Unrecognized operation " + hint);
                return false;
            } else {
                return processor.processAgentPairingMessage(req, resp);
            }
        }
    }

    @Override
    public boolean Init(String xml) {
        return true;
    }

    @Override
    public boolean Exit() {
        return true;
    }

    @Override
    public void Pause() {
    }

    @Override
    public void Continue() {
    }

    @Override
    public WorkItem CreateWorkItem() {

        // Each call creates a new Worker, and the worker creates a new processor per message, so
        // no processor state is shared between messages.
        return new Worker();
    }

    /**
     * start agent pairing service off of main thread
     */
    public static void start() {
        new Thread("Starting template priming service") {
            @Override
            public void run() {

                // The whitelist request is sent only after the service has started successfully.
                if (MessageHandler.startServiceByRef("AgentPairingService", AgentPairingService.class)) {
                    log.debug("Agent Pairing Service started");

                    PropertyBag body = new PropertyBag();
                    PropertyBag resp = new PropertyBag();

                    PropertyBag operationsBag = new PropertyBag();

                    // These are the same constants the factory switch accepts. An operation added
                    // to the factory but not listed here is left out of this whitelist request.
                    operationsBag.add(AgentPairingProcessorFactory.REGISTER_GOLDEN_IMAGE, "");
                    operationsBag.add(AgentPairingProcessorFactory.PREPARE_TEMPLATE, "");
                    operationsBag.add(AgentPairingProcessorFactory.PREPARE_CLONE, "");
                    operationsBag.add(AgentPairingProcessorFactory.FIRST_START_UP_AFTER_CLONE, "");

                    body.addBag("OperationList", operationsBag);
                    body.add("WorkerName", "AgentPairingService");

                    // A non-zero result means the whitelist request failed. The failure is only
                    // logged, and the already started service keeps running.
                    int result = MessageHandler.SendMsg("system", "WorkerOperationWhiteList", body, resp);

                    if (result != 0) {
                        log.error("Unable to white list the AgentPairing Service - {}", resp.formatError(result));
                    }
                } else {
                    log.error("Could not start Agent Pairing Service");
                }
            }
        }.start();

    }

}
