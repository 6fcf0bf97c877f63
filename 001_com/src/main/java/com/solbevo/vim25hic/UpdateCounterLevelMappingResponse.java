/*
 * Binds the UpdateCounterLevelMappingResponse element to a class with nothing to read or write.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access applies, but no fields are declared.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateCounterLevelMappingResponse")
public class UpdateCounterLevelMappingResponse implements Serializable
{


}
