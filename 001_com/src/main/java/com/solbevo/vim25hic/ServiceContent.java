/*
 * Holds the service content as a JAXB-bound bean: eight ManagedObjectReference entries plus one
 * AboutInfo, each in its own field with a plain getter and setter. Because access is by field,
 * JAXB reads and writes the fields directly, while Java callers go through the accessors. Neither
 * path checks or copies values.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order to this list. Renaming, adding or removing a field means
 * updating the list as well, or JAXB rejects the mapping when the context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceContent", propOrder = {
    "rootFolder",
    "propertyCollector",
    "about",
    "setting",
    "sessionManager",
    "alarmManager",
    "licenseManager",
    "searchIndex",
    "customizationSpecManager"
})
public class ServiceContent
    extends DynamicData
    implements Serializable
{

    // Each field starts as null and stays so until a setter or unmarshalling fills it. A getter
    // returns that null as is rather than a default.
    protected ManagedObjectReference rootFolder;
    protected ManagedObjectReference propertyCollector;
    // about is the only field of type AboutInfo; all eight others are ManagedObjectReference.
    protected AboutInfo about;
    protected ManagedObjectReference setting;
    protected ManagedObjectReference sessionManager;
    protected ManagedObjectReference alarmManager;
    protected ManagedObjectReference licenseManager;
    protected ManagedObjectReference searchIndex;
    protected ManagedObjectReference customizationSpecManager;

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    // Each setter stores the caller's own instance, null included, so this bean and the caller
    // share one object.
    public void setRootFolder(ManagedObjectReference value) {
        this.rootFolder = value;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public void setPropertyCollector(ManagedObjectReference value) {
        this.propertyCollector = value;
    }

    public AboutInfo getAbout() {
        return about;
    }

    public void setAbout(AboutInfo value) {
        this.about = value;
    }

    public ManagedObjectReference getSetting() {
        return setting;
    }

    public void setSetting(ManagedObjectReference value) {
        this.setting = value;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(ManagedObjectReference value) {
        this.sessionManager = value;
    }

    public ManagedObjectReference getAlarmManager() {
        return alarmManager;
    }

    public void setAlarmManager(ManagedObjectReference value) {
        this.alarmManager = value;
    }

    public ManagedObjectReference getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(ManagedObjectReference value) {
        this.licenseManager = value;
    }

    public ManagedObjectReference getSearchIndex() {
        return searchIndex;
    }

    public void setSearchIndex(ManagedObjectReference value) {
        this.searchIndex = value;
    }

    public ManagedObjectReference getCustomizationSpecManager() {
        return customizationSpecManager;
    }

    public void setCustomizationSpecManager(ManagedObjectReference value) {
        this.customizationSpecManager = value;
    }

}
