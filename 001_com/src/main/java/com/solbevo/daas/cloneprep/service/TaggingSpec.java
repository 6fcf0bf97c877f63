/*
 * A tag name and description together with its category, the two parts that a tagging request
 * carries.
 */
package com.solbevo.daas.cloneprep.service;

/**
 * A vCenter tag and its category.
 */
public class TaggingSpec {

    public static class CategorySpec {
        public String categoryName;
        public String categoryDescription;
    }

    public static class TagSpec {
        public String tagName;
        public String tagDescription;
    }
}
