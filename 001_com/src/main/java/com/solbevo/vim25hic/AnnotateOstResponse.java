/*
 * Reply wrapper for AnnotateOst: an anonymous type bound to the root element AnnotateOstResponse,
 * carrying one required OvfConsumerOstResult in returnval.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "AnnotateOstResponse")
public class AnnotateOstResponse
    implements Serializable
{

    // JAXB fills this through the field when reading XML; the getter just returns it, which may be
    // null.
    @XmlElement(required = true)
    protected OvfConsumerOstResult returnval;

    public OvfConsumerOstResult getReturnval() {
        return returnval;
    }

    public void setReturnval(OvfConsumerOstResult value) {
        this.returnval = value;
    }

}
