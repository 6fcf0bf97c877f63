/*
 * Request body with three schema-required children in the fixed order _this, context, entityOst.
 * They hold a managed object reference, an OvfConsumerContext and an OvfConsumerOstNode.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterEntitiesRequestType", propOrder = {
    "_this",
    "context",
    "entityOst"
})
public class RegisterEntitiesRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Like the other two fields, the required flag only shapes the schema, and a null value is
    // omitted on marshalling.
    @XmlElement(required = true)
    protected OvfConsumerContext context;
    // The XML element takes the field name entityOst, since no name is given in the annotation.
    @XmlElement(required = true)
    protected OvfConsumerOstNode entityOst;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public OvfConsumerContext getContext() {
        return context;
    }

    public void setContext(OvfConsumerContext value) {
        this.context = value;
    }

    public OvfConsumerOstNode getEntityOst() {
        return entityOst;
    }

    public void setEntityOst(OvfConsumerOstNode value) {
        this.entityOst = value;
    }

}
