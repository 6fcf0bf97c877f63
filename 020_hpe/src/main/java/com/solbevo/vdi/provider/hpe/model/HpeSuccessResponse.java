/*
 * Holds a success flag, results keyed by name to string maps, and a list of process ids, with
 * Lombok accessors.
 */
package com.solbevo.vdi.provider.hpe.model;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpeSuccessResponse {
    private boolean success;
    private Map<String, Map<String, String>> results;
    private List<Integer> processIds;
}
