/**
 * Every element and type of these bindings is qualified by the namespace urn:internalvim25, the
 * one the port type and its wrapper elements name.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:internalvim25", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.solbevo.vim25hic;
