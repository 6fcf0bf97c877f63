package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;

/**
 * Read-only view of the file name part of a stored file path: what follows the last '\' or '/'.
 * For example "C:\Program Files\App\app.exe" reads as "app.exe".
 */
public class FilePathFileNameTransform extends AbstractReadOnlySingleAttrTransform<String, String> {

    public FilePathFileNameTransform(AttrDefn<String> defn) {
        super(defn);
    }

    @Override
    protected String get(String path) {
        if (path == null) {
            return null;
        }
        int pos = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
        return path.substring(pos + 1);
    }
}
