package com.solbevo.vdi.commonobjects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application installed on a machine: how it is started and which file types it opens.
 */
public class InstalledApplication {

    private String displayName;
    private String executablePath;
    private String startDirectory;
    private String parameters;
    private String publisher;
    private String version;
    private Map<String, String> extensions = new LinkedHashMap<>();
    private List<OtherFileType> otherFileTypes = new ArrayList<>();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the path of the executable; "" when the application is not installed
     */
    public String getExecutablePath() {
        return executablePath;
    }

    public void setExecutablePath(String executablePath) {
        this.executablePath = executablePath;
    }

    public String getStartDirectory() {
        return startDirectory;
    }

    public void setStartDirectory(String startDirectory) {
        this.startDirectory = startDirectory;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the registered file extensions with their friendly names, never null
     */
    public Map<String, String> getExtensions() {
        return extensions;
    }

    public void setExtensions(Map<String, String> extensions) {
        this.extensions = extensions == null ? new LinkedHashMap<>() : extensions;
    }

    /**
     * @return the other file types the application opens, never null
     */
    public List<OtherFileType> getOtherFileTypes() {
        return otherFileTypes;
    }

    public void setOtherFileTypes(List<OtherFileType> otherFileTypes) {
        this.otherFileTypes = otherFileTypes == null ? new ArrayList<>() : otherFileTypes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + displayName + ", " + executablePath + "]";
    }
}
