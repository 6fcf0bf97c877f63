/*
 * Maps the XML VirtualDeviceFileBackingInfo type, a VirtualDeviceBackingInfo subtype that adds a
 * file name and a datastore reference; @XmlSeeAlso registers the ISO and floppy image subtypes.
 * With no propOrder, the order of its two elements is left to the JAXB runtime.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDeviceFileBackingInfo")
@XmlSeeAlso({
    VirtualCdromIsoBackingInfo.class,
    VirtualFloppyImageBackingInfo.class
})
public class VirtualDeviceFileBackingInfo
    extends VirtualDeviceBackingInfo
    implements Serializable
{

    protected String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    protected ManagedObjectReference datastore;

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public void setDatastore(ManagedObjectReference value) {
        this.datastore = value;
    }

}
