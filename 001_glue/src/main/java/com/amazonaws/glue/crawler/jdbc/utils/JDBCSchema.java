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

/**
 * Representation of a JDBC Schema.
 */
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

    @JsonIgnore
    public String getTableLocationWithoutPrefix() {
        return getTableLocationWithoutPrefix(this.location);
    }
    public static String getTableLocationWithoutPrefix(String path) {
        return S3Utils.stripPrefix(path);
    }

    public JDBCSchema() {}

    public JDBCSchema copy() {
        return new JDBCSchema(location, certainty, format, properties.copy(), new Schema(schema.getRoot()));
    }

    public String toString() {
        String schemaString;
        try {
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

    public String getLocation() {
        return this.location;
    }
    public double getCertainty() {
        return this.certainty;
    }
    public String getFormat() {
        return this.format;
    }
    public Properties getProperties() {
        return this.properties;
    }
    public Schema getSchema() {
        return this.schema;
    }

    public void setLocation(String location) {
        this.location = location;
    }
    public void setCertainty(double certainty) {
        this.certainty = certainty;
    }
    public void setFormat(String format) {
        this.format = format;
    }
    public void setProperties(Properties properties) {
        this.properties = properties;
    }
    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof JDBCSchema)) return false;
        final JDBCSchema other = (JDBCSchema) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$location = this.getLocation();
        final Object other$location = other.getLocation();
        if (this$location == null ? other$location != null : !this$location.equals(other$location)) return false;
        if (Double.compare(this.getCertainty(), other.getCertainty()) != 0) return false;
        final Object this$format = this.getFormat();
        final Object other$format = other.getFormat();
        if (this$format == null ? other$format != null : !this$format.equals(other$format)) return false;
        final Object this$properties = this.getProperties();
        final Object other$properties = other.getProperties();
        if (this$properties == null ? other$properties != null : !this$properties.equals(other$properties)) return false;
        final Object this$schema = this.getSchema();
        final Object other$schema = other.getSchema();
        if (this$schema == null ? other$schema != null : !this$schema.equals(other$schema)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof JDBCSchema;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $location = this.getLocation();
        result = result * PRIME + ($location == null ? 43 : $location.hashCode());
        final long $certainty = Double.doubleToLongBits(this.getCertainty());
        result = result * PRIME + (int) ($certainty >>> 32 ^ $certainty);
        final Object $format = this.getFormat();
        result = result * PRIME + ($format == null ? 43 : $format.hashCode());
        final Object $properties = this.getProperties();
        result = result * PRIME + ($properties == null ? 43 : $properties.hashCode());
        final Object $schema = this.getSchema();
        result = result * PRIME + ($schema == null ? 43 : $schema.hashCode());
        return result;
    }

    public JDBCSchema withLocation(String location) {
        return this.location == location ? this : new JDBCSchema(location, this.certainty, this.format, this.properties, this.schema);
    }

    public JDBCSchema withCertainty(double certainty) {
        return this.certainty == certainty ? this : new JDBCSchema(this.location, certainty, this.format, this.properties, this.schema);
    }

    public JDBCSchema withFormat(String format) {
        return this.format == format ? this : new JDBCSchema(this.location, this.certainty, format, this.properties, this.schema);
    }

    public JDBCSchema withProperties(Properties properties) {
        return this.properties == properties ? this : new JDBCSchema(this.location, this.certainty, this.format, properties, this.schema);
    }

    public JDBCSchema withSchema(Schema schema) {
        return this.schema == schema ? this : new JDBCSchema(this.location, this.certainty, this.format, this.properties, schema);
    }

    static class ClassifierSchemaSerializer extends JsonSerializer<Schema> {
        static DefaultSerializerProvider realSerializer;

        static {
            ObjectMapper mapper = JsonObjectMapper.get();
            realSerializer = (DefaultSerializerProvider) mapper.getSerializerProvider();
        }
        public void serialize(Schema value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeRawValue(JsonObjectMapper.get().writeValueAsString(value));
        }
    }

    static class ClassifierSchemaDeserializer extends JsonDeserializer<Schema> {
        @Override
        public Schema deserialize(JsonParser p, DeserializationContext context) throws IOException {
            ObjectCodec oldCodec = p.getCodec();
            p.setCodec(JsonObjectMapper.get());
            Schema s = p.readValueAs(Schema.class);
            p.setCodec(oldCodec);
            return s;
        }
    }
}
