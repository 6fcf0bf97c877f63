/*
 * Sends a diagnostic message and its property bags through one shared DiagAgent queue reference,
 * returning that send's integer result.
 */
package com.solbevo.vdi.common.diag;

import com.solbevo.vdi.mfwj.FrameworkQueueRef;
import com.solbevo.vdi.mfwj.PropertyBag;

public class DiagUtil {
    private static final FrameworkQueueRef diagAgentQueue = new FrameworkQueueRef("DiagAgent", 2000L);

    public static int sendDiagMsg(String msgId, PropertyBag request, PropertyBag response) {
        return diagAgentQueue.SendMsg(msgId, request, response);
    }
}
