/*
 * Extends ApplyProfile with a list of PermissionProfile entries, bound by field under the
 * SecurityProfile XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityProfile", propOrder = {
    "permission"
})
public class SecurityProfile
    extends ApplyProfile
    implements Serializable
{

    protected List<PermissionProfile> permission;

    // Creates the list on first call, so it never returns null, and returns the live field; with
    // no setter, callers add or remove entries on it directly.
    public List<PermissionProfile> getPermission() {
        if (permission == null) {
            permission = new ArrayList<PermissionProfile>();
        }
        return this.permission;
    }

}
