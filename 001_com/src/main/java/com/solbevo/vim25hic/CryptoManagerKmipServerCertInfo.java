/*
 * Holds one server certificate string, optional parsed details about it and an optional trust
 * flag. JAXB writes the three as elements in that order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CryptoManagerKmipServerCertInfo", propOrder = {
    "certificate",
    "certInfo",
    "clientTrustServer"
})
public class CryptoManagerKmipServerCertInfo extends DynamicData implements Serializable
{

    // This is the only required element; the other two fields stay null when their elements are
    // absent from the XML.
    @XmlElement(required = true)
    protected String certificate;
    protected CryptoManagerKmipCertificateInfo certInfo;
    // The boxed Boolean keeps three states, so null means the element was missing; a primitive
    // boolean would have silently defaulted to false.
    protected Boolean clientTrustServer;

    public String getCertificate() {
        return certificate;
    }


    public void setCertificate(String value) {
        this.certificate = value;
    }

    public CryptoManagerKmipCertificateInfo getCertInfo() {
        return certInfo;
    }


    public void setCertInfo(CryptoManagerKmipCertificateInfo value) {
        this.certInfo = value;
    }


    // JAXB names this Boolean getter with an is prefix. It can return null, so unboxing the result
    // without a check throws NullPointerException.
    public Boolean isClientTrustServer() {
        return clientTrustServer;
    }

    public void setClientTrustServer(Boolean value) {
        this.clientTrustServer = value;
    }

}
