/*
 * Fault type that adds an optional numeric error code to VimFault. @XmlSeeAlso registers the four
 * listed subclasses so they can be bound wherever this fault appears.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActiveDirectoryFault", propOrder = {
    "errorCode"
})
@XmlSeeAlso({
    DomainNotFound.class,
    InvalidCAMServer.class,
    NoPermissionOnAD.class,
    NonADUserRequired.class
})
public class ActiveDirectoryFault
    extends VimFault
    implements Serializable
{

    // A boxed Integer lets the code be absent: null omits the element, whereas a primitive would
    // always be written as a number.
    protected Integer errorCode;

    public Integer getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(Integer value) {
        this.errorCode = value;
    }

}
