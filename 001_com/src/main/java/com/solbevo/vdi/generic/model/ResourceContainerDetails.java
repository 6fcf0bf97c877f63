package com.solbevo.vdi.generic.model;

/**
 * Provides details about a container of {@link ResourceObject ResourceObjects}.
 * 
 */
public class ResourceContainerDetails extends BaseDetails {

   /* Empty class */

}
