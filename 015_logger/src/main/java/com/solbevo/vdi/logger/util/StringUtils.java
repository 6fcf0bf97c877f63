package com.solbevo.vdi.logger.util;

/**
 * Class StringUtils - Common string constants.
 * 
 * 
 */
public class StringUtils {

    /** The Constant EMPTY. */
    public static final String EMPTY = "".intern();
}
