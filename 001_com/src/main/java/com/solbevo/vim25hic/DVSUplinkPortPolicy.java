/*
 * Field-less JAXB base type; @XmlSeeAlso registers DVSNameArrayUplinkPortPolicy so the JAXB
 * context can also bind that subtype.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSUplinkPortPolicy")
@XmlSeeAlso({DVSNameArrayUplinkPortPolicy.class
})
public class DVSUplinkPortPolicy extends DynamicData
implements Serializable {


}
