package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the filter configs as a list, written after the inherited InheritablePolicy elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsFilterPolicy", propOrder = {
    "filterConfig"
})
public class DvsFilterPolicy
    extends InheritablePolicy
    implements Serializable
{

    protected List<DvsFilterConfig> filterConfig;

    /**
     * Gets the value of the filterConfig property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the filterConfig property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFilterConfig().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DvsFilterConfig }
     * 
     * 
     */
    public List<DvsFilterConfig> getFilterConfig() {
        // Built on first call so it never returns null; entries added to the returned list go
        // straight into this object.
        if (filterConfig == null) {
            filterConfig = new ArrayList<DvsFilterConfig>();
        }
        return this.filterConfig;
    }

}
