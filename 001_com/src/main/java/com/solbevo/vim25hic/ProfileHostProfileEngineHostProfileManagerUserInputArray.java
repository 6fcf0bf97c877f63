package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostProfileEngineHostProfileManagerUserInputArray
 * complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostProfileEngineHostProfileManagerUserInputArray">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="userInputPath" type="{urn:vim25}ProfilePropertyPath" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostProfileEngineHostProfileManagerUserInputArray", propOrder = { "userInputPath" })
public class ProfileHostProfileEngineHostProfileManagerUserInputArray extends
        DynamicData implements Serializable {

    // Unlike the other array wrappers here, this list is optional, so an array with no paths is a
    // valid value.
    protected List<ProfilePropertyPath> userInputPath;

    /**
     * Gets the value of the userInputPath property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the userInputPath property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getUserInputPath().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProfilePropertyPath }
     * 
     * 
     */
    public List<ProfilePropertyPath> getUserInputPath() {
        // This returns the live list. Null and empty both marshal as an element with no children.
        if (userInputPath == null) {
            userInputPath = new ArrayList<ProfilePropertyPath>();
        }
        return this.userInputPath;
    }

}
