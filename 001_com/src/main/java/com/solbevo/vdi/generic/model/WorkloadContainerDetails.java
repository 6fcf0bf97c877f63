/*
 * Declares an empty BaseDetails subclass that adds no fields or methods.
 */
package com.solbevo.vdi.generic.model;

public class WorkloadContainerDetails extends BaseDetails {
    
}
