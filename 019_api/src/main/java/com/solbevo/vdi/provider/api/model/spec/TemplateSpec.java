/*
 * Names a template by the inherited pid and name alone, with its own label.
 */
package com.solbevo.vdi.provider.api.model.spec;

public class TemplateSpec extends ProviderResourceSpec {

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TemplateSpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }
}
