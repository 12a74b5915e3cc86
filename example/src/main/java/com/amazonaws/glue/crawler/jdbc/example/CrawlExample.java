package com.amazonaws.glue.crawler.jdbc.example;

import com.amazonaws.glue.crawler.jdbc.tasks.TraverseJDBCTask;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCConfiguration;
import com.amazonaws.glue.crawler.jdbc.utils.PolyMap;
import com.amazonaws.services.s3.FolderS3Client;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Plays the crawler service's part: reads a properties file, builds the task over the folder-backed S3 and runs it.
 * Usage: CrawlExample crawl.properties (s3.root is taken relative to the file's folder).
 */
public class CrawlExample {

    public static void main(String[] args) throws Exception {
        // Made absolute so getParent below is non-null even for a bare name such as
        // crawl.properties, whose relative Path has no parent.
        Path file = Paths.get(args[0]).toAbsolutePath();
        Properties p = new Properties();
        // Files.newBufferedReader reads UTF-8, so the file is read as UTF-8 rather than the
        // ISO-8859-1 that Properties.load(InputStream) assumes; the reader is closed before the
        // crawl starts.
        try (Reader reader = Files.newBufferedReader(file)) {
            p.load(reader);
        }
        // s3.root has no default and must be set; an absolute value is used as it stands, a
        // relative one sits beside the file, e.g. /home/u/crawl.properties with s3.root=data gives
        // /home/u/data.
        Path s3Root = file.getParent().resolve(p.getProperty("s3.root"));

        // Unset list and certificate keys default to empty and the two flags to 0, but path and
        // the customJDBCDriver keys pass null when missing; a non-numeric flag throws
        // NumberFormatException.
        PolyMap polyMap = new PolyMap()
                .withString("customJDBCDriverPath", p.getProperty("customJDBCDriverPath"))
                .withString("customJDBCDriverClassName", p.getProperty("customJDBCDriverClassName"))
                .withString("path", p.getProperty("path"))
                .withStringList("exclusions", list(p.getProperty("exclusions", "")))
                .withStringList("enableAdditionalMetadata", list(p.getProperty("enableAdditionalMetadata", "")))
                .withInteger("enforceFullSSL", Integer.valueOf(p.getProperty("enforceFullSSL", "0")))
                .withString("customJDBCCert", p.getProperty("customJDBCCert", ""))
                .withInteger("skipCustomJDBCCertValidation", Integer.valueOf(p.getProperty("skipCustomJDBCCertValidation", "0")))
                .withString("customJDBCCertString", p.getProperty("customJDBCCertString", ""));

        // port must be set and numeric, since Integer.valueOf throws NumberFormatException on null
        // or other text; a missing password becomes the empty string, other missing keys stay
        // null.
        JDBCConfiguration configuration = JDBCConfiguration.builder()
                .url(p.getProperty("url"))
                .hostname(p.getProperty("hostname"))
                .port(Integer.valueOf(p.getProperty("port")))
                .userName(p.getProperty("userName"))
                .password(p.getProperty("password", ""))
                .databaseVendor(p.getProperty("vendor"))
                .connectionName(p.getProperty("connectionName"))
                .build();

        String bucket = p.getProperty("outputBucket");
        String key = p.getProperty("outputKey");
        // vendor goes to the task and the configuration alike; each boolean is true only for the
        // text true in any letter case, so yes or 1 read as false.
        new TraverseJDBCTask(polyMap, new FolderS3Client(s3Root), p.getProperty("vendor"), bucket, key,
                Boolean.parseBoolean(p.getProperty("useGlobPatterns", "false")),
                Boolean.parseBoolean(p.getProperty("useNewPostgresQuery", "false")), configuration).run();
        // normalize folds . and .. steps, e.g. bucket out with key crawl/../schemas.json prints as
        // s3.root/out/schemas.json.
        System.out.println("Stored the crawl's JSON schemas at s3://" + bucket + "/" + key + " (" + s3Root.resolve(bucket).resolve(key).normalize() + ")");
    }

    /**
     * Splits on commas and the spaces around them: "a , b,c" gives [a, b, c], "a,,b" keeps an
     * empty middle item, a trailing comma adds none, and a blank value gives an empty list; the
     * Arrays.asList result cannot grow.
     */
    private static List<String> list(String value) {
        return value.isBlank() ? Collections.emptyList() : Arrays.asList(value.split("\\s*,\\s*"));
    }
}
