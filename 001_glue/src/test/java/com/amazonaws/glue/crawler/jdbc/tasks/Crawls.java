/*
 * Shared helpers for the crawl tests. S3 is a client backed by the local "s3" folder. params
 * builds the task options, with the driver jar under the drivers bucket, and configuration builds
 * the JDBC connection settings. crawl runs a TraverseJDBCTask to completion, reads back the JSON
 * list the task wrote under the output bucket, and keys it by location. fields and props then
 * index one schema's top-level fields by name.
 */
package com.amazonaws.glue.crawler.jdbc.tasks;

import com.amazonaws.glue.crawler.jdbc.utils.JDBCConfiguration;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCSchema;
import com.amazonaws.glue.crawler.jdbc.utils.PolyMap;
import com.amazonaws.services.glue.schema.io.JsonObjectMapper;
import com.amazonaws.services.glue.schema.types.Field;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.FolderS3Client;
import com.fasterxml.jackson.core.type.TypeReference;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Runs a crawl the way the crawler service does: a task over the S3 stand-in, whose drivers sit in s3://drivers/.
 */
final class Crawls {

    /**
     * This is a relative path, so it resolves against the test run's working directory; crawl
     * reads task output straight from S3_ROOT/output/<key>.
     */
    static final Path S3_ROOT = Paths.get("s3");
    static final AmazonS3 S3 = new FolderS3Client(S3_ROOT);

    /**
     * With no exclusions passed, the option holds an empty list rather than being absent.
     */
    static PolyMap params(String driverJar, String driverClass, String path, String... exclusions) {
        return new PolyMap().withString("customJDBCDriverPath", "s3://drivers/" + driverJar)
                .withString("customJDBCDriverClassName", driverClass)
                .withString("path", path)
                .withStringList("exclusions", Arrays.asList(exclusions));
    }

    static JDBCConfiguration configuration(String vendor, String url, String user) {
        // TraverseJDBCTaskTest checks that the connection name "<vendor>-connection" shows up in
        // the crawled properties.
        return JDBCConfiguration.builder().url(url).hostname("localhost").port(0).userName(user).password("")
                .databaseVendor(vendor).connectionName(vendor + "-connection").build();
    }

    static Map<String, JDBCSchema> crawl(PolyMap params, JDBCConfiguration conf) throws Exception {
        // nanoTime gives each crawl its own output key, so a second crawl in the same test never
        // reads the JSON from the first.
        String key = conf.getDatabaseVendor() + "/" + System.nanoTime() + ".json";
        // run() returns before the output file is read, so the file must be complete by the time
        // the task ends.
        new TraverseJDBCTask(params, S3, conf.getDatabaseVendor(), "output", key, false, false, conf).run();
        List<JDBCSchema> schemas = JsonObjectMapper.get().readValue(S3_ROOT.resolve("output").resolve(key).toFile(),
                new TypeReference<List<JDBCSchema>>() { });
        // toMap throws IllegalStateException if two schemas share a location, so duplicated output
        // fails the calling test.
        return schemas.stream().collect(Collectors.toMap(JDBCSchema::getLocation, Function.identity()));
    }

    static Map<String, Field> fields(JDBCSchema schema) {
        // Duplicate field names also throw here. A field missing from the root struct simply has
        // no key in the map.
        return schema.getSchema().getRoot().getFields().stream().collect(Collectors.toMap(Field::getName, Function.identity()));
    }

    static Map<String, String> props(JDBCSchema schema, String field) {
        // This throws NullPointerException if the field is absent, which turns a missing column
        // into a test error.
        return fields(schema).get(field).getProperties().toMap();
    }
}
