package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order: _this, context, sourceOst, then cloneOst. All four elements
 * are required.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CloneEntitiesRequestType", propOrder = {
    "_this",
    "context",
    "sourceOst",
    "cloneOst"
})
public class CloneEntitiesRequestType
    implements Serializable
{

    // Bound as element "_this". The accessors use getThis and setThis because "this" cannot name a
    // Java field.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected OvfConsumerContext context;
    // sourceOst and cloneOst share a type. Only the element name tells them apart, so swapping the
    // two setters compiles but sends the nodes reversed.
    @XmlElement(required = true)
    protected OvfConsumerOstNode sourceOst;
    // Required in the schema only. Nothing here rejects a null node before marshalling.
    @XmlElement(required = true)
    protected OvfConsumerOstNode cloneOst;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the context property.
     * 
     * @return
     *     possible object is
     *     {@link OvfConsumerContext }
     *     
     */
    public OvfConsumerContext getContext() {
        return context;
    }

    /**
     * Sets the value of the context property.
     * 
     * @param value
     *     allowed object is
     *     {@link OvfConsumerContext }
     *     
     */
    public void setContext(OvfConsumerContext value) {
        this.context = value;
    }

    /**
     * Gets the value of the sourceOst property.
     * 
     * @return
     *     possible object is
     *     {@link OvfConsumerOstNode }
     *     
     */
    public OvfConsumerOstNode getSourceOst() {
        return sourceOst;
    }

    /**
     * Sets the value of the sourceOst property.
     * 
     * @param value
     *     allowed object is
     *     {@link OvfConsumerOstNode }
     *     
     */
    public void setSourceOst(OvfConsumerOstNode value) {
        this.sourceOst = value;
    }

    /**
     * Gets the value of the cloneOst property.
     * 
     * @return
     *     possible object is
     *     {@link OvfConsumerOstNode }
     *     
     */
    public OvfConsumerOstNode getCloneOst() {
        return cloneOst;
    }

    /**
     * Sets the value of the cloneOst property.
     * 
     * @param value
     *     allowed object is
     *     {@link OvfConsumerOstNode }
     *     
     */
    public void setCloneOst(OvfConsumerOstNode value) {
        this.cloneOst = value;
    }

}
