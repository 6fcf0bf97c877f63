/*
 * Holds a text message in memory behind the JMS TextMessage interface, with an optional signature
 * carried as the "_MS_SIGNATURE" property. Only the body text, the JMS type and the property map
 * keep state; the other header setters discard their values, and the matching getters return null,
 * 0 or false. Typed property getters cast whatever was stored, so values must be read back with
 * the same type they were set with.
 */
package com.solbevo.vdi.messagesecurity;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TextMessage;

public class StringMessageDelegate implements TextMessage {
    String text;
    String jmsType;
    /**
     * Raw map keyed by property name; the signature lives here too, so the property methods can
     * read or replace it.
     */
    Map properties = new HashMap();

    public StringMessageDelegate(String messageText) {
        this(messageText, null);
    }

    /**
     * A null signature leaves the property absent, so getSignature later returns null.
     */
    public StringMessageDelegate(String messageText, String signature) {
        if (signature != null) properties.put("_MS_SIGNATURE", signature);
        text = messageText;
    }

    public String getSignature() {
        return (String)properties.get("_MS_SIGNATURE");
    }

    /**
     * Acknowledgement does nothing because nothing about delivery is tracked.
     */
    public void acknowledge() throws JMSException {
    }

    public void clearBody() throws JMSException {
        text = null;

    }

    public void clearProperties() throws JMSException {
        // Replacing the map also drops the signature.
        properties = new HashMap();
    }

    public boolean getBooleanProperty(String name) throws JMSException {
        // A missing property throws NullPointerException on unboxing, and a value stored with
        // another type throws ClassCastException; the other primitive getters behave the same way.
        return ((Boolean)properties.get(name)).booleanValue();
    }

    public byte getByteProperty(String name) throws JMSException {
        return ((Byte)properties.get(name)).byteValue();
    }

    public double getDoubleProperty(String name) throws JMSException {
        return ((Double)properties.get(name)).doubleValue();
    }

    public float getFloatProperty(String name) throws JMSException {
        return ((Float)properties.get(name)).floatValue();
    }

    public int getIntProperty(String name) throws JMSException {
        return ((Integer)properties.get(name)).intValue();
    }

    public String getJMSCorrelationID() throws JMSException {
        // Header values are not stored, so these getters return fixed defaults whatever the
        // setters below were given.
        return null;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        return null;
    }

    public int getJMSDeliveryMode() throws JMSException {
        return 0;
    }

    public Destination getJMSDestination() throws JMSException {
        return null;
    }

    public long getJMSExpiration() throws JMSException {
        return 0;
    }

    public String getJMSMessageID() throws JMSException {
        return null;
    }

    public int getJMSPriority() throws JMSException {
        return 0;
    }

    public boolean getJMSRedelivered() throws JMSException {
        return false;
    }

    public Destination getJMSReplyTo() throws JMSException {
        return null;
    }

    public long getJMSTimestamp() throws JMSException {
        return 0;
    }

    public String getJMSType() throws JMSException {
        // The JMS type is the only header value that round-trips.
        return jmsType;
    }

    public long getLongProperty(String name) throws JMSException {
        return ((Long)properties.get(name)).longValue();
    }

    public Object getObjectProperty(String name) throws JMSException {
        return properties.get(name);
    }

    public Enumeration getPropertyNames() throws JMSException {
        // The enumeration walks the live key set of the current map.
        return Collections.enumeration(properties.keySet());
    }

    public short getShortProperty(String name) throws JMSException {
        return ((Short)properties.get(name)).shortValue();
    }

    public String getStringProperty(String name) throws JMSException {
        return (String)properties.get(name);
    }

    public boolean propertyExists(String name) throws JMSException {
        return properties.containsKey(name);
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException {
        // Values are boxed so the typed getters can unbox them, and getObjectProperty returns the
        // boxed object.
        properties.put(name, new Boolean(value));
    }

    public void setByteProperty(String name, byte value) throws JMSException {
        properties.put(name, new Byte(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException {
        properties.put(name, new Double(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException {
        properties.put(name, new Float(value));
    }

    public void setIntProperty(String name, int value) throws JMSException {
        properties.put(name, new Integer(value));
    }

    /**
     * The header setters from here through setJMSTimestamp discard their argument.
     */
    public void setJMSCorrelationID(String correlationId) throws JMSException {
    }

    public void setJMSCorrelationIDAsBytes(byte[] bytes) throws JMSException {
    }

    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
    }

    public void setJMSDestination(Destination destination) throws JMSException {

    }

    public void setJMSExpiration(long expiration) throws JMSException {
    }

    public void setJMSMessageID(String messageId) throws JMSException {
    }

    public void setJMSPriority(int priority) throws JMSException {
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException {
    }

    public void setJMSReplyTo(Destination destination) throws JMSException {
    }

    public void setJMSTimestamp(long timestamp) throws JMSException {
    }

    public void setJMSType(String type) throws JMSException {
        jmsType = type;
    }

    public void setLongProperty(String name, long value) throws JMSException {
        properties.put(name, new Long(value));
    }

    public void setObjectProperty(String name, Object value) throws JMSException {
        // Any object is accepted without a type check, so a later typed getter may fail with
        // ClassCastException.
        properties.put(name, value);
    }

    public void setShortProperty(String name, short value) throws JMSException {
        properties.put(name, new Short(value));
    }

    public void setStringProperty(String name, String value) throws JMSException {
        // Writing "_MS_SIGNATURE" here changes what getSignature returns.
        properties.put(name, value);
    }

    public String getText() throws JMSException {
        return text;
    }

    public void setText(String messageText) throws JMSException {
        text = messageText;
    }

    // JMS 2.0 members: the delivery time is a header and, like the others, not kept.
    public long getJMSDeliveryTime() throws JMSException {
        return 0;
    }

    public void setJMSDeliveryTime(long deliveryTime) throws JMSException {
    }

    public <T> T getBody(Class<T> c) throws JMSException {
        // Returns the text cast to the requested class; null text returns null, and a class that
        // cannot hold a String throws ClassCastException.
        return c.cast(text);
    }

    public boolean isBodyAssignableTo(Class c) throws JMSException {
        // True for String and its supertypes, such as Object or CharSequence, and false for a
        // class such as Integer.
        return c.isAssignableFrom(String.class);
    }

}
