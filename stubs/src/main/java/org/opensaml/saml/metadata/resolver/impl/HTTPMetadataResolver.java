/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a metadata resolver that fetches its document
 * from a URL with an Apache HTTP client when initialized.
 */
package org.opensaml.saml.metadata.resolver.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.resolver.ResolverException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.opensaml.core.xml.util.XMLObjectSupport;

/**
 * Metadata is fetched once, at initialization, in this stub; the library's resolver also refreshes
 * it on a timer and sends conditional requests, reusing the cached document on an HTTP 304.
 */
public class HTTPMetadataResolver extends AbstractBatchMetadataResolver {

    private final HttpClient httpClient;
    private final String metadataURI;

    public HTTPMetadataResolver(HttpClient client, String metadataURL) throws ResolverException {
        if (client == null || metadataURL == null || metadataURL.isBlank()) {
            throw new ResolverException("An HTTP client and a metadata URL are required");
        }
        this.httpClient = client;
        this.metadataURI = metadataURL;
    }

    public String getMetadataURI() {
        return metadataURI;
    }

    protected String getMetadataIdentifier() {
        return metadataURI;
    }

    /**
     * @return the bytes of the metadata document served at the URL
     */
    protected byte[] fetchMetadata() throws ResolverException {
        HttpGet get = new HttpGet(metadataURI);
        get.setHeader("Accept", "application/samlmetadata+xml, application/xml, text/xml");
        try {
            HttpResponse response = httpClient.execute(get);
            try {
                int status = response.getStatusLine().getStatusCode();
                if (status != 200) {
                    throw new ResolverException("HTTP " + status + " fetching metadata from " + getMetadataIdentifier());
                }
                return EntityUtils.toByteArray(response.getEntity());
            } finally {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        } catch (IOException e) {
            throw new ResolverException("Could not fetch metadata from " + getMetadataIdentifier() + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        try {
            byte[] bytes = fetchMetadata();
            setBackingStore(preProcessNewMetadata(XMLObjectSupport.unmarshallFromInputStream(null, new ByteArrayInputStream(bytes))));
        } catch (Exception e) {
            throw new ComponentInitializationException("Metadata from " + getMetadataIdentifier() + " could not be loaded", e);
        }
    }
}
