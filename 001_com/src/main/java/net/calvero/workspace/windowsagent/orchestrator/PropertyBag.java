package net.calvero.workspace.windowsagent.orchestrator;

import java.nio.ByteBuffer;

/**
 * The property bag of the orchestrator messages: the message framework's bag with its binary
 * values also readable as buffers.
 */
public class PropertyBag extends com.solbevo.vdi.mfwj.PropertyBag {

    public PropertyBag() {
    }

    /**
     * @return the first binary value of this name as a buffer positioned at 0, or null
     */
    public ByteBuffer getBinary(String name) {
        byte[] bytes = getBinaryByteArray(name);
        return bytes == null ? null : ByteBuffer.wrap(bytes);
    }
}
