/*
 * Binds FileInfo as an empty DynamicData base; @XmlSeeAlso registers the five listed file-info
 * subclasses so a value declared as FileInfo can unmarshal as any of them.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileInfo")
@XmlSeeAlso({
    FloppyImageFileInfo.class,
    FolderFileInfo.class,
    IsoImageFileInfo.class,
    VmNvramFileInfo.class,
    VmSnapshotFileInfo.class
})
public class FileInfo
    extends DynamicData
    implements Serializable
{

}
