/*
 * Builds a Subnets object from JSON whose root holds an "entities" array and an optional
 * "metadata" object. deserialize reads the input as a tree and converts each array element with
 * deserializeEntity. It then maps the root metadata into Subnets.SubnetMetadata. Both steps use a
 * private ObjectMapper created in the constructor with unknown-property failures turned off. Per
 * entity, status, spec and metadata are converted independently, and any absent key is skipped.
 */
package com.solbevo.horizon.sg.xpe.lib.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.Spec;
import com.solbevo.horizon.sg.xpe.model.Status;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnet;
import com.solbevo.horizon.sg.xpe.model.Subnet.SubnetResources;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SubnetDeserializer extends JsonDeserializer<Subnets> {

    private final ObjectMapper objectMapper;

    /**
     * Each instance makes its own mapper, so settings of the mapper that invokes this deserializer
     * do not reach the nested conversions.
     */
    public SubnetDeserializer() {
        this.objectMapper = new ObjectMapper();
        // With this off, a payload field that has no matching property in the model classes is
        // dropped instead of raising an exception.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public Subnets deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        Subnets subnets = new Subnets();
        List<Subnet> subnetList = new ArrayList<>();

        JsonNode rootNode = jp.readValueAsTree();
        JsonNode entitiesNode = rootNode.get("entities");

        // A missing or non-array "entities" value leaves the list empty, so a Subnets is still
        // returned.
        if (entitiesNode != null && entitiesNode.isArray()) {
            for (JsonNode entityNode : entitiesNode) {
                Subnet subnet = deserializeEntity(entityNode);
                subnetList.add(subnet);
            }
        }

        // Page metadata is optional here: without the key, setMetadata is never called and no
        // exception is thrown.
        JsonNode metadataNode = rootNode.get("metadata");
        if (metadataNode != null) {
            Subnets.SubnetMetadata subnetMetadata = objectMapper.treeToValue(metadataNode, Subnets.SubnetMetadata.class);
            subnets.setMetadata(subnetMetadata);
        }

        subnets.setEntities(subnetList);
        return subnets;
    }

    /**
     * Converts one array element. Each of the three keys is looked up on its own, so an entity
     * holding only "metadata" still yields a Subnet with just that field set.
     */
    private Subnet deserializeEntity(JsonNode entityNode) throws IOException {
        Subnet subnet = new Subnet();

        JsonNode statusNode = entityNode.get("status");
        if (statusNode != null) {
            Status<SubnetResources> status = objectMapper.treeToValue(statusNode, Status.class);
            subnet.setStatus(status);
        }

        JsonNode specNode = entityNode.get("spec");
        if (specNode != null) {
            Spec<SubnetResources> spec = objectMapper.treeToValue(specNode, Spec.class);
            subnet.setSpec(spec);
        }

        // The per-entity "metadata" maps to the shared Metadata class, not to the page-level
        // SubnetMetadata read at the root.
        JsonNode metadataNode = entityNode.get("metadata");
        if (metadataNode != null) {
            Metadata metadata = objectMapper.treeToValue(metadataNode, Metadata.class);
            subnet.setMetadata(metadata);
        }

        return subnet;
    }
}
