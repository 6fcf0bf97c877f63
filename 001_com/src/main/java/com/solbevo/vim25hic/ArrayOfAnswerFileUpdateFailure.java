package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfAnswerFileUpdateFailure complex type.</p>
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * 
 * <pre>
 * &lt;complexType name="ArrayOfAnswerFileUpdateFailure">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AnswerFileUpdateFailure" type="AnswerFileUpdateFailure" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAnswerFileUpdateFailure", propOrder = {
    "answerFileUpdateFailure"
})
public class ArrayOfAnswerFileUpdateFailure
    implements Serializable
{

    // The list is modified only through the reference the getter returns. The element name
    // AnswerFileUpdateFailure comes from the annotation and must stay matched to the schema
    // spelling.
    @XmlElement(name = "AnswerFileUpdateFailure")
    protected List<AnswerFileUpdateFailure> answerFileUpdateFailure;

    /**
     * Gets the value of the answerFileUpdateFailure property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the answerFileUpdateFailure property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAnswerFileUpdateFailure().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AnswerFileUpdateFailure }
     * 
     * 
     */
    public List<AnswerFileUpdateFailure> getAnswerFileUpdateFailure() {
        // Created lazily so the getter is never null. Zero entries marshal to no elements, so an
        // empty list and an untouched one produce identical XML for readers.
        if (answerFileUpdateFailure == null) {
            answerFileUpdateFailure = new ArrayList<AnswerFileUpdateFailure>();
        }
        return this.answerFileUpdateFailure;
    }

}
