/*
 * Root element for the SearchDatastoreSubFolders_TaskResponse message. Its anonymous type, named
 * "", holds only returnval, the ManagedObjectReference the call returns.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "SearchDatastoreSubFolders_TaskResponse")
public class SearchDatastoreSubFoldersTaskResponse
    implements Serializable
{

    // Marked required for the schema, yet setReturnval accepts null and nothing here checks it.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
