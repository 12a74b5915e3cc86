/*
 * Holds one detected table's location, certainty, format, properties and Glue schema, and lets it
 * round-trip through Jackson. The nested serializer and deserializer send the schema field through
 * the shared JsonObjectMapper, so its JSON follows that mapper's setup whichever mapper handles
 * the outer object. Both copy and toString dereference properties, so properties must be set
 * before either is called.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import com.amazonaws.glue.crawler.jdbc.s3.S3Utils;
import com.amazonaws.services.glue.schema.Schema;
import com.amazonaws.services.glue.schema.io.JsonObjectMapper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;

import java.io.IOException;
import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.With;

/**
 * Representation of a JDBC Schema.
 */
@Getter
@Setter
@EqualsAndHashCode
@With
public class JDBCSchema {

    private String location;

    private double certainty;

    private String format;

    private Properties properties;

    @JsonSerialize(using = ClassifierSchemaSerializer.class)
    @JsonDeserialize(using = ClassifierSchemaDeserializer.class)
    private Schema schema;

    public JDBCSchema(@JsonProperty("location") String location,
                      @JsonProperty("certainty") double certainty,
                      @JsonProperty("format") String format,
                      @JsonProperty("properties") Properties properties,
                      @JsonProperty("schema") Schema schema) {
        this.location = location;
        this.certainty = certainty;
        this.format = format;
        this.properties = properties;
        this.schema = schema;
    }

    /**
     * Keeps the derived value out of the JSON, where this getter would otherwise add a
     * tableLocationWithoutPrefix field.
     */
    @JsonIgnore
    public String getTableLocationWithoutPrefix() {
        return getTableLocationWithoutPrefix(this.location);
    }
    public static String getTableLocationWithoutPrefix(String path) {
        return S3Utils.stripPrefix(path);
    }

    /**
     * Leaves every reference field null and certainty at 0.0 until setters fill them.
     */
    public JDBCSchema() {}

    public JDBCSchema copy() {
        // Builds a new Schema around the current root and copies properties through its own copy
        // method, so schema and properties must both be set.
        return new JDBCSchema(location, certainty, format, properties.copy(), new Schema(schema.getRoot()));
    }

    public String toString() {
        String schemaString;
        try {
            // A serialization failure falls back to the schema's own toString rather than failing
            // the whole call.
            schemaString = JsonObjectMapper.get().writeValueAsString(schema);
        } catch (JsonProcessingException e) {
            schemaString = schema.toString();
        }
        return String.join(" ", Arrays.asList(
            "JDBCSchema location:", location,
            "certainty:", Double.toString(certainty),
            "format:", format,
            "schema:", schemaString,
            "properties:", properties.toString()));
    }

    static class ClassifierSchemaSerializer extends JsonSerializer<Schema> {
        static DefaultSerializerProvider realSerializer;

        static {
            ObjectMapper mapper = JsonObjectMapper.get();
            realSerializer = (DefaultSerializerProvider) mapper.getSerializerProvider();
        }
        public void serialize(Schema value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // Writes the shared mapper's output verbatim, so the enclosing generator's settings do
            // not shape the schema's JSON.
            gen.writeRawValue(JsonObjectMapper.get().writeValueAsString(value));
        }
    }

    static class ClassifierSchemaDeserializer extends JsonDeserializer<Schema> {
        @Override
        public Schema deserialize(JsonParser p, DeserializationContext context) throws IOException {
            ObjectCodec oldCodec = p.getCodec();
            // Swapping in the shared mapper makes readValueAs decode Schema with that mapper's
            // setup; restoring the old codec afterwards leaves the rest of the outer parse
            // unchanged.
            p.setCodec(JsonObjectMapper.get());
            Schema s = p.readValueAs(Schema.class);
            p.setCodec(oldCodec);
            return s;
        }
    }
}
