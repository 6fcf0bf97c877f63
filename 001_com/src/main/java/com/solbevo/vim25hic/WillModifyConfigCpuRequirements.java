/*
 * JAXB-bound migration fault that adds no fields; it carries only what MigrationFault holds,
 * distinguished by its XML type name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WillModifyConfigCpuRequirements")
public class WillModifyConfigCpuRequirements
    extends MigrationFault
    implements Serializable
{


}
