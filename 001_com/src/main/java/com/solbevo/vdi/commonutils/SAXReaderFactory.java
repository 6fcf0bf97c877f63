package com.solbevo.vdi.commonutils;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Creates dom4j readers that are safe against XML external entity and entity-expansion attacks.
 */
public final class SAXReaderFactory {

    private SAXReaderFactory() {
    }

    /**
     * @return a reader that rejects document type declarations
     */
    public static SAXReader create() throws SAXException {
        return create(true);
    }

    /**
     * @param secure true to reject document type declarations; false still refuses external
     *               entities and external DTDs but lets an internal DTD through
     */
    public static SAXReader create(boolean secure) throws SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", secure);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        reader.setIncludeExternalDTDDeclarations(false);
        return reader;
    }
}
