package com.solbevo.vdi.installer.resource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Looks up the resource type and MIME type of a file extension (given without the dot, in any
 * case).
 */
public final class ResourceTypes {

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private static final Map<String, ResourceType> BY_EXTENSION = new HashMap<>();

    static {
        BY_EXTENSION.put("wasm", ResourceType.WASM);
        BY_EXTENSION.put("json", ResourceType.JSON);
        BY_EXTENSION.put("png", ResourceType.PNG);
        BY_EXTENSION.put("gif", ResourceType.GIF);
        BY_EXTENSION.put("jpg", ResourceType.JPEG);
        BY_EXTENSION.put("jpeg", ResourceType.JPEG);
        BY_EXTENSION.put("svg", ResourceType.SVG);
        BY_EXTENSION.put("ico", ResourceType.ICO);
    }

    private ResourceTypes() {
    }

    /**
     * @return the type of the extension, or null for a null or unknown extension
     */
    public static ResourceType getType(final String extension) {
        return extension == null ? null : BY_EXTENSION.get(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * @return the MIME type of the extension, application/octet-stream when it is unknown
     */
    public static String getMimeType(final String extension) {
        final ResourceType type = getType(extension);
        return type == null ? DEFAULT_MIME_TYPE : type.getMimeType();
    }
}
