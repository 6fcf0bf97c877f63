package com.solbevo.vdi.provider.hyperv.operations.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Runs a PowerShell script through HVExecutors and turns the JSON result into a list, dropping
 * elements that cannot be parsed.
 */
public class ResourceFetcher {

	private static final Logger log = Logger.getLogger(ResourceFetcher.class);
	private static final String FETCH_ERROR_MESSAGE_FORMAT = "Failed to fetch %s: %s";
	private final HVExecutors hvExecutors;
    
	public ResourceFetcher(HVExecutors hvExecutors) {
		// Fails at construction rather than on the first fetch.
		this.hvExecutors = Objects.requireNonNull(hvExecutors, "hvExecutors cannot be null");
	}

    /**
     * Fetches resources by executing a PowerShell script and parsing the JSON result.
     * Supports both direct JSON arrays and nested objects with specified keys.
     *
     * @param <T> the resource type
     * @param script the PowerShell script to execute
     * @param jsonKey the key to extract array from if result is a JSON object (null if result is array)
     * @param parser the function to parse JSON object into resource instance
     * @param resourceType the name of resource type for logging
     * @return list of parsed resources
     */
	public <T> List<T> fetchResources(String script, String jsonKey, Function<JsonObject, T> parser, String resourceType) {
        // Runs before the try block, so a null argument throws NullPointerException unwrapped.
        validateInputs(script, parser, resourceType);

        try {
			JsonElement result = executeScript(script, resourceType);
			
			// A null result gives an empty list, not an exception.
			if (result == null) {
				return Collections.emptyList();
			}

			// jsonKey is used only when the result is a JSON object; for a top-level array it is
			// ignored.
			return parseResult(result, jsonKey, parser, resourceType, script);
		} catch (ProviderException e) {
			// Rethrown unchanged so the executor's error type is not replaced by INTERNAL_ERROR.
			throw e;
		} catch (Exception e) {
			log.error("Failed to fetch {} from Hyper-V. Script: {}", resourceType, script, e);
			throw new ProviderException(ProviderErrorType.INTERNAL_ERROR, ProviderType.HYPER_V,
					String.format(FETCH_ERROR_MESSAGE_FORMAT, resourceType, e.getMessage()), e);
		}
	}

    /**
     * Validates input parameters.
     */
	private void validateInputs(String script, Function<?, ?> parser, String resourceType) {
		Objects.requireNonNull(script, "script cannot be null");
		Objects.requireNonNull(parser, "parser cannot be null");
		Objects.requireNonNull(resourceType, "resourceType cannot be null");
	}

    /**
     * Executes PowerShell script and returns JSON result.
     */
	private JsonElement executeScript(String script, String resourceType) {
		JsonElement result = hvExecutors.executeScriptSync(script);

		if (result == null) {
			log.warn("No result returned for {} script: {}", resourceType, script);
		}

		return result;
	}

    /**
     * Parses JSON result (array or object) into list of resources.
     */
	private <T> List<T> parseResult(JsonElement result, String jsonKey, Function<JsonObject, T> parser,
			String resourceType, String script) {

		if (result.isJsonArray()) {
			return parseJsonArray(result.getAsJsonArray(), parser, resourceType);
		}

		if (result.isJsonObject()) {
			return parseJsonObjectWithKey(result.getAsJsonObject(), jsonKey, parser, resourceType, script);
		}

		// A JSON primitive or JSON null at the top level gives an empty list.
		log.warn("Unexpected JSON result type for {}: {}", resourceType, result.getClass().getSimpleName());
		return Collections.emptyList();
	}

    /**
     * Parses JSON object by extracting array from a specified key.
     */
	private <T> List<T> parseJsonObjectWithKey(JsonObject resultObject, String jsonKey, 
			Function<JsonObject, T> parser, String resourceType, String script) {

		// A null jsonKey, a missing key or a JSON null value all log a warning and give an empty
		// list. An object under the key becomes a one-item list.
		return Optional.ofNullable(jsonKey).map(resultObject::get).filter(element -> !element.isJsonNull())
				.map(element -> parseJsonElement(element, parser, resourceType)).orElseGet(() -> {
					log.warn("No {} found in '{}' key for script: {}", resourceType, jsonKey, script);
					return Collections.emptyList();
				});
	}

    /**
     * Parses JSON element (object or array) into list of resources.
     */
	private <T> List<T> parseJsonElement(JsonElement element, Function<JsonObject, T> parser, String resourceType) {

		if (element.isJsonArray()) {
			return parseJsonArray(element.getAsJsonArray(), parser, resourceType);
		}

		if (element.isJsonObject()) {
			return parseSingleObject(element.getAsJsonObject(), parser, resourceType);
		}
		log.warn("Unexpected JSON element type for {}: {}", resourceType, element.getClass().getSimpleName());
		return Collections.emptyList();
	}

    /**
     * Parses JSON array into list of resources.
     */
	private <T> List<T> parseJsonArray(JsonArray jsonArray, Function<JsonObject, T> parser, String resourceType) {
		// Capacity matches the array, but skipped elements leave the list shorter than the array.
		List<T> parsedList = new ArrayList<>(jsonArray.size());
		// A bad element is skipped and logged; it never fails the whole fetch.
		jsonArray.forEach(elem -> {
			if (elem.isJsonObject()) {
				parseSingleObjectSafely(elem.getAsJsonObject(), parser, resourceType).ifPresent(parsedList::add);
			} else {
				log.warn("Skipping non-object element in {} array: {}", resourceType, elem);
			}
		});

		return parsedList;
	}

    /**
     * Parses single JSON object into a list (for consistency).
     */
	private <T> List<T> parseSingleObject(JsonObject jsonObject, Function<JsonObject, T> parser, String resourceType) {
		return parseSingleObjectSafely(jsonObject, parser, resourceType).map(Collections::singletonList)
				.orElse(Collections.emptyList());
	}

    /**
     * Safely parses a single JSON object with null checking.
     */
	private <T> Optional<T> parseSingleObjectSafely(JsonObject jsonObject, Function<JsonObject, T> parser,
			String resourceType) {
		try {
			// Parser exceptions are caught and logged here, and a null result is dropped, so the
			// parser's failures never reach the caller.
			T parsed = parser.apply(jsonObject);

			if (parsed == null) {
				log.warn("Parser returned null for {} object: {}", resourceType, jsonObject);
			}
			return Optional.ofNullable(parsed);

		} catch (Exception e) {
			log.warn("Failed to parse {} object: {}", resourceType, jsonObject, e);
			return Optional.empty();
		}
	}
}
