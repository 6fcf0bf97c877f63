package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A fault that indicates the file cannot be deleted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotDeleteFile")
public class CannotDeleteFile
   extends FileFault
   implements Serializable
{

}
