package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfAnswerFileValidationResultMap complex type.</p>
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * 
 * <pre>
 * &lt;complexType name="ArrayOfAnswerFileValidationResultMap">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AnswerFileValidationResultMap" type="AnswerFileValidationResultMap" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAnswerFileValidationResultMap", propOrder = {
    "answerFileValidationResultMap"
})
public class ArrayOfAnswerFileValidationResultMap
    implements Serializable
{

    // Wire name fixed by the annotation to the schema's capitalised AnswerFileValidationResultMap,
    // independent of the field name. There is no setter; contents change only through the live
    // list.
    @XmlElement(name = "AnswerFileValidationResultMap")
    protected List<AnswerFileValidationResultMap> answerFileValidationResultMap;

    /**
     * Gets the value of the answerFileValidationResultMap property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the answerFileValidationResultMap property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAnswerFileValidationResultMap().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AnswerFileValidationResultMap }
     * 
     * 
     */
    public List<AnswerFileValidationResultMap> getAnswerFileValidationResultMap() {
        // The list is built on first access so callers can add without checking for null. An empty
        // list is valid under minOccurs 0 and writes no elements at all.
        if (answerFileValidationResultMap == null) {
            answerFileValidationResultMap = new ArrayList<AnswerFileValidationResultMap>();
        }
        return this.answerFileValidationResultMap;
    }

}
