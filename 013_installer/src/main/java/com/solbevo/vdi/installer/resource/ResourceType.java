package com.solbevo.vdi.installer.resource;

/**
 * The kinds of static resource the portal serves itself, each with its MIME type.
 */
public enum ResourceType {
    WASM("application/wasm"),
    JSON("application/json"),
    PNG("image/png"),
    GIF("image/gif"),
    JPEG("image/jpeg"),
    SVG("image/svg+xml"),
    ICO("image/x-icon");

    private final String mimeType;

    ResourceType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
