package com.solbevo.horizon.sg.xpe.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One VM found under a looked-up name: the one asked for (ACTIVE) or another VM with the same name
 * (DUPLICATE).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VmNameMatch {
    private String uuid;
    private String name;
    private State state;
    private String createTime;
    private String powerState;

    public enum State {
        ACTIVE,
        DUPLICATE
    }
}
