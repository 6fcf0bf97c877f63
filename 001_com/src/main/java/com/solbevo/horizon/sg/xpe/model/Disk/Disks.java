/*
 * Wraps a list of v3 Disk entities; it carries no paging metadata, and an absent list stays null.
 */
package com.solbevo.horizon.sg.xpe.model.Disk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v3 disk list.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Disks {
    private List<Disk> entities;
}
