package com.solbevo.vdi.provider.api.config;

import com.solbevo.vdi.provider.api.enums.FieldType;

import java.util.List;

/**
 * Represents a field in a parameters definition, extending the {@link AbstractField}.
 *
 * <p>This class defines a field with its key, type, required status, validations, allowed values,
 * and properties.
 */
public final class ApiRequestParameterDefinition
		extends AbstractField<ApiRequestParameterDefinition> {

	/** The required status of the field. */
	private final boolean required;

	/** The list of validation rules associated with the field. */
	private final List<ValidationRule> validations;

	/** The list of allowed values for the field. */
	private final List<Object> allowedValues;

	/** Indicates if the UI should render this field in edit mode with an editor pencil. */
	private final boolean editable;

	/**
	 * Constructs a new ApiRequestParameterDefinition with the specified key, type, required status,
	 * validations, allowed values, properties, list element and editable flag.
	 *
	 * @param key the key of the field
	 * @param type the type of the field
	 * @param required the required status of the field
	 * @param validations the list of validation rules
	 * @param allowedValues the list of allowed values
	 * @param properties the list of properties
	 * @param listElement the list element definition
	 * @param editable whether the field is shown as editable
	 */
	public ApiRequestParameterDefinition(
			String key,
			FieldType type,
			boolean required,
			List<ValidationRule> validations,
			List<Object> allowedValues,
			List<ApiRequestParameterDefinition> properties,
			ApiRequestParameterDefinition listElement,
			boolean editable) {
		// The base constructor enforces a non-null key and type and normalises properties, so
		// those rules apply to every factory below.
		super(key, type, properties, listElement);
		this.required = required;
		// A null validations list becomes empty, so callers never need a null check. Null rules
		// inside the list throw.
		this.validations = validations == null ? List.of() : List.copyOf(validations);
		// Because List.copyOf rejects null elements, null can never be one of the allowed values.
		this.allowedValues = allowedValues == null ? List.of() : List.copyOf(allowedValues);
		this.editable = editable;
	}

	/**
	 * Constructs a new ApiRequestParameterDefinition with the specified key, type, required status,
	 * validations, allowed values, properties, and list element.
	 *
	 * @param key the key of the field
	 * @param type the type of the field
	 * @param required the required status of the field
	 * @param validations the list of validation rules
	 * @param allowedValues the list of allowed values
	 * @param properties the list of properties
	 * @param listElement the list element definition
	 */
	public ApiRequestParameterDefinition(
			String key,
			FieldType type,
			boolean required,
			List<ValidationRule> validations,
			List<Object> allowedValues,
			List<ApiRequestParameterDefinition> properties,
			ApiRequestParameterDefinition listElement) {
		// This overload always produces a non-editable field; only the eight-argument constructor
		// can turn editing on.
		this(key, type, required, validations, allowedValues, properties, listElement, false);
	}

	/**
	 * Gets the required status of the field.
	 *
	 * @return the required status of the field
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * Gets the list of validation rules associated with the field.
	 *
	 * @return the list of validation rules
	 */
	public List<ValidationRule> getValidations() {
		return validations;
	}

	/**
	 * Gets the list of allowed values for the field.
	 *
	 * @return the list of allowed values
	 */
	public List<Object> getAllowedValues() {
		return allowedValues;
	}

	/**
	 * Indicates whether the UI should display this field as editable (with an editor pencil).
	 * Defaults to {@code false} unless set via a constructor or factory.
	 */
	public boolean isEditable() {
		return editable;
	}

	// Factory helpers for unified parameter definitions

	/**
	 * Factory method for a STRING field.
	 *
	 * @param key the field key
	 * @param required whether the field is required
	 * @param validations list of validation rules
	 * @return a new {@code ApiRequestParameterDefinition} instance
	 */
	public static ApiRequestParameterDefinition ofString(
			String key, boolean required, List<ValidationRule> validations) {
		// A plain string field has no allowed values, no properties and no list element. Null
		// validations still yield an empty rule list.
		return new ApiRequestParameterDefinition(
				key,
				FieldType.STRING,
				required,
				validations,
				null,  // allowedValues
				null,  // properties
				null   // listElement
				);
	}

	/**
	 * Factory method for a STRING field with editable UI (pencil) enabled.
	 */
	public static ApiRequestParameterDefinition ofStringEditable(
			String key, boolean required, List<ValidationRule> validations) {
		// This differs from ofString only in the editable flag, which is the only thing that tells
		// the UI to show the pencil.
		return new ApiRequestParameterDefinition(
				key,
				FieldType.STRING,
				required,
				validations,
				null,  // allowedValues
				null,  // properties
				null,  // listElement
				true   // editable
				);
	}

	/**
	 * Factory method for a NUMBER field.
	 *
	 * @param key the field key
	 * @param required whether the field is required
	 * @param validations list of validation rules
	 * @return a new {@code ApiRequestParameterDefinition} instance
	 */
	public static ApiRequestParameterDefinition ofNumber(
			String key, boolean required, List<ValidationRule> validations) {
		// Only the type differs from ofString. Numeric bounds, if any, have to come through the
		// validations list.
		return new ApiRequestParameterDefinition(
				key,
				FieldType.NUMBER,
				required,
				validations,
				null,
				null,
				null
				);
	}

	/**
	 * Factory method for a BOOLEAN field.
	 *
	 * @param key The field key.
	 * @param required whether the field is required.
	 * @param validations List of validation rules
	 * @return a new {@code ApiRequestParameterDefinition} instance.
	 */
	public static ApiRequestParameterDefinition ofBoolean(
			String key, boolean required, List<ValidationRule> validations) {
		// A boolean field gets no allowed values, so the type alone limits it to true or false.
		return new ApiRequestParameterDefinition(
				key,
				FieldType.BOOLEAN,
				required,
				validations,
				null,
				null,
				null
				);
	}

	/**
	 * Factory method for a SELECT field (enumerated string with allowed values).
	 *
	 * @param key the field key
	 * @param required whether the field is required
	 * @param allowedValues list of allowed values
	 * @param validations list of validation rules
	 * @return a new {@code ApiRequestParameterDefinition} instance
	 */
	public static ApiRequestParameterDefinition ofSelect(
			String key, boolean required, List<Object> allowedValues, List<ValidationRule> validations) {
		// This is the only factory that passes allowed values. A null or empty list is accepted,
		// which yields a select with no choices. Nothing checks that the values match the
		// validations.
		return new ApiRequestParameterDefinition(
				key,
				FieldType.SELECT,
				required,
				validations,
				allowedValues,
				null,
				null
				);
	}

	/**
	 * Factory method for a SECRET field.
	 *
	 * @param key the field key
	 * @param required whether the field is required
	 * @param validations list of validation rules
	 * @return a new {@code ApiRequestParameterDefinition} instance
	 */
	public static ApiRequestParameterDefinition ofSecret(
			String key, boolean required, List<ValidationRule> validations) {
		// The field is marked SECRET only through its type; the stored definition is otherwise the
		// same as a string field's.
		return new ApiRequestParameterDefinition(
				key,
				FieldType.SECRET,
				required,
				validations,
				null,
				null,
				null
				);
	}

	/**
	 * Factory method for a SECRET field with editable UI (pencil) enabled.
	 */
	public static ApiRequestParameterDefinition ofSecretEditable(
			String key, boolean required, List<ValidationRule> validations) {
		// This is the editable counterpart of ofSecret, with the same null handling for allowed
		// values, properties and list element.
		return new ApiRequestParameterDefinition(
				key,
				FieldType.SECRET,
				required,
				validations,
				null,  // allowedValues
				null,  // properties
				null,  // listElement
				true   // editable
				);
	}

}
