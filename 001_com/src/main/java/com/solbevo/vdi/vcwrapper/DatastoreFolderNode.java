/*
 * Represents a datastore folder as a tree node: it holds the folder's name, its child containers
 * and a full path built once from its parent at construction.
 */
package com.solbevo.vdi.vcwrapper;

import java.util.ArrayList;

public class DatastoreFolderNode implements IDatastoreFolderContainer {

    private ArrayList<IDatastoreFolderContainer> childFolders = new ArrayList();
    private String name;
    private String fullPath;

    public DatastoreFolderNode(IDatastoreFolderContainer parent, String name) {
        this.name = name;
        // Example: under a root whose path is R, folder a gets "R a", and a's child b gets "R
        // a/b". A space follows the root, and slashes separate deeper levels.
        if (parent.isRootFolder()) {
            this.fullPath = parent.getFullPath() + " " + name;
        } else {
            this.fullPath = parent.getFullPath() + "/" + name;
        }

    }

    public String getFolderName() {
        return this.name;
    }

    public String getFullPath() {
        return this.fullPath;
    }

    public void addChildFolder(IDatastoreFolderContainer child) {
        this.childFolders.add(child);
    }

    public boolean isRootFolder() {
        return false;
    }

    /**
     * Each call returns a new array holding the current children.
     */
    public IDatastoreFolderContainer[] getChildFolders() {
        return this.childFolders.toArray(new IDatastoreFolderContainer[this.childFolders.size()]);
    }
}
