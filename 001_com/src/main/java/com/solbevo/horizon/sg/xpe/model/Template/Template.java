/*
 * Holds a v4 content template and its current version; the VM that version creates is reached
 * through templateVersionSpec.vmSpec, which carries the cluster, sizing and disk details.
 */
package com.solbevo.horizon.sg.xpe.model.Template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A VM template of the v4 content API (vmm/v4.0/content/templates) and its current version.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Template {
    private String extId;
    private String templateName;
    private String templateDescription;
    private String createTime;
    private TemplateVersionSpec templateVersionSpec;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TemplateVersionSpec {
        private String extId;
        private String versionName;
        private String versionDescription;
        /**
         * A boxed Boolean, so it is null rather than false when Prism leaves it out.
         */
        private Boolean isActiveVersion;
        private VmSpec vmSpec;
    }
}
