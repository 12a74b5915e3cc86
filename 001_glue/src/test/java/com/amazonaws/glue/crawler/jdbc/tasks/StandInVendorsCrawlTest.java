/*
 * Crawls Oracle, SQL Server and Snowflake through drivers from stubs-jdbc-drivers.jar, which read
 * H2 databases from the folder named by the stubs.h2.dir system property. Each test first builds
 * its H2 database in the matching compatibility mode. It then crawls through Crawls and checks
 * three things: which locations come out, that the decimal columns keep precision 12 and scale 3,
 * and vendor-specific metadata. Setup wipes the folder once per class so tables from an earlier
 * run cannot leak into the results.
 */
package com.amazonaws.glue.crawler.jdbc.tasks;

import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.configuration;
import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.crawl;
import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.fields;
import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.params;
import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.glue.crawler.jdbc.utils.JDBCConstants;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCSchema;
import com.amazonaws.services.glue.schema.types.DecimalType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.jdbc.SnowflakeDriver;

/**
 * Crawls of Oracle, SQL Server and Snowflake through the stand-in drivers, whose databases are H2 files made here.
 */
class StandInVendorsCrawlTest {

    private static final Path H2 = Paths.get("h2").toAbsolutePath();
    private static final String JAR = "stubs-jdbc-drivers.jar";

    @BeforeAll
    static void emptyFolder() throws Exception {
        FileUtils.deleteDirectory(H2.toFile());
        // The property must be set before any crawl, since the drivers in the jar look for their
        // databases in this folder.
        System.setProperty("stubs.h2.dir", H2.toString());
    }

    private static void h2(String database, String mode, String... sql) throws Exception {
        // Each name maps to its own H2 file database under H2, created on first connection. The
        // user "sa" with an empty password matches the user in the crawl configurations.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:" + H2.resolve(database) + ";MODE=" + mode, "sa", "");
             Statement statement = conn.createStatement()) {
            // Statements run one by one in the given order, and the first failure stops the rest.
            for (String line : sql) {
                statement.execute(line);
            }
        }
    }

    private static void assertDecimal(JDBCSchema schema, String column) {
        DecimalType type = (DecimalType) fields(schema).get(column).getType();
        // Precision and scale are compared as one list, so a mismatch reports both numbers at
        // once.
        assertEquals(List.of(12, 3), List.of(type.getPrecision(), type.getScale()));
    }

    @Test
    void oracleCrawlsTablesOfSchemasThatAreNotBlacklisted() throws Exception {
        // SYSTEM.HELP is not excluded, yet only ORCL.SALES.ORDERS is expected, so the crawl must
        // skip the SYSTEM schema by itself. The view BIG_ORDERS is also expected to be absent.
        // SECRETS is dropped by the exclusion "SALES/SECRETS", which is written relative to the
        // path ORCL.
        h2("ORCL", "Oracle", "CREATE SCHEMA SALES", "CREATE SCHEMA SYSTEM",
                "CREATE TABLE SALES.ORDERS (ID NUMBER(10) PRIMARY KEY, AMOUNT NUMBER(12,3), NOTE VARCHAR2(40))",
                "CREATE INDEX ORDERS_AMOUNT_IDX ON SALES.ORDERS (AMOUNT)",
                "CREATE VIEW SALES.BIG_ORDERS AS SELECT * FROM SALES.ORDERS WHERE AMOUNT > 100",
                "CREATE TABLE SALES.SECRETS (ID NUMBER(10))", "CREATE TABLE SYSTEM.HELP (TOPIC VARCHAR2(50))");
        Map<String, JDBCSchema> schemas = crawl(params(JAR, "stubs.jdbc.OracleDriver", "ORCL", "SALES/SECRETS"),
                configuration("oracle", "jdbc:oracle:thin://@db.example.com:1521/ORCL", "sa"));

        // Locations take the form "<path>.<schema>.<table>", using the database name given as the
        // path.
        assertEquals(Set.of("ORCL.SALES.ORDERS"), schemas.keySet());
        JDBCSchema orders = schemas.get("ORCL.SALES.ORDERS");
        assertDecimal(orders, "AMOUNT");
        // The index on AMOUNT appears as that field's indexName property.
        assertEquals("ORDERS_AMOUNT_IDX", props(orders, "AMOUNT").get("indexName"));
        assertEquals(Set.of("ID", "AMOUNT", "NOTE"), fields(orders).keySet());
    }

    @Test
    void sqlServerCrawlsEveryDatabaseButTheBlacklistedOnes() throws Exception {
        // master and tempdb hold tables but must not appear in any result, because the crawl
        // leaves those databases out.
        h2("master", "MSSQLServer", "CREATE TABLE [SPT_VALUES] (ID INT)");
        h2("tempdb", "MSSQLServer", "CREATE TABLE [SCRATCH] (ID INT)");
        h2("reports", "MSSQLServer", "CREATE SCHEMA [dbo]", "CREATE TABLE [dbo].[DAILY] (RUN_DATE DATE)");
        // The table in the sys schema of appdb is also expected to be absent, although no
        // exclusion names it.
        h2("appdb", "MSSQLServer", "CREATE SCHEMA [dbo]", "CREATE SCHEMA [sys]",
                "CREATE TABLE [dbo].[ORDERS] (ID INT PRIMARY KEY, AMOUNT DECIMAL(12,3))",
                "CREATE VIEW [dbo].[BIG_ORDERS] AS SELECT * FROM [dbo].[ORDERS] WHERE AMOUNT > 100",
                "CREATE TABLE [dbo].[SECRETS] (ID INT)", "CREATE TABLE [sys].[OBJECTS] (ID INT)");
        String url = "jdbc:sqlserver://db.example.com:1433;database=appdb";

        // The path "%" crawls every database the driver lists, not only the appdb named in the
        // URL. The exclusion here is written as database/schema/table.
        Map<String, JDBCSchema> schemas = crawl(params(JAR, "stubs.jdbc.SQLServerDriver", "%", "appdb/dbo/SECRETS"),
                configuration("sqlserver", url, "sa"));
        // Unlike the Oracle case, the SQL Server view BIG_ORDERS is part of the result.
        assertEquals(Set.of("appdb.dbo.ORDERS", "appdb.dbo.BIG_ORDERS", "reports.dbo.DAILY"), schemas.keySet());
        assertDecimal(schemas.get("appdb.dbo.ORDERS"), "AMOUNT");

        // The path "reports/dbo" narrows the crawl to a single database and schema.
        schemas = crawl(params(JAR, "stubs.jdbc.SQLServerDriver", "reports/dbo"), configuration("sqlserver", url, "sa"));
        assertEquals(Set.of("reports.dbo.DAILY"), schemas.keySet());
    }

    @Test
    void snowflakeStoresViewDefinitionsAndTheS3LocationsOfExternalTables() throws Exception {
        // In Regular mode the tables are created unqualified; the crawl reports them under schema
        // PUBLIC.
        h2("SALES", "Regular", "CREATE TABLE ORDERS (ID INT, AMOUNT NUMERIC(12,3))",
                "CREATE VIEW BIG_ORDERS AS SELECT ID FROM ORDERS WHERE AMOUNT > 100",
                "CREATE TABLE EXT_ORDERS (ID INT)", "CREATE TABLE EXT_BLOBS (ID INT)", "CREATE TABLE SECRETS (ID INT)");
        String url = "jdbc:snowflake://acct.snowflakecomputing.com/?user=sa&db=SALES&role=READER";
        Properties user = new Properties();
        user.setProperty("user", "sa");
        // This connects directly through SnowflakeDriver to fill the driver's own metadata tables
        // in SnowflakeDriver.SCHEMA: stages, file formats and external tables.
        try (Connection conn = new SnowflakeDriver().connect(url, user); Statement statement = conn.createStatement()) {
            String schema = SnowflakeDriver.SCHEMA;
            // Stage LAKE points at an S3 URL and stage BLOBS at Azure blob storage.
            statement.execute("INSERT INTO " + schema + ".STAGES VALUES ('SALES', 'PUBLIC', 'LAKE', 's3://lake/raw'),"
                    + " ('SALES', 'PUBLIC', 'BLOBS', 'azure://account.blob.core.windows.net/raw/')");
            statement.execute("INSERT INTO " + schema + ".FILE_FORMATS VALUES ('SALES', 'PUBLIC', 'PARQUET_FORMAT', 'PARQUET')");
            // EXT_ORDERS uses stage LAKE with a named file format. EXT_BLOBS uses stage BLOBS with
            // an inline type. Only EXT_ORDERS is expected in the results, so the table on the
            // non-S3 stage is left out.
            statement.execute("INSERT INTO " + schema + ".EXTERNAL_TABLES VALUES"
                    + " ('SALES', 'PUBLIC', 'EXT_ORDERS', '@SALES.PUBLIC.LAKE/orders/2024', 'PARQUET_FORMAT', NULL),"
                    + " ('SALES', 'PUBLIC', 'EXT_BLOBS', '@SALES.PUBLIC.BLOBS/daily', NULL, 'CSV')");
        }
        Map<String, JDBCSchema> schemas = crawl(params(JAR, "stubs.jdbc.SnowflakeDriver", "SALES", "PUBLIC/SECRETS"),
                configuration("snowflake", url, "sa"));

        assertEquals(Set.of("SALES.PUBLIC.ORDERS", "SALES.PUBLIC.BIG_ORDERS", "SALES.PUBLIC.EXT_ORDERS"), schemas.keySet());
        assertDecimal(schemas.get("SALES.PUBLIC.ORDERS"), "AMOUNT");
        Map<String, String> view = schemas.get("SALES.PUBLIC.BIG_ORDERS").getProperties().getAdditionalProperties();
        // The original text must contain the quoted schema and table names, and the expanded text
        // is the Base64 of that same definition using the platform charset.
        String definition = view.get(JDBCConstants.VIEW_ORIGINAL_TEXT);
        assertTrue(definition.contains("\"PUBLIC\".\"ORDERS\""), definition);
        assertEquals(Base64.getEncoder().encodeToString(definition.getBytes()), view.get(JDBCConstants.VIEW_EXPANDED_TEXT));
        Map<String, String> external = schemas.get("SALES.PUBLIC.EXT_ORDERS").getProperties().getAdditionalProperties();
        assertEquals("s3://lake/raw/orders/2024", external.get(JDBCConstants.EXTERNAL_TABLE_S3_LOCATION));
        // The format name PARQUET_FORMAT resolves through FILE_FORMATS to PARQUET and is reported
        // in lower case.
        assertEquals("parquet", external.get(JDBCConstants.EXTERNAL_TABLE_FILE_FORMAT));
    }
}
