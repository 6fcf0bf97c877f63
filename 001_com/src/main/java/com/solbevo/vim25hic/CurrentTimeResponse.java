/*
 * Reply to the current-time call, whose single returned value is a timestamp mapped to the XML
 * Schema dateTime type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "CurrentTimeResponse")
public class CurrentTimeResponse implements Serializable
{

    // XMLGregorianCalendar keeps the fields exactly as they were parsed, including a missing
    // timezone. Use toGregorianCalendar() to get a java.util value.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar returnval;

    public XMLGregorianCalendar getReturnval() {
        return returnval;
    }


    public void setReturnval(XMLGregorianCalendar value) {
        this.returnval = value;
    }

}
