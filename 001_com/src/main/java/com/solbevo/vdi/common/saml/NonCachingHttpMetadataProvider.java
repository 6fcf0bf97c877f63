package com.solbevo.vdi.common.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.shibboleth.utilities.java.support.resolver.ResolverException;

import org.apache.http.client.HttpClient;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.metadata.resolver.impl.HTTPMetadataResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/*
 * A SAML MetadataProvider using a HTTP connection to retrieve metadata and which does not cache metadata other than in-memory.
 * The metadata is fetched once by initAndFetchMetaData; a new instance is needed to fetch it again.
 */
public class NonCachingHttpMetadataProvider extends HTTPMetadataResolver {

	private final HttpClient httpClient;
	private final String metadataUrl;
	/**
	 * This stays null until initAndFetchMetaData has run, so getMetadata returns null before then.
	 * getMetadataXML needs the fetch to have happened first.
	 */
	private byte[] metadataBytes = null;

	/**
	 * Constructor.
	 *
	 * @param httpClient
	 *            HTTP client used to fetch the metadata
	 * @param metadataUrl
	 *            URL from which to fetch metadata
	 * @throws ResolverException
	 *             thrown if the resolver cannot be created
	 */
	public NonCachingHttpMetadataProvider(HttpClient httpClient, String metadataUrl) throws ResolverException {
		super(httpClient, metadataUrl);
		this.httpClient = httpClient;
		this.metadataUrl = metadataUrl;
	}

	/**
	 * Fetch the metadata and keep the raw bytes in memory.
	 */
	public void initAndFetchMetaData() throws ResolverException {
		// Only the raw bytes are kept. Each call fetches again and replaces the bytes held before.
		metadataBytes = super.fetchMetadata();
	}

	/** {@inheritDoc} */
	@Override
	protected String getMetadataIdentifier() {
		// The metadata URL serves as this resolver's identifier.
		return metadataUrl;
	}

	public byte[] getMetadata() {
		return metadataBytes;
	}

	/**
	 * Each call parses the stored bytes again and returns a fresh object tree.
	 */
	public XMLObject getMetadataXML() throws SamlException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// This must be namespace aware, because OpenSAML picks unmarshallers by the element's
		// namespace and local name.
		factory.setNamespaceAware(true);
		DocumentBuilder builder = null;
		try {
			// reject DTDs so that external entities cannot be resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SamlException("Serious Configuration Error", e);
		}

		Document rootNode = null;

		try {
			rootNode = builder.parse(new ByteArrayInputStream(metadataBytes));
		} catch (SAXException e) {
			throw new SamlException("General SAX error", e);
		} catch (IOException e) {
			throw new SamlException("Failed/interrupted I/O operations", e);
		}

		Element metadataRoot = rootNode.getDocumentElement();

		// The unmarshaller is looked up in the global OpenSAML registry, so that registry must
		// already be initialised.
		Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(metadataRoot);
		try {
			return unmarshaller.unmarshall(metadataRoot);
		} catch (UnmarshallingException e) {
			throw new SamlException("Failed to unmarshall the data element", e);
		}
	}

}
