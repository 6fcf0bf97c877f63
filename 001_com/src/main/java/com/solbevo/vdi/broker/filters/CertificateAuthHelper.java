package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.certauth.TemplateParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The administrator's certificate mapping templates (pae-CertAuthMapping) as the server last read
 * them: the usable templates and the place markers they need from a certificate.
 */
public final class CertificateAuthHelper {
    private static final List<String> templates = new ArrayList<String>();
    private static final List<String> markers = new ArrayList<String>();

    private CertificateAuthHelper() {
    }

    /**
     * Replaces the templates with the usable ones of the set.
     */
    public static synchronized void setTemplates(Set<String> allTemplates) {
        new TemplateParser().setTemplates(allTemplates, templates, markers);
    }

    /** @return the place markers the templates use; empty when no template is usable */
    public static synchronized List<String> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<String>(markers));
    }

    /** @return the usable templates */
    public static synchronized List<String> getTemplates() {
        return Collections.unmodifiableList(new ArrayList<String>(templates));
    }
}
