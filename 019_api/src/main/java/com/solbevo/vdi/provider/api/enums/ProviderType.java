/*
 * Lists supported provider platforms, each paired with a human-readable display name.
 */
package com.solbevo.vdi.provider.api.enums;

public enum ProviderType {
        OPENSHIFT("RedHat Openshift"),
        HYPER_V("Microsoft Hyper-V"),
        HPE_VME("HPE VM Essentials"),
        CLOUD_DIRECTOR("VMware Cloud Director"),
        PRISM("Nutanix AHV"),
        MOCK_PROVIDER("Mock Provider"),
        GDC("Google Distributed Cloud");

        /**
         * Fixed per constant; getDisplayName returns it while name() still gives the constant,
         * e.g. PRISM versus "Nutanix AHV".
         */
        private final String displayName;

        ProviderType(String displayName) {
                this.displayName = displayName;
        }

        public String getDisplayName() {
                return displayName;
        }
}
