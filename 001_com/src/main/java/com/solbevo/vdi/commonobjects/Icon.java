package com.solbevo.vdi.commonobjects;

import java.util.List;

/**
 * An application icon: its image, its size and the applications that use it. Its id is the
 * hash of the image.
 */
public class Icon {

    /** LDAP attributes of an icon entry, image included. */
    public static final String[] ICON_ATTRIBUTES = {
            "pae-IconHash", "pae-IconData", "pae-IconWidth", "pae-IconHeight", "pae-IconSource", "pae-IconDNOf",
            "whenChanged"};
    /** LDAP attributes of an icon entry without the image. */
    public static final String[] ICON_ATTRIBUTES_WITHOUT_IMAGE = {
            "pae-IconHash", "pae-IconWidth", "pae-IconHeight", "pae-IconSource", "pae-IconDNOf", "whenChanged"};

    private final String id;
    private final byte[] imageData;
    private int width;
    private int height;
    private String iconDN;
    private String iconSource;
    private String lastUpdated;
    private List<String> applicationDNs;

    /**
     * @param id        the hash of the image
     * @param imageData the image, or null when it was not read
     */
    public Icon(String id, byte[] imageData) {
        this.id = id;
        this.imageData = imageData;
    }

    public String getId() {
        return id;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getIconDN() {
        return iconDN;
    }

    public void setIconDN(String iconDN) {
        this.iconDN = iconDN;
    }

    /**
     * @return where a customised icon came from; null for an icon read from the application
     */
    public String getIconSource() {
        return iconSource;
    }

    public void setIconSource(String iconSource) {
        this.iconSource = iconSource;
    }

    /**
     * @return when the entry last changed, as LDAP generalized time
     */
    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public List<String> getApplicationDNs() {
        return applicationDNs;
    }

    public void setApplicationDNs(List<String> applicationDNs) {
        this.applicationDNs = applicationDNs;
    }

    @Override
    public String toString() {
        return "Icon[" + id + " " + width + "x" + height + "]";
    }
}
