package com.solbevo.horizon.sg.xpe.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * A task on a Prism image; id is the image's extId once created.
 */
@SuperBuilder
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ImageTask extends XpeTask {
    private ImageOperation operation;

    public enum ImageOperation {
        CREATE
    }
}
