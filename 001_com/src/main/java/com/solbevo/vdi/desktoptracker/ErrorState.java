/*
 * Tracks a set of named error categories and offers set, test and clear operations that take one
 * name or an array of names. The current set can be rendered as an errorState XML element with one
 * error child per name.
 */
package com.solbevo.vdi.desktoptracker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ErrorState {

    public static final String DISK = "disk";
    public static final String CONFIG = "config";
    public static final String RESOURCE = "resource";
    public static final String LICENSE = "license";
    public static final String NETWORKING = "networking";
    public static final String TIMEOUT_CUSTOMIZATION = "timeout";
    public static final String DISK_LC_RESERVATION = "lc_disk_reservation";

    /**
     * Each add, contains and remove takes the set's lock, but the array methods lock per name, so
     * another thread can change the set between names.
     */
    protected Set<String> errorState;

    public ErrorState() {
        errorState = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Adding a name that is already present changes nothing.
     */
    public void setError(String error) {
        errorState.add(error);
    }

    public boolean inError(String error) {
        return errorState.contains(error);
    }

    /**
     * Returns at the first name present: for {DISK, CONFIG} with only config set, disk is checked,
     * then config returns true. An empty array returns false.
     */
    public boolean inError(String[] errors) {
        for (String error : errors) {
            if (inError(error)) {
                return true;
            }
        }
        return false;
    }

    public void clearError(String error) {
        errorState.remove(error);
    }

    public void clearErrors(String[] errors) {
        for (String error : errors) {
            clearError(error);
        }
    }

    /**
     * Children follow HashSet iteration order, which is not fixed.
     */
    public Element getStateXML() {
        Element rootElement = DocumentHelper.createElement("errorState");
        // Iterating a synchronized set requires holding its lock
        synchronized (errorState) {
            for (String error : errorState) {
                Element e = DocumentHelper.createElement("error");
                e.setText(error);
                rootElement.add(e);
            }
        }
        return rootElement;
    }

    @Override
    public String toString() {
        return errorState.toString();
    }
}
