/*
 * Declares an empty interface that holds no constants or methods.
 */
package com.solbevo.vdi.broker.xml;

public interface XmlConstants {

}
