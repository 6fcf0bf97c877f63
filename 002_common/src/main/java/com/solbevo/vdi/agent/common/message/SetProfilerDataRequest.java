/*
 * Carries a profiler data request whose body this class does not parse; toString prints a fixed
 * label.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.messageserver.ComponentMessage;

public class SetProfilerDataRequest extends BrokerAgentRequest {
    public SetProfilerDataRequest(ComponentMessage cm) throws Exception {
        super(cm);

    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SetProfilerData []");
        return sb.toString();
    }

}
