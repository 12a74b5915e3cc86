/*
 * Keeps named attributes in seven separate maps, one per value type, so one attribute name can
 * hold an integer and a string at once without clashing. Each type has a getter returning an
 * Optional, a setter that puts into its map, and a with-method that calls the setter and returns
 * this for chaining. toMap gathers the non-empty maps under fixed keys, and newInstance builds a
 * copy that can change independently.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Lombok generates whole-map accessors such as setIntegerMap, which newInstance uses to install
 * its copied maps.
 */
@Data
public class PolyMap implements Cloneable {

    /**
     * The constructor creates every map empty, and a whole-map setter can replace it; the typed
     * accessors then work on the replacement.
     */
    private Map<String, Integer> integerMap;
    private Map<String, Long> longMap;
    private Map<String, Double> doubleMap;
    private Map<String, String> stringMap;
    private Map<String, List<String>> stringListMap;
    private Map<String, List<Double>> doubleListMap;
    private Map<String, List<Map<String, String>>> stringMapListMap;

    public PolyMap() {
        integerMap = new HashMap<>();
        longMap = new HashMap<>();
        doubleMap = new HashMap<>();
        stringMap = new HashMap<>();
        stringListMap = new HashMap<>();
        doubleListMap = new HashMap<>();
        stringMapListMap = new HashMap<>();
    }

    /**
     * Empty both when the name was never set and when it was set to null, since HashMap stores
     * null values and get returns null either way; the other getters behave alike.
     */
    public Optional<Integer> getInteger(final String attrName) {
        return Optional.ofNullable(integerMap.get(attrName));
    }

    public void setInteger(final String attrName, Integer val) {
        integerMap.put(attrName, val);
    }

    /**
     * For example withInteger("a", 1).withString("a", "x") stores 1 in integerMap and "x" in
     * stringMap, both under "a".
     */
    public PolyMap withInteger(final String attrName, Integer val) {
        setInteger(attrName, val);
        return this;
    }

    public Optional<Long> getLong(final String attrName) {
        return Optional.ofNullable(longMap.get(attrName));
    }

    public void setLong(final String attrName, Long val) {
        longMap.put(attrName, val);
    }

    public PolyMap withLong(final String attrName, Long val) {
        setLong(attrName, val);
        return this;
    }

    public Optional<Double> getDouble(final String attrName) {
        return Optional.ofNullable(doubleMap.get(attrName));
    }

    public void setDouble(final String attrName, Double val) {
        doubleMap.put(attrName, val);
    }

    public PolyMap withDouble(final String attrName, Double val) {
        setDouble(attrName, val);
        return this;
    }

    public Optional<String> getString(final String attrName) {
        return Optional.ofNullable(stringMap.get(attrName));
    }

    public void setString(final String attrName, String val) {
        stringMap.put(attrName, val);
    }

    public PolyMap withString(final String attrName, String val) {
        setString(attrName, val);
        return this;
    }

    public Optional<List<String>> getStringList(final String attrName) {
        return Optional.ofNullable(stringListMap.get(attrName));
    }

    public void setStringList(final String attrName, List<String> val) {
        stringListMap.put(attrName, val);
    }

    public PolyMap withStringList(final String attrName, List<String> val) {
        setStringList(attrName, val);
        return this;
    }

    public Optional<List<Double>> getDoubleList(final String attrName) {
        return Optional.ofNullable(doubleListMap.get(attrName));
    }

    public void setDoubleList(final String attrName, List<Double> val) {
        doubleListMap.put(attrName, val);
    }

    public PolyMap withDoubleList(final String attrName, List<Double> val) {
        setDoubleList(attrName, val);
        return this;
    }

    public void setStringMapListMap(final String attrName, List<Map<String, String>> val) {
        stringMapListMap.put(attrName, val);
    }

    public PolyMap withStringMapListMap(final String attrName, List<Map<String, String>> val) {
        setStringMapListMap(attrName, val);
        return this;
    }

    public Optional<List<Map<String, String>>> getStringMapListMap(final String attrName) {
        return Optional.ofNullable(stringMapListMap.get(attrName));
    }

    /**
     * The result holds this object's own inner maps, not copies, so later set calls show through
     * it and edits through it reach this object.
     */
    public Map<String, Map<String, ?>> toMap() {
        Map<String, Map<String, ?>> map = new HashMap<>();
        // Empty maps are left out, so an untouched PolyMap yields an empty map; a key set to null
        // still makes its map non-empty.
        if (!integerMap.isEmpty()) {
            map.put("IntegerMap", integerMap);
        }
        if (!doubleMap.isEmpty()) {
            map.put("DoubleMap", doubleMap);
        }
        if (!longMap.isEmpty()) {
            map.put("LongMap", longMap);
        }
        if (!stringMap.isEmpty()) {
            map.put("StringMap", stringMap);
        }
        if (!stringListMap.isEmpty()) {
            map.put("StringListMap", stringListMap);
        }
        if (!doubleListMap.isEmpty()) {
            map.put("DoubleListMap", doubleListMap);
        }
        if (!stringMapListMap.isEmpty()) {
            map.put("StringMapListMap", stringMapListMap);
        }
        return map;
    }

    /**
     * Maps of immutable values need only one HashMap copy each; the list-valued maps also copy
     * every list, or the clone would share them.
     */
    public PolyMap newInstance() {
        PolyMap clone = new PolyMap();
        clone.setIntegerMap(new HashMap<>(integerMap));
        clone.setLongMap(new HashMap<>(longMap));
        clone.setDoubleMap(new HashMap<>(doubleMap));
        clone.setStringMap(new HashMap<>(stringMap));
        clone.setStringListMap(stringListMap.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue()))));
        clone.setDoubleListMap(doubleListMap.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue()))));
        // Each list of maps becomes a new list of new HashMaps, so both levels are independent of
        // the original.
        clone.setStringMapListMap(stringMapListMap.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().stream().map(HashMap::new).collect(Collectors.toList()))));
        return clone;
    }
}
