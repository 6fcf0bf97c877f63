/*
 * Static helpers for dom4j: they parse a root element from a string or a file, look up child
 * elements, read attributes and text as strings, numbers or booleans, and serialise an element.
 * Failures are reported as the checked XmlUtilsException, with the underlying exception as cause
 * where there is one. The required-text readers are layered: getIntValue, getLongValue and
 * getBooleanValue call getTextValue(el, name), which calls getElement, which needs exactly one
 * case-insensitive match. getTextValueOrNull, getSubTagValuesList and
 * getAttributeAndElementValueMap use dom4j's element(name) and elements(name) instead, which match
 * the exact name.
 */
package com.solbevo.vdi.agent.common;

import com.solbevo.vdi.commonutils.SAXReaderFactory;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlUtils {
   private static Logger log = Logger.getLogger(XmlUtils.class);

   public static List<Element> getAllChildElements(Element parent) {
      return parent.elements();
   }

   /**
    * Returns the first child element whatever its name, or null when there are no children.
    */
   public static Element getChildElement(Element parent) {
      List<Element> children = parent.elements();
      return children.isEmpty() ? null : children.get(0);
   }

   // element names are matched case-insensitively
   @Deprecated
   public static Element getChildElement(Element parent, String elementName) {
      List<Element> children = parent.elements();
      Iterator<Element> iterator = children.iterator();

      Element child;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         child = iterator.next();
      } while(!child.getName().equalsIgnoreCase(elementName));

      return child;
   }

   @Deprecated
   public static List<Element> getChildElements(Element parent, String elementName) {
      List<Element> elements = new ArrayList<>();
      List<Element> children = parent.elements();
      Iterator<Element> iterator = children.iterator();

      while(true) {
         Element child;
         do {
            if (!iterator.hasNext()) {
               return elements;
            }

            child = iterator.next();
         } while(!child.getName().equalsIgnoreCase(elementName));

         elements.add(child);
      }
   }

   /**
    * No match gives null, one match gives that element, and two <Name> children throw "There are
    * multiple Name elements (2)".
    */
   public static Element getElement(Element parent, String name) throws XmlUtils.XmlUtilsException {
      List<Element> list = getChildElements(parent, name);
      if (list != null && list.size() >= 1) {
         if (list.size() != 1) {
            throw new XmlUtils.XmlUtilsException("There are multiple " + name + " elements (" + list.size() + ")");
         } else {
            return list.get(0);
         }
      } else {
         return null;
      }
   }

   public static String getElementName(Element element) {
      return element == null ? null : element.getName();
   }

   /**
    * A null element and a missing attribute both give null.
    */
   public static String getElementAttribute(Element element, String attrName) {
      if (element == null) {
         return null;
      } else {
         Attribute attr = element.attribute(attrName);
         return attr == null ? null : attr.getValue();
      }
   }

   /**
    * Only a missing attribute throws; any value other than "true" in any case, such as "yes",
    * gives false.
    */
   public static boolean getElementBooleanAttribute(Element element, String attrName) throws XmlUtils.XmlUtilsException {
      String textVal = getElementAttribute(element, attrName);
      if (textVal == null) {
         throw new XmlUtils.XmlUtilsException("No attribute with name " + attrName);
      } else {
         return Boolean.parseBoolean(textVal);
      }
   }

   /**
    * The text is not trimmed before parsing, so " 42" or "12a" throws with the
    * NumberFormatException as cause.
    */
   public static long getElementLongAttribute(Element element, String attrName) throws XmlUtils.XmlUtilsException {
      String textVal = getElementAttribute(element, attrName);
      if (textVal == null) {
         throw new XmlUtils.XmlUtilsException("No attribute with name " + attrName);
      } else {
         try {
            return Long.parseLong(textVal);
         } catch (NumberFormatException e) {
            throw new XmlUtils.XmlUtilsException("Failed to parse " + textVal + " as long", e);
         }
      }
   }

   public static int getElementIntegerAttribute(Element element, String attrName) throws XmlUtils.XmlUtilsException {
      String textVal = getElementAttribute(element, attrName);
      if (textVal == null) {
         throw new XmlUtils.XmlUtilsException("No attribute with name " + attrName);
      } else {
         try {
            return Integer.parseInt(textVal);
         } catch (NumberFormatException e) {
            throw new XmlUtils.XmlUtilsException("Failed to parse " + textVal + " as integer", e);
         }
      }
   }

   /**
    * Takes the first case-insensitive match and, unlike getElement, does not reject duplicates.
    */
   public static Element getRequiredChildElement(Element parent, String name) throws XmlUtils.XmlUtilsException {
      Element el = getChildElement(parent, name);
      if (el == null) {
         throw new XmlUtils.XmlUtilsException("Element (" + name + ") does not exist");
      } else {
         return el;
      }
   }

   /**
    * Any read or parse failure is wrapped, so callers only have to handle XmlUtilsException.
    */
   public static Element getRootElementFromXmlString(String xml) throws XmlUtils.XmlUtilsException {
      SAXReader reader;
      try {
         reader = SAXReaderFactory.create();
      } catch (SAXException e) {
         throw new XmlUtils.XmlUtilsException("Failed to create SAXReader: " + e.getMessage(), e);
      }

      Document doc;
      try {
         doc = reader.read(new StringReader(xml));
      } catch (Exception e) {
         throw new XmlUtils.XmlUtilsException("Failed to build Document from XML string: " + e.getMessage(), e);
      }

      return doc.getRootElement();
   }

   public static Element getRootElementFromXmlFile(File f) throws XmlUtils.XmlUtilsException {
      SAXReader reader;
      try {
         reader = SAXReaderFactory.create();
      } catch (SAXException e) {
         throw new XmlUtils.XmlUtilsException("Failed to create SAXReader: " + e.getMessage(), e);
      }

      Document doc;
      try {
         doc = reader.read(f);
      } catch (Exception e) {
         throw new XmlUtils.XmlUtilsException("Failed to build Document from XML file: " + e.getMessage(), e);
      }

      return doc.getRootElement();
   }

   public static Element getRootElementFromXmlFile(String fileName) throws XmlUtils.XmlUtilsException {
      return getRootElementFromXmlFile(new File(fileName));
   }

   /**
    * Returns the text with surrounding whitespace trimmed, or "" when there is no text.
    */
   public static String getTextValue(Element el) {
      String val = el.getTextTrim();
      return val == null ? "" : val;
   }

   public static String getTextValue(Element el, String name) throws XmlUtils.XmlUtilsException {
      // The name is trimmed, so " Port " looks up Port; an empty name gets past the null check and
      // then fails as a missing child.
      name = StringUtils.trim(name);
      if (name == null) {
         throw new XmlUtils.XmlUtilsException("Empty childName argument");
      } else {
         Element child = getElement(el, name);
         if (child == null) {
            throw new XmlUtils.XmlUtilsException("Child Element " + name + " does not exist");
         } else {
            return getTextValue(child);
         }
      }
   }

   /**
    * The text is trimmed first, so <Port> 8080 </Port> gives 8080, which the attribute reader
    * would reject.
    */
   public static int getIntValue(Element el, String name) throws XmlUtils.XmlUtilsException {
      String textVal = getTextValue(el, name);

      try {
         return Integer.parseInt(textVal);
      } catch (NumberFormatException e) {
         throw new XmlUtils.XmlUtilsException("Failed to parse " + textVal + " as integer", e);
      }
   }

   public static long getLongValue(Element el, String name) throws XmlUtils.XmlUtilsException {
      String textVal = getTextValue(el, name);

      try {
         return Long.parseLong(textVal);
      } catch (NumberFormatException e) {
         throw new XmlUtils.XmlUtilsException("Failed to parse " + textVal + " as long", e);
      }
   }

   public static boolean getBooleanValue(Element el, String name) throws XmlUtils.XmlUtilsException {
      String textVal = getTextValue(el, name);
      // A missing or duplicated child throws, but text such as "yes" gives false.
      return Boolean.parseBoolean(textVal);
   }

   public static String toString(Element e) {
      // Compact output with no XML declaration, so the result holds only the element's own markup.
      OutputFormat OUTPUT_FORMAT = OutputFormat.createCompactFormat();
      OUTPUT_FORMAT.setSuppressDeclaration(true);
      String result = new String();

      try {
         StringWriter out = new StringWriter();
         XMLWriter writer = new XMLWriter(out, OUTPUT_FORMAT);
         writer.write(e);
         result = out.toString();
         writer.close();
      } catch (IOException ex) {
         // After an IOException the method returns an empty string rather than throwing.
         log.error("Failed to convert element to string " + ex);
      }

      return result;
   }

   /**
    * Returns defaultValue only when the child is absent. The untrimmed text must be "true" or
    * "false" in any case, so <Flag> true </Flag> throws "is not a boolean".
    */
   public static boolean getOptionalBoolean(Element el, String name, boolean defaultValue) throws XmlUtils.XmlUtilsException {
      Element vElement = getChildElement(el, name);
      if (vElement != null) {
         String value = vElement.getText();
         if (value == null) {
            throw new XmlUtils.XmlUtilsException("Require a value for " + name + " element");
         } else if ("true".equalsIgnoreCase(value)) {
            return true;
         } else if ("false".equalsIgnoreCase(value)) {
            return false;
         } else {
            throw new XmlUtils.XmlUtilsException(value + " is not a boolean");
         }
      } else {
         return defaultValue;
      }
   }

   /**
    * Returns the untrimmed text of the first case-insensitive match, or null when there is no
    * match.
    */
   public static String fetchOptionalValue(Element el, String name) {
      Element element = getChildElement(el, name);
      return element != null ? element.getText() : null;
   }

   /**
    * Children that lack the attribute are skipped. When two children share an attribute value the
    * later one wins, so <e k="a">1</e><e k="a">2</e> gives {a=2}.
    */
   public static Map<String, String> getAttributeAndElementValueMap(Element element, String childElement, String attribute) {
      Map<String, String> attributeAndElementValueMap = new HashMap<>();
      List<Element> children = element.elements(childElement);
      Iterator<Element> iterator = children.iterator();

      while(iterator.hasNext()) {
         Element child = iterator.next();
         String value = getElementAttribute(child, attribute);
         if (value != null) {
            attributeAndElementValueMap.put(value, getTextValue(child));
         }
      }

      return attributeAndElementValueMap;
   }

   /**
    * Matches the exact name and uses only the first such child; a null parent, a null or empty
    * name, or a missing child all give null.
    */
   public static String getTextValueOrNull(Element parent, String name) {
      if (parent != null && name != null && !name.isEmpty()) {
         Element child = parent.element(name);
         return child != null ? child.getTextTrim() : null;
      } else {
         return null;
      }
   }

   /**
    * Returns the trimmed text of each child with this exact name, in document order, or an empty
    * list when there are none.
    */
   public static List<String> getSubTagValuesList(Element element, String name) {
      List<String> subTagValues = new ArrayList<>();
      List<Element> subTags = element.elements(name);
      Iterator<Element> iterator = subTags.iterator();

      while(iterator.hasNext()) {
         Element subTag = iterator.next();
         subTagValues.add(subTag.getTextTrim());
      }

      return subTagValues;
   }

   /**
    * The constructors are package-private, so only code in this package can create the exception.
    */
   public static class XmlUtilsException extends Exception {
      private static final long serialVersionUID = 1L;

      XmlUtilsException(String message, Throwable cause) {
         super(message, cause);
      }

      XmlUtilsException(String message) {
         super(message);
      }
   }
}
