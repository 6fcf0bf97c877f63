/*
 * Turns a JSON document whose root holds an "entities" array into a Disks object, building one
 * Disk per array element. deserialize reads the whole input as a tree and walks the array. It
 * hands each element to deserializeEntity, which converts the "status", "spec" and "metadata"
 * sub-objects separately through the ObjectMapper given at construction. If one of those keys is
 * absent, that setter is skipped.
 */
package com.solbevo.horizon.sg.xpe.lib.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.model.Disk.Disk;
import com.solbevo.horizon.sg.xpe.model.Disk.DiskResources;
import com.solbevo.horizon.sg.xpe.model.Disk.Disks;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.Spec;
import com.solbevo.horizon.sg.xpe.model.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiskDeserializer extends JsonDeserializer<Disks> {

    /**
     * The caller supplies this mapper, so its settings (for example, whether unknown properties
     * fail) come from outside, unlike the subnet and VM deserializers, which build their own.
     */
    private final ObjectMapper objectMapper;

    public DiskDeserializer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Disks deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        Disks disks = new Disks();
        List<Disk> diskList = new ArrayList<>();

        // Reading the whole value as a tree lets the keys be looked up by name in any order
        // instead of streamed.
        JsonNode rootNode = jp.readValueAsTree();
        JsonNode entitiesNode = rootNode.get("entities");

        // A missing "entities" key, or one that holds an object or a JSON null, gives a Disks with
        // an empty list instead of an error.
        if (entitiesNode != null && entitiesNode.isArray()) {
            for (JsonNode entityNode : entitiesNode) {
                Disk disk = deserializeEntity(entityNode);
                diskList.add(disk);
            }
        }

        disks.setEntities(diskList);
        return disks;
    }

    private Disk deserializeEntity(JsonNode entityNode) throws IOException {
        Disk disk = new Disk();

        JsonNode statusNode = entityNode.get("status");
        // The anonymous TypeReference subclass keeps Status<DiskResources> at runtime, so Jackson
        // binds the generic resources to DiskResources.
        TypeReference<Status<DiskResources>> statusReference = new TypeReference<Status<DiskResources>>() {};
        if (statusNode != null) {
            // traverse() opens a parser over just this subtree, which lets readValue take the
            // TypeReference.
            Status<DiskResources> status = objectMapper.readValue(statusNode.traverse(), statusReference);
            disk.setStatus(status);
        }

        JsonNode specNode = entityNode.get("spec");
        TypeReference<Spec<DiskResources>> specReference = new TypeReference<Spec<DiskResources>>() {};
        if (specNode != null) {
            Spec<DiskResources> spec = objectMapper.readValue(specNode.traverse(), specReference);
            disk.setSpec(spec);
        }

        JsonNode metadataNode = entityNode.get("metadata");
        if (metadataNode != null) {
            // Metadata is not generic, so treeToValue with the plain class is enough.
            Metadata metadata = objectMapper.treeToValue(metadataNode, Metadata.class);
            disk.setMetadata(metadata);
        }

        return disk;
    }
}
