package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * This exception represents an error while trying to perform an operation
 * on a VC object that could not be found.
 */
public class VCObjectNotFoundException extends VCServerException {

    /**
     * ID used for serialiation purposes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The path of the object that could not be found.
     */
    private String path = null;

    /**
     * Instantiate a new <code>VCObjectNotFoundException</code>
     * with the class type and path of the non-existing object.
     * @param objClass The class type of the object represented by the data
     * in the current exception.
     * @param path path to the object that could not be found.
     */
    public VCObjectNotFoundException(Class<?> objClass, String path) {
        // The code is always ERROR_VC_OBJECT_NOT_FOUND (1113) with a null message. The path is the
        // only detail stored, and it may be null.
        super(VCServerException.ERROR_VC_OBJECT_NOT_FOUND);
        this.path = path;
    }

    /**
     * Return the path of the object that could not be found.
     * @return The path of the object that could not be found.
     */
    public String getPath() {
        return path;
    }
}
