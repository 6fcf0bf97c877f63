package com.solbevo.vdi.vcwrapper;

/**
 * A node of a datastore's folder tree: the datastore itself (the root) or a folder in it.
 */
public interface IDatastoreFolderContainer {

   /**
    * @return the node's path, e.g. "[ds1]" for the root and "[ds1] a/b" below it
    */
   String getFullPath();

   boolean isRootFolder();
}
