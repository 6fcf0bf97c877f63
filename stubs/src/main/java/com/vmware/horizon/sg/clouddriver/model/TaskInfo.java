// Stand-in for the cloud driver's TaskInfo (outside code, not on Maven Central): the id of an
// asynchronous provider task and, once it ends, its status, message and result data.
package com.vmware.horizon.sg.clouddriver.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TaskInfo {
    public String id;
    public Status status = Status.RUNNING;
    public String message;
    public Object data;

    public TaskInfo(String id) {
        this.id = id;
    }

    public enum Status {
        RUNNING, SUCCESS, ERROR
    }
}
