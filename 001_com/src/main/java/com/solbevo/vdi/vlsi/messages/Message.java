package com.solbevo.vdi.vlsi.messages;

import java.util.EnumMap;

/**
 * A Message is a container class to provide a means to associate a MessageId with a list of
 * optional values in a more structured manner than name-value pairs.
 */

public class Message extends EnumMap<MessageAttribute, Object> {
	private static final long serialVersionUID = 1L;
	
	public Message(MessageId id) {
		super(MessageAttribute.class);
		// Rejecting null here keeps toString from failing on a missing id.
		if (id == null) {
			throw new NullPointerException();
		}
		this.id = id;
	}
	
	public MessageId getMessageId() {
		return this.id;
	}
	
	private final MessageId id;

	@Override
	public String toString() {
		// Throws IllegalArgumentException if this map lacks an attribute named in the id's text.
		return this.id.toString(this);
	}
}
