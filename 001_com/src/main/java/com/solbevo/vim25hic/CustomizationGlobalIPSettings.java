/*
 * Holds two string lists, DNS suffixes and then DNS servers. The lists have no setters; callers
 * fill them through the getters, which create them on first use.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomizationGlobalIPSettings", propOrder = {
    "dnsSuffixList",
    "dnsServerList"
})
public class CustomizationGlobalIPSettings extends DynamicData implements Serializable
{

    protected List<String> dnsSuffixList;
    protected List<String> dnsServerList;

    // The list is created on first call and returned live, so changes a caller makes go straight
    // into the object that gets marshalled.
    public List<String> getDnsSuffixList() {
        if (dnsSuffixList == null) {
            dnsSuffixList = new ArrayList<String>();
        }
        return this.dnsSuffixList;
    }

    // This works the same as the suffix getter: it never returns null, and an empty list writes no
    // elements.
    public List<String> getDnsServerList() {
        if (dnsServerList == null) {
            dnsServerList = new ArrayList<String>();
        }
        return this.dnsServerList;
    }

}
