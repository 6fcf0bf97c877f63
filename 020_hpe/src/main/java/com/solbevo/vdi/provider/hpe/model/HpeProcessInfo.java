/*
 * Mutable holder for one process record, including its status, progress percent, message and error
 * text, with Lombok getters and setters for every field.
 */
package com.solbevo.vdi.provider.hpe.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpeProcessInfo {
    private Integer id;
    private Map<String, String> processType;
    private String instanceId;
    private String status;
    private String containerName;
    private double percent;
    private String message;
    private String error;
}
