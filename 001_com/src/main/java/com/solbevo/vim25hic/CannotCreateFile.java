package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Cannot create a file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotCreateFile")
public class CannotCreateFile
   extends FileFault
   implements Serializable
{

}
