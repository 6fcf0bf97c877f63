package net.calvero.portal;

/**
 * States a request reports for its tunnel.
 */
public final class TunnelState {

    /**
     * Whether the session may still open tunnel capabilities.
     */
    public enum CapState {
        /** Capabilities may be opened. */
        MORE("more"),
        /** No further capabilities may be opened. */
        NOMORE("nomore");

        private final String value;

        CapState(String value) {
            this.value = value;
        }

        /**
         * @return the value as requests carry it
         */
        public String getValue() {
            return value;
        }
    }

    private TunnelState() {
    }
}
