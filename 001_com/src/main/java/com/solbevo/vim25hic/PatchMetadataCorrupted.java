/*
 * Binds the XML type PatchMetadataCorrupted to a PatchMetadataInvalid subclass with no fields, so
 * its content is entirely inherited.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PatchMetadataCorrupted")
public class PatchMetadataCorrupted
    extends PatchMetadataInvalid
    implements Serializable
{


}
