package com.solbevo.vdi.provider.api.config;

import com.solbevo.vdi.provider.api.enums.FieldType;

import java.util.List;
import java.util.Objects;

/**
 * Represents an abstract field in a configuration schema.
 *
 * @param <T> the type of the field that extends AbstractField
 */
public abstract class AbstractField<T extends AbstractField<T>> {

	/** The key of the field. */
	private final String key;

	/** The type of the field. */
	private final FieldType type;

	/** The list of properties associated with the field. */
	private final List<T> properties;

	/** The list element associated with the field (if applicable). */
	private final T listElement;

	/**
	 * Constructs a new AbstractField with the specified key, type, properties, and list element.
	 *
	 * @param key the key of the field
	 * @param type the type of the field
	 * @param properties the list of properties associated with the field
	 * @param listElement the list element associated with the field
	 */
	protected AbstractField(String key, FieldType type, List<T> properties, T listElement) {
		// Key and type are mandatory, and the checks run in this order: a null key is reported
		// before a null type.
		this.key = Objects.requireNonNull(key, "key must not be null");
		this.type = Objects.requireNonNull(type, "type must not be null");
		// A null properties list becomes an empty list. The copy rejects null elements and
		// detaches the field from the caller's list.
		this.properties = properties == null ? List.of() : List.copyOf(properties);
		// Unlike properties, the list element is kept as given and may be null; nothing checks it
		// against the field type.
		this.listElement = listElement;
	}

	/**
	 * Gets the key of the field.
	 *
	 * @return the key of the field
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Gets the type of the field.
	 *
	 * @return the type of the field
	 */
	public FieldType getType() {
		return type;
	}

	/**
	 * Gets the list of properties associated with the field.
	 *
	 * @return the list of properties
	 */
	public List<T> getProperties() {
		return properties;
	}

	/**
	 * Gets the list element associated with the field (if applicable).
	 *
	 * @return the list element
	 */
	public T getListElement() {
		return listElement;
	}
}
