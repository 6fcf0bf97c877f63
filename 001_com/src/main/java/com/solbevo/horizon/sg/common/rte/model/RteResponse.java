/*
 * Reply to a task call: it echoes the task and trace IDs and carries result data, or an error
 * message, plus a partial flag.
 */
package com.solbevo.horizon.sg.common.rte.model;

import com.vmware.vwsa.utils.LogHelper;

import lombok.ToString;

@ToString
public class RteResponse {

    public String taskId;

    public String traceId;

    public Object data;

    public boolean partial;

    public Error error;

    public RteResponse() {}

    public RteResponse(String taskId, String traceId, Object data, Throwable ex, boolean partial) {

        this.taskId = taskId;
        this.traceId = traceId;
        this.data = data;
        // A null ex leaves error null, so a null error marks success; otherwise error holds only
        // the cause text LogHelper derives.
        if (ex != null) {

            this.error = new Error();
            this.error.message = LogHelper.getCause(ex);

        }

        this.partial = partial;

    }

    @ToString
    public static class Error {

        public String message;

    }

}
