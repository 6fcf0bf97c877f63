/*
 * Turns the cluster placement of a Nutanix subnet into a list of EntityReference values, taken
 * either from a subnet JSON node or from spec fields. It then expands a subnet into one
 * SubnetConfigNutanix row per referenced cluster. fromPcSubnetJson and fromSubnetSpec produce the
 * list that fanOutSubnetConfigs consumes. The private parsers drop entries without a usable id, so
 * later steps see only clusters that have an id.
 */
package com.solbevo.horizon.sg.xpe.lib.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.horizon.sg.xpe.model.EntityReference;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Helpers for expressing which cluster(s) a Nutanix subnet lives on.
 *
 * <p>Subnets may carry either a {@code clusterReferenceList} or a singular
 * {@code clusterReference}; the list takes precedence when it is non-empty.
 */
public final class NutanixSubnetClusterReferences {

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private NutanixSubnetClusterReferences() {
    }

    /**
     * path() returns a missing node rather than null for absent fields, so both parsers run
     * without null checks; for example, a list whose entries all lack extId falls back to
     * clusterReference.
     */
    public static List<EntityReference> fromPcSubnetJson(JsonNode subnetNode) {
        List<EntityReference> fromList = parseReferenceList(subnetNode.path("clusterReferenceList"));
        if (!fromList.isEmpty()) {
            return fromList;
        }
        EntityReference single = parseSingleReference(subnetNode.path("clusterReference"));
        return single != null ? List.of(single) : Collections.emptyList();
    }

    /**
     * A non-empty list is returned as the same instance the caller passed; the other two cases
     * return immutable lists.
     */
    public static List<EntityReference> fromSubnetSpec(
            List<EntityReference> clusterReferenceList, EntityReference clusterReference) {
        if (clusterReferenceList != null && !clusterReferenceList.isEmpty()) {
            return clusterReferenceList;
        }
        if (clusterReference != null) {
            return List.of(clusterReference);
        }
        return Collections.emptyList();
    }

    /**
     * One row per cluster; empty {@code clusterRefs} yields a single row with blank cluster fields.
     */
    public static List<SubnetConfigNutanix> fanOutSubnetConfigs(
            String uuid,
            String name,
            String kind,
            List<EntityReference> clusterRefs,
            Map<String, String> clusterIdToName) {

        // The base row carries only subnet fields and leaves the cluster uuid and name unset.
        SubnetConfigNutanix base = new SubnetConfigNutanix();
        base.setUuid(uuid);
        base.setName(name);
        base.setKind(kind);

        if (clusterRefs == null || clusterRefs.isEmpty()) {
            return List.of(base);
        }

        // References with a null or blank uuid are discarded; if none remain, the single base row
        // is returned, just as for empty input.
        var validRefs = clusterRefs.stream()
                .filter(ref -> ref.getUuid() != null && !ref.getUuid().isBlank())
                .collect(Collectors.toList());

        if (validRefs.isEmpty()) {
            return List.of(base);
        }

        return validRefs.stream()
                .map(ref -> {
                    // Each cluster gets a fresh object, so rows never share state with base or
                    // with each other.
                    SubnetConfigNutanix copy = new SubnetConfigNutanix();
                    copy.setUuid(uuid);
                    copy.setName(name);
                    copy.setKind(kind);
                    copy.setClusterUuid(ref.getUuid());
                    // The name comes from the map first, then from the reference's own name, then
                    // the empty string; for example, ref {c1, A} with map {c1→B} gives B, and an
                    // empty map gives A. The map must be non-null once a valid reference exists.
                    String clusterName =
                            clusterIdToName.getOrDefault(ref.getUuid(), ref.getName() != null ? ref.getName() : "");
                    copy.setClusterName(clusterName);
                    return copy;
                })
                .collect(Collectors.toList());
    }

    private static List<EntityReference> parseReferenceList(JsonNode listNode) {
        // Non-array, empty or missing nodes yield an empty list, which makes the caller fall back
        // to the single reference.
        if (!listNode.isArray() || listNode.isEmpty()) {
            return Collections.emptyList();
        }
        List<EntityReference> refs = new ArrayList<>();
        for (JsonNode item : listNode) {
            // Entries that give no id are skipped, so the result can be shorter than the array.
            EntityReference ref = parseSingleReference(item);
            if (ref != null) {
                refs.add(ref);
            }
        }
        return refs;
    }

    private static EntityReference parseSingleReference(JsonNode clusterRef) {
        if (clusterRef == null || clusterRef.isMissingNode() || clusterRef.isNull()) {
            return null;
        }
        // Object entries carry the cluster id in extId (and optionally a name); plain values are the id itself.
        String uuid = clusterRef.isObject()
                ? clusterRef.path("extId").asText(null)
                : clusterRef.asText(null);
        // A missing extId yields null, and null or blank ids produce no reference.
        if (uuid == null || uuid.isBlank()) {
            return null;
        }
        // Plain-value entries carry no name, and an object without a name field gives null.
        String name = clusterRef.isObject() ? clusterRef.path("name").asText(null) : null;
        return EntityReference.builder()
                .uuid(uuid)
                .name(name)
                .build();
    }
}
