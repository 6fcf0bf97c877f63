package com.solbevo.vdi.generic.model;

import com.solbevo.vdi.provider.api.enums.Feature;

import java.util.List;
import java.util.Map;

/**
 * The capabilities of a capacity provider: per feature, the request parameters it takes, where its
 * data is listed from and the fields of its response.
 */
public class CapabilityDetails {

    private Map<Feature, CapabilityDefinition> capabilities;

    public Map<Feature, CapabilityDefinition> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Map<Feature, CapabilityDefinition> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * One feature's request parameters, data source and response fields.
     */
    public static class CapabilityDefinition {
        private List<FieldDef> requestParams;
        private DataSource dataSource;
        private List<FieldDef> responseFields;

        public List<FieldDef> getRequestParams() {
            return requestParams;
        }

        public void setRequestParams(List<FieldDef> requestParams) {
            this.requestParams = requestParams;
        }

        public DataSource getDataSource() {
            return dataSource;
        }

        public void setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public List<FieldDef> getResponseFields() {
            return responseFields;
        }

        public void setResponseFields(List<FieldDef> responseFields) {
            this.responseFields = responseFields;
        }
    }

    /**
     * Where a feature's values are listed from: the URL, its HTTP method and the query parameters
     * it accepts.
     */
    public static class DataSource {
        private String href;
        private String method;
        private List<String> queryParams;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public List<String> getQueryParams() {
            return queryParams;
        }

        public void setQueryParams(List<String> queryParams) {
            this.queryParams = queryParams;
        }
    }

    /**
     * A field of a request or response: its key and type, whether it is required, its allowed
     * values, the properties of an object and the element of a list.
     */
    public static class FieldDef {
        private String key;
        private String type;
        private boolean required;
        private List<String> allowedValues;
        private List<FieldDef> properties;
        private FieldDef items;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public List<String> getAllowedValues() {
            return allowedValues;
        }

        public void setAllowedValues(List<String> allowedValues) {
            this.allowedValues = allowedValues;
        }

        public List<FieldDef> getProperties() {
            return properties;
        }

        public void setProperties(List<FieldDef> properties) {
            this.properties = properties;
        }

        public FieldDef getItems() {
            return items;
        }

        public void setItems(FieldDef items) {
            this.items = items;
        }
    }
}
