package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * This exception represents an error while trying to perform an operation
 * on a VDI object in the ADAM database that could not be found.  This Exception
 * will contain more information depending on the object being searched for.
 */
public class ADAMObjectNotFoundException extends ADAMServerException {

    /**
     * ID used for serialiation purposes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The ID of the object that could not be found.
     */
    private String objId = null;
    /**
     * The class type of the object represented by the data in the
     * current exception.
     */
    private Class<?> objClass = null;

    /**
     * Instantiate a new <code>ADAMObjectNotFoundException</code>
     * with the class type and objId of the non-existing object.
     * @param objClass The class type of the object represented by the data
     * in the current exception.
     * @param objId The ID of the object that could not be found.
     */
    public ADAMObjectNotFoundException(Class<?> objClass, String objId) {
        // The code is always ERROR_ADAM_OBJECT_NOT_FOUND (2101), with no message or cause, so
        // getMessage() returns null. The missing object is described only by getObjClass() and
        // getObjId(), and both may be null because nothing checks them.
        super(ADAMServerException.ERROR_ADAM_OBJECT_NOT_FOUND);
        this.objClass = objClass;
        this.objId = objId;
    }

    /**
     * Return the class type of the object represented by the data in the
     * current exception.
     * @return The class name of the object represented by the data in the
     * current exception.
     */
    public Class<?> getObjClass() {
        return objClass;
    }

    /**
     * Return the ID of the object that could not be found.
     * @return The ID of the object that could not be found.
     */
    public String getObjId() {
        return objId;
    }
}
