package com.solbevo.vdi.provider.hyperv.operations.util;

import com.solbevo.vdi.provider.api.query.FilterCondition;
import com.solbevo.vdi.provider.api.query.ResourceQuery;

import lombok.experimental.UtilityClass;

/**
 * Utility class for extracting field values from filter conditions.
 */
@UtilityClass
public class FilterConditionExtractor {
	
	/**
	 * Extracts the value of a specific field from the query's filter conditions.
	 *
	 * @param query the resource query containing filter conditions
	 * @param fieldName the field name to extract (case-insensitive)
	 * @return the field value as String, or empty string if not found
	 */
	public static String extractFieldValue(ResourceQuery query, String fieldName) {
		// A missing query or filter gives the same empty string as a field that is not found, so
		// callers cannot tell the two apart.
		if (query == null || query.getFilter() == null) {
			return "";
		}

		// Only the first matching condition counts; later conditions with the same field name are
		// ignored.
		for (FilterCondition condition : query.getFilter().getConditions()) {
			// fieldName must not be null. A condition with a null field never matches.
			if (fieldName.equalsIgnoreCase(condition.getField())) {
				return String.valueOf(condition.getValue());
			}
		}

		return "";
	}
}
