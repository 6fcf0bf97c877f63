/*
 * Root element for the SendEventToGuestResponse message, wrapping one boolean result in returnval.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "SendEventToGuestResponse")
public class SendEventToGuestResponse
    implements Serializable
{

    // Because the field is primitive, it reads false when the element is absent, so a missing
    // result cannot be told apart from false.
    protected boolean returnval;

    public boolean isReturnval() {
        return returnval;
    }

    public void setReturnval(boolean value) {
        this.returnval = value;
    }

}
