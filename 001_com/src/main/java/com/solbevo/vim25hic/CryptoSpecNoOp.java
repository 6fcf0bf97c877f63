/*
 * No-op form of the crypto spec. It has no fields of its own and is also the parent of the
 * register spec.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CryptoSpecNoOp")
@XmlSeeAlso({
    // Because register extends this type, XML declared as a no-op spec can still unmarshal as a
    // register spec.
    CryptoSpecRegister.class
})
public class CryptoSpecNoOp extends CryptoSpec implements Serializable
{


}
