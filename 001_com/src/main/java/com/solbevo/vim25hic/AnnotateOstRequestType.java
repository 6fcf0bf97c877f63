/*
 * Request body for AnnotateOst, made of a target reference, a consumer context, a required source
 * OST node, an optional annotated node and an optional list of key-value message entries, written
 * in that order. JAXB reads and writes the fields directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnnotateOstRequestType", propOrder = {
    "_this",
    "context",
    "sourceOst",
    "annotatedOst",
    "msgBundle"
})
public class AnnotateOstRequestType
    implements Serializable
{

    // Named with an underscore because this is a reserved word, so the accessors are getThis and
    // setThis.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected OvfConsumerContext context;
    @XmlElement(required = true)
    protected OvfConsumerOstNode sourceOst;
    // Optional, and left null when the element is absent.
    protected OvfConsumerOstNode annotatedOst;
    protected List<KeyValue> msgBundle;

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

    public OvfConsumerOstNode getSourceOst() {
        return sourceOst;
    }

    public void setSourceOst(OvfConsumerOstNode value) {
        this.sourceOst = value;
    }

    public OvfConsumerOstNode getAnnotatedOst() {
        return annotatedOst;
    }

    public void setAnnotatedOst(OvfConsumerOstNode value) {
        this.annotatedOst = value;
    }

    // Created on first use and returned live; add entries to the returned list, because the class
    // has no setter.
    public List<KeyValue> getMsgBundle() {
        if (msgBundle == null) {
            msgBundle = new ArrayList<KeyValue>();
        }
        return this.msgBundle;
    }

}
