/*
 * Groups string keys that name internal template and golden image values: encryption and public
 * keys, a GUID, and details of a pending internal template.
 */
package com.solbevo.vdi.adamwrapper.objects;

public class InternalTemplateConstants {
    public static final String GI_ENCRYPTION_PUBLIC_KEY = "gi-encryption-public-key";
    public static final String IC_ENCRYPTION_PUBLIC_KEY = "ic-encryption-public-key";
    public static final String GOLDEN_IMAGE_GUID = "golden-image-guid";
    public static final String GOLDEN_IMAGE_PUBLIC_KEY = "golden-image-public-key";
    public static final String PAIRING_HELPER_PUBLIC_KEY = "pairing-helper-public-key";
    /**
     * These three pending-template keys all share the prefix internal-template- in their values.
     */
    public static final String PENDING_INTERNAL_TEMPLATE_NAME = "internal-template-name";
    public static final String PENDING_INTERNAL_TEMPLATE_MOID = "internal-template-moid";
    public static final String PENDING_INTERNAL_TEMPLATE_MAC = "internal-template-mac";
}
