/*
 * Base type for the crypto operation specs. It holds no data of its own; each subclass stands for
 * one operation.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CryptoSpec")
@XmlSeeAlso({
    // Listing the subclasses adds them to the JAXB context, so an xsi:type attribute can pick the
    // right one when unmarshalling.
    CryptoSpecDecrypt.class,
    CryptoSpecDeepRecrypt.class,
    CryptoSpecEncrypt.class,
    CryptoSpecNoOp.class,
    CryptoSpecShallowRecrypt.class
})
public class CryptoSpec extends DynamicData implements Serializable
{


}
