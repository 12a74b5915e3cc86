// Stand-in for the catalog's schema library: a field's properties, written to JSON as a plain map.
package com.amazonaws.services.glue.schema;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

@EqualsAndHashCode
@ToString
public class SchemaProperties {

    private final Map<String, String> properties;

    public SchemaProperties(Map<Key, String> properties) {
        this.properties = properties.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getName(), Map.Entry::getValue, (a, b) -> b, TreeMap::new));
    }

    @JsonCreator
    private SchemaProperties(TreeMap<String, String> properties) {
        this.properties = properties;
    }

    @JsonValue
    public Map<String, String> toMap() {
        return properties;
    }

    @Value
    public static class Key {
        String name;
    }
}
