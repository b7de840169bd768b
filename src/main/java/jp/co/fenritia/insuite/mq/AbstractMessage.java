/*
 * Implements the JMS Message header and property API over plain fields and a name-to-value map,
 * leaving only clearBody to subclasses. Headers are stored as given, except the message ID, which
 * setMessageID derives from the numeric id. The typed getters widen stored values or parse
 * strings, and throw MessageFormatException for any other type. Every setter goes through
 * putProperty, which rejects empty names. Because the whole instance is serialized, each field,
 * including destinations and property values, must be serializable.
 */
package jp.co.fenritia.insuite.mq;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;

/**
 * Base of the queue's messages. The whole object, headers and properties included, is written to
 * and read from a file by MessageDAO with object streams; subclasses only add their body.
 */
public abstract class AbstractMessage implements Message, Serializable {
	private static final long serialVersionUID = 3296457081392649627L;

	/** Message ID given by MessageDAO (0 until sent). */
	private long messageID = 0;
	/** Object file of this message, relative to the data directory. */
	private String objectFilename = null;

	/**
	 * Set to "ID:" plus messageID by setMessageID, or directly by setJMSMessageID; calling only
	 * the latter lets the two values differ.
	 */
	private String jmsMessageID = null;
	private long jmsTimestamp = 0;
	private String jmsCorrelationID = null;
	private Destination jmsReplyTo = null;
	private Destination jmsDestination = null;
	/**
	 * New messages default to persistent delivery and the JMS default priority.
	 */
	private int jmsDeliveryMode = DeliveryMode.PERSISTENT;
	private boolean jmsRedelivered = false;
	private String jmsType = null;
	/**
	 * 0 means the message does not expire, in JMS terms.
	 */
	private long jmsExpiration = 0;
	private int jmsPriority = DEFAULT_PRIORITY;

	/** Properties: String or a primitive wrapper by name. */
	private Map<String, Object> properties = new HashMap<String, Object>();

	protected AbstractMessage() {
	}

	public long getMessageID() {
		return messageID;
	}

	public void setMessageID(long messageID) {
		this.messageID = messageID;
		// Keeps the JMS header in step with the numeric id; for example, messageID 42 gives ID:42.
		this.jmsMessageID = "ID:" + messageID;
	}

	public String getObjectFilename() {
		return objectFilename;
	}

	public void setObjectFilename(String objectFilename) {
		this.objectFilename = objectFilename;
	}

	public String getJMSMessageID() throws JMSException {
		return jmsMessageID;
	}

	public void setJMSMessageID(String id) throws JMSException {
		this.jmsMessageID = id;
	}

	public long getJMSTimestamp() throws JMSException {
		return jmsTimestamp;
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		this.jmsTimestamp = timestamp;
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		// Converts using the platform default charset, so the bytes round-trip only where that
		// charset can represent them.
		return (jmsCorrelationID == null) ? null : jmsCorrelationID.getBytes();
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
		this.jmsCorrelationID = (correlationID == null) ? null : new String(correlationID);
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException {
		this.jmsCorrelationID = correlationID;
	}

	public String getJMSCorrelationID() throws JMSException {
		return jmsCorrelationID;
	}

	public Destination getJMSReplyTo() throws JMSException {
		return jmsReplyTo;
	}

	public void setJMSReplyTo(Destination replyTo) throws JMSException {
		this.jmsReplyTo = replyTo;
	}

	public Destination getJMSDestination() throws JMSException {
		return jmsDestination;
	}

	public void setJMSDestination(Destination destination) throws JMSException {
		this.jmsDestination = destination;
	}

	public int getJMSDeliveryMode() throws JMSException {
		return jmsDeliveryMode;
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		this.jmsDeliveryMode = deliveryMode;
	}

	public boolean getJMSRedelivered() throws JMSException {
		return jmsRedelivered;
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		this.jmsRedelivered = redelivered;
	}

	public String getJMSType() throws JMSException {
		return jmsType;
	}

	public void setJMSType(String type) throws JMSException {
		this.jmsType = type;
	}

	public long getJMSExpiration() throws JMSException {
		return jmsExpiration;
	}

	public void setJMSExpiration(long expiration) throws JMSException {
		this.jmsExpiration = expiration;
	}

	public int getJMSPriority() throws JMSException {
		return jmsPriority;
	}

	public void setJMSPriority(int priority) throws JMSException {
		this.jmsPriority = priority;
	}

	public void clearProperties() throws JMSException {
		// Only the property map is emptied; the headers and the body are untouched.
		properties.clear();
	}

	public boolean propertyExists(String name) throws JMSException {
		return properties.containsKey(name);
	}

	/** Conversions follow the JMS 1.1 table; a missing property reads as a null String. */
	public boolean getBooleanProperty(String name) throws JMSException {
		Object v = properties.get(name);
		if (v instanceof Boolean) return ((Boolean) v).booleanValue();
		// A String reads as true only for "true" in any letter case, and a missing property reads
		// as false; any other stored type is a format error.
		if (v == null || v instanceof String) return Boolean.valueOf((String) v).booleanValue();
		throw formatError(name, "boolean");
	}

	public byte getByteProperty(String name) throws JMSException {
		Object v = properties.get(name);
		if (v instanceof Byte) return ((Byte) v).byteValue();
		// A missing property passes null to Byte.parseByte, which throws NumberFormatException; a
		// String such as "300" also throws because it is out of byte range.
		if (v == null || v instanceof String) return Byte.parseByte((String) v);
		throw formatError(name, "byte");
	}

	public short getShortProperty(String name) throws JMSException {
		Object v = properties.get(name);
		// Only Byte and Short widen to short; an Integer property, even 5, is a format error
		// rather than being narrowed.
		if (v instanceof Byte || v instanceof Short) return ((Number) v).shortValue();
		if (v == null || v instanceof String) return Short.parseShort((String) v);
		throw formatError(name, "short");
	}

	public int getIntProperty(String name) throws JMSException {
		Object v = properties.get(name);
		// Byte, Short and Integer read as int; a Long, even 1L, is refused.
		if (v instanceof Byte || v instanceof Short || v instanceof Integer) return ((Number) v).intValue();
		if (v == null || v instanceof String) return Integer.parseInt((String) v);
		throw formatError(name, "int");
	}

	public long getLongProperty(String name) throws JMSException {
		Object v = properties.get(name);
		if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long) return ((Number) v).longValue();
		if (v == null || v instanceof String) return Long.parseLong((String) v);
		throw formatError(name, "long");
	}

	public float getFloatProperty(String name) throws JMSException {
		Object v = properties.get(name);
		if (v instanceof Float) return ((Float) v).floatValue();
		// Unlike the integer getters, a missing float property throws NullPointerException instead
		// of a parse error.
		if (v == null) throw new NullPointerException("property " + name + " does not exist");
		if (v instanceof String) return Float.parseFloat((String) v);
		throw formatError(name, "float");
	}

	public double getDoubleProperty(String name) throws JMSException {
		Object v = properties.get(name);
		// Float widens to double, but integer types do not: an Integer property 3 throws
		// MessageFormatException here.
		if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
		if (v == null) throw new NullPointerException("property " + name + " does not exist");
		if (v instanceof String) return Double.parseDouble((String) v);
		throw formatError(name, "double");
	}

	public String getStringProperty(String name) throws JMSException {
		Object v = properties.get(name);
		// Any stored type reads through toString; for example, Integer 7 gives "7" and Boolean
		// true gives "true".
		return (v == null) ? null : v.toString();
	}

	public Object getObjectProperty(String name) throws JMSException {
		// Returns the stored wrapper object itself, not a copy.
		return properties.get(name);
	}

	public Enumeration getPropertyNames() throws JMSException {
		// Enumerates the live HashMap key set, so the order is unspecified, and changing the
		// properties during the enumeration may throw ConcurrentModificationException.
		return Collections.enumeration(properties.keySet());
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		putProperty(name, Boolean.valueOf(value));
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		putProperty(name, Byte.valueOf(value));
	}

	public void setShortProperty(String name, short value) throws JMSException {
		putProperty(name, Short.valueOf(value));
	}

	public void setIntProperty(String name, int value) throws JMSException {
		putProperty(name, Integer.valueOf(value));
	}

	public void setLongProperty(String name, long value) throws JMSException {
		putProperty(name, Long.valueOf(value));
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		putProperty(name, Float.valueOf(value));
	}

	public void setDoubleProperty(String name, double value) throws JMSException {
		putProperty(name, Double.valueOf(value));
	}

	public void setStringProperty(String name, String value) throws JMSException {
		// Null is stored, after which propertyExists reports true while getStringProperty returns
		// null.
		putProperty(name, value);
	}

	public void setObjectProperty(String name, Object value) throws JMSException {
		// Accepts only String and the boxed primitives, the types the typed getters know how to
		// convert; null is let through, as in setStringProperty.
		if (value != null && !(value instanceof String || value instanceof Boolean || value instanceof Byte
				|| value instanceof Short || value instanceof Integer || value instanceof Long
				|| value instanceof Float || value instanceof Double)) {
			throw new MessageFormatException("unsupported property type: " + value.getClass().getName());
		}
		putProperty(name, value);
	}

	/**
	 * Sessions are non-transacted and auto-acknowledging: MessageDAO marks a message as consumed
	 * when it is received, so there is nothing left to acknowledge.
	 */
	public void acknowledge() throws JMSException {
	}

	/**
	 * This class holds no body state, so only a subclass can empty its own body.
	 */
	public abstract void clearBody() throws JMSException;

	private void putProperty(String name, Object value) throws JMSException {
		// Null or empty names throw IllegalArgumentException, an unchecked exception rather than a
		// JMSException, before the map is touched.
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("property name must not be empty");
		}
		properties.put(name, value);
	}

	private MessageFormatException formatError(String name, String type) {
		// Built but not thrown, so callers write throw formatError(...) and each getter visibly
		// ends in a throw.
		return new MessageFormatException("property " + name + " cannot be read as " + type);
	}
}
