package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Migration with an unshared swap file is not supported.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnsharedSwapVMotionNotSupported")
public class UnsharedSwapVMotionNotSupported
    extends MigrationFeatureNotSupported
    implements Serializable
{


}
