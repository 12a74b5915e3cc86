/*
 * Holds a compression type, a kind of data, and a map of further string properties, and converts
 * between this object and a flat string map. The map constructor and fromPropertiesSummaryMap both
 * read the two typed keys out of a map. The constructor falls back to UNKNOWN, while
 * fromPropertiesSummaryMap throws, and toPropertiesSummaryMap writes the keys back as strings.
 * compatible compares two instances, ignoring the comment character and caller-given fields,
 * except that two present comment characters must match. The add methods change
 * additionalProperties in place and return this for chaining.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Properties {

    private static final Logger log = LogManager.getLogger(Properties.class);

    // Metadata types
    public static final String compressionKey = "compressionType";
    public static final String typeOfDataKey = "typeOfData";

    /**
     * Keys held in the enum fields rather than in additionalProperties; fromPropertiesSummaryMap
     * skips them when copying the rest.
     */
    private static final Set<String> TYPED_PROPERTIES = ImmutableSet.of(compressionKey, typeOfDataKey);

    // Format-specific keys
    public static final String commentCharacterKey = "commentCharacter";
    public static final String additionalPropertiesKey = "additionalProperties";

    @NonNull CompressionType compressionType;
    @NonNull TypeOfData typeOfData;
    /**
     * Values are strings; addProperty(Object) and addProperties convert with String.valueOf, so a
     * null value is stored as the text "null".
     */
    @NonNull Map<String, String> additionalProperties;

    /**
     * Starts with an empty mutable HashMap so addProperty can be called at once.
     */
    public Properties(CompressionType compressionType, TypeOfData typeOfData) {
        this.compressionType = compressionType;
        this.typeOfData = typeOfData;
        this.additionalProperties = new HashMap<>();
    }

    /**
     * The enum fields must be equal before the maps are compared; the order of the maps passed
     * does not matter because propertiesCompatible is symmetric.
     */
    public boolean compatible(final Properties o, final String[] ignorableFields) {
        if (compressionType.equals(o.compressionType) && typeOfData.equals(o.typeOfData)) {
            return propertiesCompatible(o.additionalProperties, additionalProperties, ignorableFields);
        }
        return false;
    }

    public static boolean propertiesCompatible(final Map<String, String> propertiesOne, final Map<String, String> propertiesTwo, final String[] ignorableFields) {
        // The caller's array is copied into a set, so adding the comment key does not change it;
        // even an empty array still ignores the comment character in the two loops.
        Set<String> ignorableFieldsList = new HashSet<>(Arrays.asList(ignorableFields));
        ignorableFieldsList.add(commentCharacterKey);

        // Symmetric property checking
        for (Map.Entry<String, String> entry : propertiesOne.entrySet()) {
            if (!ignorableFieldsList.contains(entry.getKey()) && !entry.getValue().equals(propertiesTwo.get(entry.getKey()))) {
                return false;
            }
        }

        for (Map.Entry<String, String> entry : propertiesTwo.entrySet()) {
            if (!ignorableFieldsList.contains(entry.getKey()) && !entry.getValue().equals(propertiesOne.get(entry.getKey()))) {
                return false;
            }
        }

        // only have one comment char, these must match.
        if (propertiesOne.containsKey(commentCharacterKey) && propertiesTwo.containsKey(commentCharacterKey)) {
            return propertiesOne.get(commentCharacterKey).equals(propertiesTwo.get(commentCharacterKey));
        }
        return true;
    }

    public Properties copy() {
        // The map is copied so later additions to the copy do not reach this object.
        return new Properties(compressionType, typeOfData, new HashMap<>(additionalProperties));
    }

    /**
     * Works on a copy of the input; the typed keys are removed from it so they live only in the
     * enum fields. Missing or unrecognised values become UNKNOWN, e.g. {typeOfData=Table, x=1}
     * gives TABLE with additionalProperties {x=1}.
     */
    public Properties(Map<String, String> propertiesMap) {
        Map<String, String> additionalProperties =  new HashMap<>(propertiesMap);

        CompressionType compressionType;
        if (additionalProperties.containsKey(compressionKey)) {
            Optional<CompressionType> compressionTypeOptional = CompressionType.getType(additionalProperties.remove(compressionKey));
            compressionType = compressionTypeOptional.isPresent() ? compressionTypeOptional.get() : CompressionType.UNKNOWN;
        } else {
            compressionType = CompressionType.UNKNOWN;
        }

        TypeOfData typeOfData;
        if (additionalProperties.containsKey(typeOfDataKey)) {
            Optional<TypeOfData> typeOfDataOptional = TypeOfData.fromString(additionalProperties.remove(typeOfDataKey));
            typeOfData = typeOfDataOptional.isPresent() ? typeOfDataOptional.get() : TypeOfData.UNKNOWN;
        } else {
            typeOfData = TypeOfData.UNKNOWN;
        }

        this.compressionType = compressionType;
        this.typeOfData = typeOfData;
        this.additionalProperties = additionalProperties;
    }

    public Properties addProperty(String key, String value) {
        additionalProperties.put(key, value);
        return this;
    }

    public Properties addProperty(String key, Object value) {
        additionalProperties.put(key, String.valueOf(value));
        return this;
    }

    /**
     * Absent key gives 0; a present value that is not a whole number makes Long.valueOf throw
     * NumberFormatException.
     */
    public Long getLongProperty(String key) {
        return getLongProperty(key, 0L);
    }

    public Long getLongProperty(String key, Long defaultValue) {
        String longValue = additionalProperties.get(key);
        return longValue != null ? Long.valueOf(longValue) : defaultValue;
    }

    public Properties addProperties(Map<String, Object> properties) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            additionalProperties.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return this;
    }

    public static Properties fromFormatClassifierInput() {
        return new Properties(CompressionType.NONE, TypeOfData.FILE);
    }

    /**
     * The typed fields are put last, so they overwrite same-named entries from
     * additionalProperties; TypeOfData is written in lower case (TABLE becomes table).
     */
    public HashMap<String, String> toPropertiesSummaryMap() {
        HashMap<String, String> summaryProperties = new HashMap<>();
        summaryProperties.putAll(additionalProperties);
        summaryProperties.put(compressionKey, compressionType.toString());
        summaryProperties.put(typeOfDataKey, typeOfData.toString());
        return summaryProperties;
    }

    /**
     * A missing or unrecognised typed key throws RuntimeException here instead of becoming
     * UNKNOWN; the input map is only read.
     */
    public static Properties fromPropertiesSummaryMap(Map<String, String> summaryProperties) {
        CompressionType compressionType = Optional.ofNullable(summaryProperties.get(compressionKey))
                .flatMap(CompressionType::getType)
                .orElseThrow(() -> new RuntimeException("Invalid compression type: " + summaryProperties.getOrDefault(compressionKey, "")));

        TypeOfData typeOfData = Optional.ofNullable(summaryProperties.get(typeOfDataKey))
                .flatMap(Properties.TypeOfData::fromString)
                .orElseThrow(() -> new RuntimeException("Invalid typeOfData: " + summaryProperties.getOrDefault(typeOfDataKey, "")));

        Properties properties = new Properties(compressionType, typeOfData);

        summaryProperties.entrySet().stream()
                .filter(entry -> !TYPED_PROPERTIES.contains(entry.getKey()))
                .forEach(entry -> properties.addProperty(entry.getKey(), entry.getValue()));

        return properties;
    }

    public enum TypeOfData {
        FILE, TABLE, VIEW, UNKNOWN;

        /**
         * Case-insensitive: "view" and "VIEW" both give VIEW, while null or any other name gives
         * an empty Optional rather than an exception.
         */
        public static Optional<TypeOfData> fromString(String name) {
            if (name == null)
                return Optional.empty();
            try {
                return Optional.of(TypeOfData.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        }

        /**
         * Lower-case output, which fromString parses back since it upper-cases its input.
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }


}
