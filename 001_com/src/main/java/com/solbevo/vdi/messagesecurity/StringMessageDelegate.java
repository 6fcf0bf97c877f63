package com.solbevo.vdi.messagesecurity;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * In-memory TextMessage that keeps only the text, the JMS type and the properties. Every other
 * header field is dropped.
 */
public class StringMessageDelegate implements TextMessage {
    String text;
    String jmsType;
    Map properties = new HashMap();

    public StringMessageDelegate(String s) {
        this(s, null);
    }

    /**
     * A null signature stores no property, so getSignature then returns null.
     */
    public StringMessageDelegate(String s, String signature) {
        // The signature lives among ordinary properties. getPropertyNames lists it, and
        // clearProperties or a setter using this key replaces it.
        if (signature != null) properties.put("_MS_SIGNATURE", signature);
        text = s;
    }

    public String getSignature() {
        return (String)properties.get("_MS_SIGNATURE");
    }

    /**
     * Does nothing; no session state is held here.
     */
    public void acknowledge() throws JMSException {
    }

    public void clearBody() throws JMSException {
        text = null;

    }

    public void clearProperties() throws JMSException {
        // Replacing the map also removes any signature.
        properties = new HashMap();
    }

    public boolean getBooleanProperty(String s) throws JMSException {
        // Typed getters cast and unbox the stored object. A missing key throws
        // NullPointerException, a value of another type throws ClassCastException, and types are
        // never converted.
        return ((Boolean)properties.get(s)).booleanValue();
    }

    public byte getByteProperty(String s) throws JMSException {
        return ((Byte)properties.get(s)).byteValue();
    }

    public double getDoubleProperty(String s) throws JMSException {
        return ((Double)properties.get(s)).doubleValue();
    }

    public float getFloatProperty(String s) throws JMSException {
        return ((Float)properties.get(s)).floatValue();
    }

    public int getIntProperty(String s) throws JMSException {
        return ((Integer)properties.get(s)).intValue();
    }

    /**
     * Header getters return null, 0 or false whatever was set before.
     */
    public String getJMSCorrelationID() throws JMSException {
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
        return jmsType;
    }

    public long getLongProperty(String s) throws JMSException {
        return ((Long)properties.get(s)).longValue();
    }

    public Object getObjectProperty(String s) throws JMSException {
        // Returns the stored object itself.
        return properties.get(s);
    }

    public Enumeration getPropertyNames() throws JMSException {
        return Collections.enumeration(properties.keySet());
    }

    public short getShortProperty(String s) throws JMSException {
        return ((Short)properties.get(s)).shortValue();
    }

    public String getStringProperty(String s) throws JMSException {
        // A non-String value stored under this key throws ClassCastException.
        return (String)properties.get(s);
    }

    public boolean propertyExists(String s) throws JMSException {
        return properties.containsKey(s);
    }

    public void setBooleanProperty(String s, boolean b) throws JMSException {
        properties.put(s, new Boolean(b));
    }

    public void setByteProperty(String s, byte b) throws JMSException {
        properties.put(s, new Byte(b));
    }

    public void setDoubleProperty(String s, double v) throws JMSException {
        properties.put(s, new Double(v));
    }

    public void setFloatProperty(String s, float v) throws JMSException {
        properties.put(s, new Float(v));
    }

    public void setIntProperty(String s, int i) throws JMSException {
        properties.put(s, new Integer(i));
    }

    /**
     * Header setters discard their value; only setJMSType keeps one.
     */
    public void setJMSCorrelationID(String s) throws JMSException {
    }

    public void setJMSCorrelationIDAsBytes(byte[] bytes) throws JMSException {
    }

    public void setJMSDeliveryMode(int i) throws JMSException {
    }

    public void setJMSDestination(Destination destination) throws JMSException {

    }

    public void setJMSExpiration(long l) throws JMSException {
    }

    public void setJMSMessageID(String s) throws JMSException {
    }

    public void setJMSPriority(int i) throws JMSException {
    }

    public void setJMSRedelivered(boolean b) throws JMSException {
    }

    public void setJMSReplyTo(Destination destination) throws JMSException {
    }

    public void setJMSTimestamp(long l) throws JMSException {
    }

    public void setJMSType(String s) throws JMSException {
        jmsType = s;
    }

    public void setLongProperty(String s, long l) throws JMSException {
        properties.put(s, new Long(l));
    }

    public void setObjectProperty(String s, Object o) throws JMSException {
        // Any object is stored unchecked, and typed getters cast it later.
        properties.put(s, o);
    }

    public void setShortProperty(String s, short i) throws JMSException {
        properties.put(s, new Short(i));
    }

    public void setStringProperty(String s, String s1) throws JMSException {
        properties.put(s, s1);
    }

    public String getText() throws JMSException {
        return text;
    }

    public void setText(String s) throws JMSException {
        text = s;
    }

    // JMS 2.0 members: the delivery time is a header and, like the others, not kept.
    public long getJMSDeliveryTime() throws JMSException {
        return 0;
    }

    public void setJMSDeliveryTime(long deliveryTime) throws JMSException {
    }

    public <T> T getBody(Class<T> c) throws JMSException {
        return c.cast(text);
    }

    public boolean isBodyAssignableTo(Class c) throws JMSException {
        return c.isAssignableFrom(String.class);
    }

}
