/*
 * Decrypt form of the crypto spec; it has no fields, so its XML type name alone marks the
 * operation.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CryptoSpecDecrypt")
public class CryptoSpecDecrypt extends CryptoSpec implements Serializable
{


}
