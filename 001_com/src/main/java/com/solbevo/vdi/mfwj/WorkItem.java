package com.solbevo.vdi.mfwj;

import java.nio.ByteBuffer;

/**
 * Handles the messages of one service: {@link MessageHandler#SendMsg} asks the service for a
 * work item ({@link IService#CreateWorkItem()}) and hands it the message. A service overrides
 * {@link #MessageHandler} for requests and {@link #BroadcastHandler} for broadcasts.
 */
public class WorkItem {

    private ByteBuffer binaryRequest;
    private binaryResp binaryResponse;

    /**
     * Handles one request.
     *
     * @param hint usually the name of the operation
     * @param req  the request
     * @param resp the response to fill
     * @return true when the operation succeeded
     */
    public boolean MessageHandler(String hint, PropertyBag req, PropertyBag resp) {
        resp.setError("function not implemented");
        return false;
    }

    /**
     * Handles one broadcast; a work item that takes no broadcasts ignores it.
     *
     * @param msgClass class of the broadcast, e.g. "Reconfigure"
     * @param msg      the broadcast message
     * @param body     its parameters
     */
    public void BroadcastHandler(String msgClass, String msg, PropertyBag body) {
    }

    /**
     * @return the binary part of the current request, or null when it has none
     */
    protected ByteBuffer getBinaryRequest() {
        return binaryRequest;
    }

    /**
     * @return where the binary part of the response goes, or null when the sender takes none
     */
    protected binaryResp getBinaryResponse() {
        return binaryResponse;
    }

    void setBinary(ByteBuffer request, binaryResp response) {
        this.binaryRequest = request;
        this.binaryResponse = response;
    }
}
