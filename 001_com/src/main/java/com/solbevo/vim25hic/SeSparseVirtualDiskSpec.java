/*
 * Extends FileBackedVirtualDiskSpec with an optional grainSizeKb value, bound by field under the
 * SeSparseVirtualDiskSpec XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SeSparseVirtualDiskSpec", propOrder = {
    "grainSizeKb"
})
public class SeSparseVirtualDiskSpec
    extends FileBackedVirtualDiskSpec
    implements Serializable
{

    // Boxed so it can be null, meaning not set, in which case JAXB omits the element. No range
    // check is made.
    protected Integer grainSizeKb;

    public Integer getGrainSizeKb() {
        return grainSizeKb;
    }

    public void setGrainSizeKb(Integer value) {
        this.grainSizeKb = value;
    }

}
