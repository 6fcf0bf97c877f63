package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * This Exception represents an error encountered while trying to
 * create a VDI object in the ADAM database that already exists.  This Exception
 * will contain more information depending on the object being created.
 */
public class ADAMObjectAlreadyExistsException extends ADAMServerException {

    /**
     * ID used for serialiation purposes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The ID of the object that already exists.
     */
    private String objId = null;
    /**
     * The class type of the object represented by the data in the
     * current exception.
     */
    private Class<?> objClass = null;

    /**
     * Instantiate a new <code>ADAMObjectAlreadyExistsException</code>
     * with the class type and objId of the existing object and a
     * detail error message describing the reason for this exception.
     * @param objClass The class type of the object represented by the data
     * in the current exception.
     * @param objId The ID of the object that already exists.
     * @param message The error message describing the reason for the current
     * exception.
     * @param cause The parent throwable cause of this exception.
     */
    public ADAMObjectAlreadyExistsException(Class<?> objClass, String objId,
            String message, Throwable cause) {
        // The code is always ERROR_ADAM_OBJECT_ALREADY_EXISTS (2100). The class and id say which
        // object clashed. Neither is checked, so either may be null.
        super(ADAMServerException.ERROR_ADAM_OBJECT_ALREADY_EXISTS, message,
                cause);
        // The fields are set after super() because Java runs the superclass constructor first.
        // They have no setters, so they never change after construction.
        this.objClass = objClass;
        this.objId = objId;
    }

    /**
     * Instantiate a new <code>ADAMObjectAlreadyExistsException</code>
     * with the class type and objId of the existing object.
     * @param objClass The class type of the object represented by the data
     * in the current exception.
     * @param objId The ID of the object that already exists.
     */
    public ADAMObjectAlreadyExistsException(Class<?> objClass, String objId) {
        // There is no message or cause, so getMessage() returns null. Build any user-facing text
        // from getObjClass() and getObjId().
        super(ADAMServerException.ERROR_ADAM_OBJECT_ALREADY_EXISTS);
        this.objClass = objClass;
        this.objId = objId;
    }

    /**
     * Returns the class name of the object represented by the data in the
     * current exception.
     * @return The class name of the object represented by the data in the
     * current exception.
     */
    public Class<?> getObjClass() {
        return objClass;
    }

    /**
     * Return the ID of the object that already exists.
     * @return The ID of the object that already exists.
     */
    public String getObjId() {
        return objId;
    }
}
