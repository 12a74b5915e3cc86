/*
 * Checks the crawl output model. JDBCSchema must read back equal from JSON and copy independently.
 * Properties must convert to and from its summary map, take unknown values as UNKNOWN, and compare
 * while ignoring named keys. PolyMap.newInstance must copy nested collections deeply. The
 * schema(scale) fixture varies only in the decimal scale, which lets the tests show that equality
 * reaches field types.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.glue.schema.AtomicFactory;
import com.amazonaws.services.glue.schema.Schema;
import com.amazonaws.services.glue.schema.SchemaProperties;
import com.amazonaws.services.glue.schema.TypeCode;
import com.amazonaws.services.glue.schema.io.JsonObjectMapper;
import com.amazonaws.services.glue.schema.types.DecimalType;
import com.amazonaws.services.glue.schema.types.Field;
import com.amazonaws.services.glue.schema.types.StructType;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CrawlOutputTest {

    private static JDBCSchema schema(int scale) {
        // Both fields share this one properties object.
        SchemaProperties props = new SchemaProperties(Collections.singletonMap(new SchemaProperties.Key("nullable"), "NO"));
        StructType root = new StructType(Arrays.asList(
                new Field("id", AtomicFactory.getType(TypeCode.INT), props),
                new Field("amount", new DecimalType(12, scale, false), props)));
        return new JDBCSchema("db.public.orders", 1.0, "postgresql",
                new Properties(CompressionType.NONE, Properties.TypeOfData.TABLE).addProperty("connectionName", "conn"),
                new Schema(root));
    }

    @Test
    void schemasReadBackEqualFromJson() throws Exception {
        List<JDBCSchema> stored = Arrays.asList(schema(2));
        byte[] json = JsonObjectMapper.get().writer().writeValueAsBytes(stored);
        List<JDBCSchema> read = JsonObjectMapper.get().readValue(json, new TypeReference<List<JDBCSchema>>() { });
        // Equality covers the whole structure read back, so the JSON must carry every part of the
        // schema.
        assertEquals(stored, read);
        // schema(3) differs only in the scale of amount, and that alone must break equality.
        assertNotEquals(schema(3), read.get(0));

        JDBCSchema copy = read.get(0).copy();
        // Adding a property to the copy must not reach the original, while the schema parts still
        // compare equal.
        copy.getProperties().addProperty("extra", "1");
        assertFalse(read.get(0).getProperties().getAdditionalProperties().containsKey("extra"));
        assertEquals(read.get(0).getSchema(), copy.getSchema());
    }

    @Test
    void propertiesSummaryMapGoesBothWays() {
        Properties properties = new Properties(CompressionType.NONE, Properties.TypeOfData.VIEW).addProperty("a", 1);
        HashMap<String, String> summary = properties.toPropertiesSummaryMap();
        // Compression NONE is written to the summary under compressionKey as lower-case "none".
        assertEquals("none", summary.get(Properties.compressionKey));
        assertEquals(properties, Properties.fromPropertiesSummaryMap(summary));
        summary.remove(Properties.compressionKey);
        // Without the compression key, the conversion back throws RuntimeException, so that key is
        // required.
        assertThrows(RuntimeException.class, () -> Properties.fromPropertiesSummaryMap(summary));
    }

    @Test
    void mapConstructorTakesUnknownValuesAsUnknown() {
        Map<String, String> map = new HashMap<>();
        map.put(Properties.compressionKey, "zip");
        map.put(Properties.typeOfDataKey, "table");
        map.put("owner", "sales");
        // "zip" is not a known compression, so it becomes UNKNOWN, while "table" maps to TABLE.
        // Only the key outside the two known ones remains as an additional property.
        Properties properties = new Properties(map);
        assertEquals(CompressionType.UNKNOWN, properties.getCompressionType());
        assertEquals(Properties.TypeOfData.TABLE, properties.getTypeOfData());
        assertEquals(Collections.singletonMap("owner", "sales"), properties.getAdditionalProperties());
        // An empty map gives TypeOfData.UNKNOWN rather than throwing.
        assertEquals(Properties.TypeOfData.UNKNOWN, new Properties(Collections.emptyMap()).getTypeOfData());
    }

    @Test
    void compatibleIgnoresTheNamedFieldsButNotTheCommentCharacter() {
        Properties one = new Properties(CompressionType.NONE, Properties.TypeOfData.FILE).addProperty("delimiter", ",");
        Properties two = one.copy().addProperty("size", "10");
        String[] ignorable = {"size"};
        // two differs from one only by "size", so the two are compatible when "size" is ignorable
        // and incompatible when nothing is.
        assertTrue(one.compatible(two, ignorable));
        assertFalse(one.compatible(two, new String[0]));
        one.addProperty(Properties.commentCharacterKey, "#");
        two.addProperty(Properties.commentCharacterKey, ";");
        // Different comment characters break compatibility even when the other differing key is
        // ignorable.
        assertFalse(one.compatible(two, ignorable));
        // A different compression type also breaks compatibility.
        assertFalse(one.compatible(new Properties(CompressionType.UNKNOWN, Properties.TypeOfData.FILE), ignorable));
    }

    @Test
    void newInstanceIsADeepCopy() {
        // Mutable ArrayList and HashMap values are used so the clone's changes succeed and can be
        // checked against the original.
        PolyMap original = new PolyMap().withStringList("exclusions", new ArrayList<>(Arrays.asList("a")))
                .withStringMapListMap("m", new ArrayList<>(Arrays.asList(new HashMap<>(Collections.singletonMap("k", "v")))))
                .withInteger("enforceFullSSL", 1);
        PolyMap clone = original.newInstance();
        assertEquals(original, clone);
        clone.getStringList("exclusions").get().add("b");
        clone.getStringMapListMap("m").get().get(0).put("k", "w");
        clone.setInteger("enforceFullSSL", 0);
        assertEquals(Arrays.asList("a"), original.getStringList("exclusions").get());
        assertEquals("v", original.getStringMapListMap("m").get().get(0).get("k"));
        // Each change made through the clone, at any nesting depth, leaves the original's value
        // unchanged.
        assertEquals(1, original.getInteger("enforceFullSSL").get());
    }
}
