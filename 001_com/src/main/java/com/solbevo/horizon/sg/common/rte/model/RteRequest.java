/*
 * Public-field call envelope that names a service and method with positional args, tagged with
 * task and trace IDs.
 */
package com.solbevo.horizon.sg.common.rte.model;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class RteRequest {

    public String taskId;

    public String traceId;

    public String service;

    public String method;

    public Object[] args;

}
