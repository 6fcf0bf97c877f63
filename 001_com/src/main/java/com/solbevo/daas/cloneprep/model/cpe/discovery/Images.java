package com.solbevo.daas.cloneprep.model.cpe.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory reported by a provider's discovery: Images.
 */
public class Images {

    public static class Image {
        public String id;
        public String name;
        public String imageType;
    }

    public List<Image> images = new ArrayList<>();
}
