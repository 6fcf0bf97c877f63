/*
 * Declares no fields, so its XML content is whatever FileFault binds, under its own type name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DirectoryNotEmpty"
)
public class DirectoryNotEmpty extends FileFault implements Serializable {
}
