package com.solbevo.horizon.sg.xpe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Prism v3 task (GET /tasks/{uuid}): its state and the entities it made or changed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskStatus {
    private String uuid;
    private String status;
    private Integer percentage_complete;
    private String operation_type;
    private String error_detail;
    private String error_code;
    private List<EntityReference> entity_reference_list;
    private List<EntityReference> cluster_reference_list;
}
