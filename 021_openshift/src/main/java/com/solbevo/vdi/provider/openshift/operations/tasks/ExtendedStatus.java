/*
 * Formats a Kubernetes Status code and message as one line, with a placeholder when the message is
 * null.
 */
package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.Status;

public class ExtendedStatus extends Status {

    public String getErrorMessageWithCode() {
        return String.format("code: %d, message: %s",
                getCode(),
                getMessage() != null ? getMessage() : "no message available"
        );
    }
}
