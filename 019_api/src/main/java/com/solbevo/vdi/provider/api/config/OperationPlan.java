package com.solbevo.vdi.provider.api.config;

import com.solbevo.vdi.provider.api.enums.OperationType;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

/**
 * Represents an execution plan for an operation, detailing the sequence of operations to be performed and their
 * attributes. An operation can be described by operations with optional type-specific parameters and attributes, or
 * by an attribute-only list (e.g., used for VM lists).
 *
 * <p>Examples: If a particular VM creation requires multiple steps, like creating a snapshot, creating a linked
 * clone, and applying customization, it can be defined as: {CREATE_VM_SNAPSHOT, REVERT_VM_SNAPSHOT,
 * CREATE_SYSPREP_SPEC}. This list represents the sequence of operations necessary for the creation.
 * <br>
 * For a VM list attribute-only plan, leave the operations unset and provide the attributes map.
 *
 */
@Getter
public class OperationPlan {
	/**
	 * List of operations to be performed in the given order. Empty for an attribute-only plan.
	 */
	private final List<OperationType> operations;

	/**
	 * Map of attributes associated with the operations. The key is the attribute ID.
	 */
	private final Map<OperationalCapabilityAttributes, String> attributes;

	/**
	 * Map of multi-valued attributes associated with the operations or attribute-only plans. The key is
	 * the attribute ID, and the value is a list of possible values for that attribute.
	 */
	private final Map<OperationalCapabilityAttributes, List<String>> multiAttributes;

	/**
	 * Constructs an OperationPlan with the given operations and attributes. If the operation depends
	 * on other operations such as CREATE_SYSPREP_SPEC and CREATE_SYSPREP_SPEC has type LINUX vs
	 * WINDOWS, this type can be encoded as an attribute.
	 *
	 * @param operations the list of operations (null for attribute-only plans; must not be empty if provided)
	 * @param attributes the map of single-valued attributes
	 * @param multiAttributes the map of multi-valued attributes
	 * @throws IllegalArgumentException if the plan contains neither operations nor attributes, or an
	 *                                  attribute value is invalid
	 */
	@Builder
	private OperationPlan(
			List<OperationType> operations,
			Map<OperationalCapabilityAttributes, String> attributes,
			Map<OperationalCapabilityAttributes, List<String>> multiAttributes) {

		// A null operations list denotes an attribute-only plan; an empty one is rejected
		if (operations != null && operations.isEmpty())
			throw new IllegalArgumentException("Operations list, if provided, must be non-empty");

		// Operations keep their given order, because that order is the execution sequence. Null
		// entries are rejected by List.copyOf.
		this.operations = operations != null ? List.copyOf(operations) : List.of();
		// Map.copyOf throws NullPointerException for a null key or value, so a null attribute
		// value never reaches validateAttributes.
		this.attributes = attributes != null ? Map.copyOf(attributes) : Map.of();
		// A null value list throws NullPointerException inside List.copyOf, before
		// validateMultiAttributes runs. An empty list passes this step and is rejected during
		// validation.
		this.multiAttributes =
				multiAttributes != null
						? multiAttributes.entrySet().stream()
								.collect(
										Collectors.toUnmodifiableMap(
												Map.Entry::getKey, e -> List.copyOf(e.getValue())))
						: Map.of();

		// A plan needs at least one operation or one attribute
		if (this.operations.isEmpty()
				&& this.attributes.isEmpty()
				&& this.multiAttributes.isEmpty()) {
			// This check runs after the null-to-empty normalisation, so a builder with nothing set
			// fails here rather than later.
			throw new IllegalArgumentException(
					"OperationPlan must contain at least one operation or one attribute (single or multi-valued)");
		}

		// Validation runs on the stored copies, so what is checked is exactly what the getters
		// will return.
		validateAttributes();
		validateMultiAttributes();
	}

	/**
	 * Retrieves all values associated with a specific attribute, combining both single and multi-valued attributes.
	 * This method ensures that all values for the given attribute are returned in a single list.
	 *
	 * @param attribute The attribute ID for which values are to be retrieved.
	 * @return A list of all values associated with the attribute. If the attribute is single-valued,
	 * the returned list will contain only the value of that attribute. If the attribute is multi-valued,
	 * the returned list will contain all possible values for that attribute. If no attribute exists,
	 * an empty list is returned.
	 */
	public List<String> getAllAttributes(OperationalCapabilityAttributes attribute) {
		// Multi-valued entries come first and the single value is appended last. For multi {A: [x,
		// y]} and single {A: z}, the result is [x, y, z]. Duplicates are kept.
		ArrayList<String> values =
				new ArrayList<>(this.multiAttributes.getOrDefault(attribute, List.of()));

		if (this.attributes.containsKey(attribute)) {
			values.add(this.attributes.get(attribute));
		}

		return List.copyOf(values);
	}

	private void validateAttributes() {
		// The null test cannot trigger after construction; an empty map simply skips validation.
		if (this.attributes == null || this.attributes.isEmpty()) return;

		Set<OperationalCapabilityAttributes> keys = this.attributes.keySet();
		for (OperationalCapabilityAttributes attribute : keys) {
			String value = this.attributes.get(attribute);
			if (!attribute.isValidValue(value)) {
				throw new IllegalArgumentException(
						String.format(
								"Attribute %s cannot contain value %s. Valid values are %s",
								attribute, value, Arrays.toString(attribute.getValues())));
			}
		}
	}

	/**
	 * Validates the multi-valued attributes in the OperationPlan.
	 *
	 * <p>This method ensures that each list associated with an attribute key is non-null, non-empty,
	 * and that each of its values is valid for the attribute.
	 *
	 * @throws IllegalArgumentException if the values of an attribute are null, empty, or not valid
	 *                                  for the attribute.
	 */
	private void validateMultiAttributes() {
		if (this.multiAttributes == null || this.multiAttributes.isEmpty()) return;

		Set<Entry<OperationalCapabilityAttributes, List<String>>> entries =
				this.multiAttributes.entrySet();

		for (Entry<OperationalCapabilityAttributes, List<String>> entry : entries) {
			OperationalCapabilityAttributes attribute = entry.getKey();
			List<String> values = entry.getValue();

			// Only an empty list reaches this branch in practice, since null lists fail earlier
			// during copying.
			if (values == null || values.isEmpty()) {
				throw new IllegalArgumentException(
						String.format("Attribute %s must contain at least one value", attribute));
			}

			for (String value : values) {
				if (!attribute.isValidValue(value)) {
					throw new IllegalArgumentException(
							String.format(
									"Attribute %s cannot contain value %s. Valid values are %s",
									attribute, value, Arrays.toString(attribute.getValues())));
				}
			}
		}
	}
}
