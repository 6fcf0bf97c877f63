package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A fault that is issued when there is no placement recommendation
 * without some prerequisite moves.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotPlaceWithoutPrerequisiteMoves")
public class CannotPlaceWithoutPrerequisiteMoves
   extends VimFault
   implements Serializable
{

}
