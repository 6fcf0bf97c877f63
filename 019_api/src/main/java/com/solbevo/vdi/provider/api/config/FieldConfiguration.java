package com.solbevo.vdi.provider.api.config;

import java.util.List;
import java.util.Objects;

/**
 * FieldConfiguration encapsulates the schema required for a specific operation.
 *
 * <p>This class provides methods to construct and retrieve lists of API request parameter
 * definitions, response field definitions and query filter definitions.
 */
public final class FieldConfiguration {

	/** List of API request parameter definitions. */
	private final List<ApiRequestParameterDefinition> requestParams;

	/** List of response field definitions. */
	private final List<ResponseFieldDefinition> responseFields;

	/** List of query filter definitions. */
	private final List<QueryFilterDefinition> queryFilters;

	/**
	 * Constructs a new FieldConfiguration instance with the specified request parameters and response fields.
	 *
	 * @param requestParams the list of request parameter definitions
	 * @param responseFields the list of response field definitions
	 */
	public FieldConfiguration(
													List<ApiRequestParameterDefinition> requestParams,
													List<ResponseFieldDefinition> responseFields) {
		// Query filters are optional here; passing null makes them an empty list in the
		// three-argument constructor.
		this(requestParams, responseFields, null);
	}

	/**
	 * Constructs a new FieldConfiguration instance with request parameters, response fields, and query filters.
	 *
	 * @param requestParams the list of request parameter definitions (must not be null)
	 * @param responseFields the list of response field definitions (must not be null)
	 * @param queryFilters the list of query filter definitions (optional; defaults to empty if null)
	 */
	public FieldConfiguration(
													List<ApiRequestParameterDefinition> requestParams,
													List<ResponseFieldDefinition> responseFields,
													List<QueryFilterDefinition> queryFilters) {
		// Request parameters and response fields are mandatory, while query filters default to
		// empty. The copies reject null elements and decouple this object from the caller's lists.
		this.requestParams = List.copyOf(Objects.requireNonNull(requestParams, "requestParams must not be null"));
		this.responseFields = List.copyOf(Objects.requireNonNull(responseFields, "responseFields must not be null"));
		this.queryFilters = queryFilters == null ? List.of() : List.copyOf(queryFilters);
	}

	/**
	 * Gets the list of API request parameter definitions.
	 *
	 * @return a list of API request parameter definitions.
	 */
	public List<ApiRequestParameterDefinition> getRequestParams() {
		// Each getter returns an unmodifiable list. Attempts to change the result throw instead of
		// altering this configuration.
		return List.copyOf(requestParams);
	}

	/**
	 * Gets the list of response field definitions.
	 *
	 * @return a list of response field definitions
	 */
	public List<ResponseFieldDefinition> getResponseFields() {
		return List.copyOf(responseFields);
	}

	/**
	 * Gets the list of query filter definitions.
	 *
	 * @return a list of query filter definitions
	 */
	public List<QueryFilterDefinition> getQueryFilters() {
		return List.copyOf(queryFilters);
	}
}
