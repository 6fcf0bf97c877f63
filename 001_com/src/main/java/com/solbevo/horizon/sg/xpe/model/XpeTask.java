package com.solbevo.horizon.sg.xpe.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * One unit of work against Prism Central. taskStatus tells whether the library is done with it;
 * prismCentralTaskStatus tells how it ended, so a finished failure is COMPLETED and FAILED.
 */
@SuperBuilder
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class XpeTask {
    /** Local id for log lines, one per task object. */
    @Builder.Default
    private String taskId = UUID.randomUUID().toString();
    /** The entity (VM, template, image) the task acts on. */
    private String id;
    private String name;
    /** Prism Central's task UUID while it is polled. */
    private String taskUuid;
    private TaskStatus taskStatus;
    private PrismCentralTaskStatus prismCentralTaskStatus;
    private String errorMessage;
    /** Polls made so far; null until polling starts. */
    private Integer taskIterationCounter;

    public enum TaskStatus {
        RUNNING,
        COMPLETED
    }

    public enum PrismCentralTaskStatus {
        SUCCEEDED,
        FAILED
    }
}
