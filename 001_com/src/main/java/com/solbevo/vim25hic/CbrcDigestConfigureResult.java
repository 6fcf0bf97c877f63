package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulation of the result of a digest configure operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbrcDigestConfigureResult")
public class CbrcDigestConfigureResult
   extends CbrcDigestOperationResult
   implements Serializable
{

}
