/*
 * Event for a removed custom field definition; it adds no fields, so its XML type name alone tells
 * it apart from the other events.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomFieldDefRemovedEvent")
public class CustomFieldDefRemovedEvent extends CustomFieldDefEvent implements Serializable
{


}
