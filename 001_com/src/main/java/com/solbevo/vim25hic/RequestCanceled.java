package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 *  The RequestCanceled fault is thrown if the system has canceled the 
 *  operation for some reason.
 * 
 * 
<p>Java class for RequestCanceled complex type.

<p>The following schema fragment specifies the expected content contained within this class.

<pre>
&lt;complexType name="RequestCanceled"&gt;
	&lt;complexContent&gt;
		&lt;extension base="{urn:internalvim25}RuntimeFault"&gt;
		&lt;/extension&gt;
	&lt;/complexContent&gt;
&lt;/complexType&gt;
</pre>

 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestCanceled")
public class RequestCanceled
    extends RuntimeFault
    implements Serializable
{


}
