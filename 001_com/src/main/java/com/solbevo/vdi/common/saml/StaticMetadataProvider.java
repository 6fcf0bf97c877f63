/*
 * Serves SAML metadata from SamlUtil.staticMetadataCache instead of fetching it, keyed by the
 * metadata URL given at construction. doGetMetadata returns the cached object as is, while
 * initMetadatResolver passes it through the base resolver's preProcessNewMetadata before
 * installing the result as the backing store.
 */
package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.logger.Logger;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.metadata.resolver.filter.FilterException;
import org.opensaml.saml.metadata.resolver.impl.AbstractBatchMetadataResolver;

/**
 * Custom static implementation which uses the cached static metadata
 * to populate the metadata provider.
 */
public class StaticMetadataProvider extends AbstractBatchMetadataResolver {

    private final String metadataUrl;
    private static final Logger logger = Logger.getLogger(StaticMetadataProvider.class);

    public StaticMetadataProvider(String metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

    protected XMLObject doGetMetadata() {
        logger.debug("Static doGetMetadata: " + metadataUrl);
        return SamlUtil.staticMetadataCache.get(metadataUrl);
    }

    protected void initMetadatResolver() throws SamlException {
        try {
            setBackingStore(preProcessNewMetadata(SamlUtil.staticMetadataCache.get(metadataUrl)));
        }
        catch (FilterException fe) {
            logger.debug("Error processing the metadata document" + fe.getLocalizedMessage());
            // Wraps the filter failure so callers see only SamlException; setBackingStore is not
            // reached in this case.
            throw new SamlException("Error processing the metadata document", fe);
        }
    }
}
