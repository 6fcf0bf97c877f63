/*
 * Parses the XML body of a servlet request and turns each child of a valid broker root element
 * into a message processor instance. The constructor does all the work. A parse or validation
 * failure leaves an error Result and creates no processors. Otherwise the Result is set to success
 * and one processor is built for each child element, with its class chosen first from the mappings
 * loaded once at class load and then by a naming rule. Callers read back the Result, the ordered
 * processor list, the subset of authentication processors, and three flags that summarise which
 * kinds of processors were found.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.commonutils.SAXReaderFactory;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/*
 * This class is here to parse the XML that we receive as part of a request. The XML will be formatted thus: <?xml version="1.0" encoding="UTF-8" ?> <broker
 * version="..."> <!-- One or more message elements here --> </broker> The version attribute must be a number of at least 1.0.
 */
public class XmlRequestProcessor {
    private static final Logger logger = Logger.getLogger(XmlRequestProcessor.class);
    /**
     * Shared by all instances and filled once when the class loads. If the resource is missing or
     * unreadable it stays empty, so every message uses the default class name. Keys are the
     * camel-cased message names built in the loop below.
     */
    private static Properties classMappings = new Properties();

    static {
        try (InputStream in = XmlRequestProcessor.class.getClassLoader().getResourceAsStream("xmlMessageClasses.properties");) {
            if (in == null) {
                logger.warn("XML API class mappings file not found 'xmlMessageClasses.properties', using defaults.");
            } else {
                classMappings.load(in);
            }
        } catch (IOException e) {
            logger.warn("Unable to load XML API class mappings, using defaults.");
        }
    }

    private Element rootElement = null;
    /**
     * Never null once the constructor returns normally, because every path that does not throw
     * either sets an error or falls through to the success Result.
     */
    private Result result = null;

    /**
     * Kept in document order, except that each ProcessorSetLocale is inserted at the head. With
     * two of them, the later one ends up first.
     */
    private List messages = new LinkedList();
    /**
     * Holds the same objects as messages, limited to those implementing XmlAuthMessageProcessor.
     */
    private List xmlAuthMessageProcessors = new LinkedList();

    /**
     * Starts true and is cleared by any created processor that lacks the
     * XmlPreAuthMessageProcessor marker. It stays true when every processor has the marker or when
     * none were created.
     */
    private boolean xmlPreAuth = true;
    /**
     * Only checked for processors that already implement XmlAuthMessageProcessor.
     */
    private boolean processorDoSubmit = false;
    private boolean processorExtendedSession = false;

    public XmlRequestProcessor(final HttpServletRequest request) {

        try {
            // The reader factory receives the negation of the cs-allowunsecureclientxml setting,
            // which is read with false as its default, so it gets true when the setting is absent.
            boolean allow = !CommonConfiguration.getCommonConfiguration().getBoolNvp("cs-allowunsecureclientxml", false);
            final SAXReader reader = SAXReaderFactory.create(allow);

            final Document doc = reader.read(request.getReader());
            logger.debug("read XML input");
            this.rootElement = doc.getRootElement();

            final String rootElementName = this.rootElement.getName();
            // Check the top level.
            if (!"broker".equals(rootElementName)) {
                logger.warn("Invalid root element '{}' - rejecting", rootElementName);
                this.result = new Result(ErrorCode.INVALID_ROOT_ELEMENT, "invalid root element");
            } else {
                // Check the version attribute and see if we think we can interpret the XML.
                final Attribute versionAttr = this.rootElement.attribute("version");
                if (versionAttr != null) {
                    try {
                        final float f = Float.parseFloat(versionAttr.getValue());
                        // For example, "1.0" and "2.5" pass, "0.9" is rejected as unsupported, and
                        // "abc" throws NumberFormatException and is reported as invalid.
                        if (f >= 1.0) {
                            final Float apiVersion = Float.valueOf(f);
                            // Stored on the request every time but on the session only when it has
                            // none yet, so a session keeps the version of its first accepted
                            // request; getXmlApiVersion reads the session value first.
                            request.setAttribute("XmlApiVersion", apiVersion);
                            final HttpSession session = request.getSession();
                            if (session.getAttribute("XmlApiVersion") == null) {
                                session.setAttribute("XmlApiVersion", apiVersion);
                            }
                            // if the root element 'broker' has no children.
                            if (this.rootElement.elements().isEmpty()) {
                                // A non-null result here also stops the processor loop below.
                                this.result = new Result(ErrorCode.MISSING_CONTENT, "missing content");
                            }
                        } else {
                            logger.warn("Unsupported version '{}' - rejecting", versionAttr.getValue());
                            this.result = new Result(ErrorCode.UNSUPPORTED_VERSION, "unsupported version");
                        }
                    } catch (NumberFormatException nfe) {
                        logger.warn("Invalid version '{}' - rejecting", versionAttr.getValue());
                        this.result = new Result(ErrorCode.INVALID_VERSION, "invalid version");
                    }
                } else {
                    this.result = new Result(ErrorCode.MISSING_VERSION, "missing version attribute");
                }
            }
        } catch (final DocumentException de) {
            logger.error("error reading XML from body: {}", de.getMessage());
            this.result = new Result(ErrorCode.INVALID_XML, de.getMessage());
        } catch (final IOException ioe) {
            logger.error("error reading XML from body: {}", ioe.getMessage());
            this.result = new Result(ErrorCode.READ_ERROR, ioe.getMessage());
        } catch (final SAXException saxe) {
            logger.error("error reading XML from body: {}", saxe.getMessage());
            this.result = new Result(ErrorCode.READ_ERROR, saxe.getMessage());
        } catch (final Throwable t) {
            // Any other throwable is rethrown unchanged, so construction fails instead of
            // producing a Result.
            throw t;
        }

        if (this.result == null) {
            // Preset to success so that a failure inside the loop can still replace it.
            this.result = new Result();

            // Get through the list
            for (Object o : this.rootElement.elements()) {
                Element e = (Element) o;
                String rootElementName = e.getName();

                // Strip off either get- or do- if we have either of those at the front of the element name
                if (rootElementName.startsWith("get-")) {
                    // For example, "get-launch-items" becomes "launch-items", and that hyphenated
                    // form is kept as the message name.
                    rootElementName = rootElementName.substring(4);
                } else if (rootElementName.startsWith("do-")) {
                    rootElementName = rootElementName.substring(3);
                }
                String messageName = rootElementName;

                String className;

                // Continuing the example, "launch-items" becomes "Launch-Items" and then
                // "LaunchItems". Unless it is mapped, the class is "Processor" plus that name in
                // the package of the runtime class.
                String elementToBeCustomised = WordUtils.capitalize(rootElementName, '-');
                String customisableClass = StringUtils.remove(elementToBeCustomised, '-');
                if ((className = classMappings.getProperty(customisableClass)) == null) {
                    className = this.getClass().getPackage().getName() + ".Processor" + customisableClass;
                }

                if (logger.isTraceEnabled())
                    logger.trace("For XML message '" + e.getName() + "' using class: " + className);

                try {
                    // Needs a class with an accessible no-argument constructor that implements
                    // XmlMessageProcessor.
                    XmlMessageProcessor processor = (XmlMessageProcessor) Class.forName(className).newInstance();
                    processor.setElement(e);
                    processor.setMessageName(messageName);

                    // Places the locale processor ahead of every processor added before or after
                    // it.
                    if (processor instanceof ProcessorSetLocale)
                        this.messages.add(0, processor);
                    else
                        this.messages.add(processor);

                    if (logger.isDebugEnabled()) {
                        logger.debug("added: " + processor.getMessageName());
                    }

                    if (processor instanceof XmlAuthMessageProcessor) {
                        this.xmlAuthMessageProcessors.add(processor);
                        if (processor instanceof ProcessorSubmitAuthentication) {
                            this.processorDoSubmit = true;
                        }
                    }

                    if (!(processor instanceof XmlPreAuthMessageProcessor)) {
                        xmlPreAuth = false;
                    }

                    if (processor instanceof XmlForeverProcessor) {
                        processorExtendedSession = true;
                    }
                } catch (InstantiationException e1) {
                    // Instantiation and access failures only log the problem. The element is
                    // skipped, the loop continues and the result stays success.
                    logger.error("Error creating instance of message processor for message " + messageName + ": " + e1);
                } catch (IllegalAccessException e1) {
                    logger.error("Error creating instance of message processor for message " + messageName + ": " + e1);
                } catch (ClassNotFoundException e1) {
                    logger.error("Error creating instance of message processor for message " + messageName + ": " + e1);
                    // An unknown class ends the whole constructor at once. Processors already
                    // added stay in both lists, and flags already set remain set.
                    result = new Result(ErrorCode.UNRECOGNIZED_CONTENT, "unrecognized content");
                    return;
                }
            }
        }
    }

    public List getXmlAuthMessageProcessors() {
        // Returns the live list, not a copy, so changes made by the caller affect this object.
        return xmlAuthMessageProcessors;
    }

    public Collection getMessages() {
        return this.messages;
    }

    public Result getResult() {
        return this.result;
    }

    public static Float getXmlApiVersion(final HttpServletRequest request) {
        // Prefers the session value over the request attribute and returns null if neither was
        // set. request.getSession() creates a session if none exists.
        Float xmlApiVersion = (Float) request.getSession().getAttribute("XmlApiVersion");
        if (xmlApiVersion == null) {
            xmlApiVersion = (Float) request.getAttribute("XmlApiVersion");
        }
        return xmlApiVersion;
    }

    public boolean isXmlPreAuth() {
        // Also true when no processor was created, for example after a parse error.
        return xmlPreAuth;
    }

    public boolean isProcessorDoSubmit() {
        return processorDoSubmit;
    }

    public boolean isProcessorExtendedSession() {
        return processorExtendedSession;
    }
}
