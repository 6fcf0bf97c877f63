package com.solbevo.horizon.sg.xpe.model.Cluster;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.Spec;
import com.solbevo.horizon.sg.xpe.model.Status;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A cluster in the v3 entity form; the v4 listing is mapped into it too.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cluster {
    private Metadata metadata;
    private Spec<?> spec;
    private Status<?> status;
}
