/*
 * Crawls PostgreSQL and MySQL servers on localhost, and Redshift through a driver from
 * stubs-jdbc-drivers.jar. Setup drops and recreates database crawl_test on PostgreSQL and MySQL
 * and fills both with the same tables, view, index, foreign key and table comment. The Server enum
 * holds each vendor's URL, user, driver jar and class, schema segment and comment SQL. Its methods
 * build params, run crawls through Crawls and compute expected locations. The parameterised tests
 * run against all three servers, and CustomCertificateTest reuses Server.
 */
package com.amazonaws.glue.crawler.jdbc.tasks;

import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.configuration;
import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.crawl;
import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.fields;
import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.params;
import static com.amazonaws.glue.crawler.jdbc.tasks.Crawls.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.glue.crawler.jdbc.utils.JDBCConstants;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCSchema;
import com.amazonaws.glue.crawler.jdbc.utils.PolyMap;
import com.amazonaws.services.glue.model.InvalidInputException;
import com.amazonaws.services.glue.schema.TypeCode;
import com.amazonaws.services.glue.schema.types.DecimalType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class TraverseJDBCTaskTest {

    /**
     * schema is the path segment between database and table, with its trailing slash: "public/"
     * for PostgreSQL and Redshift, and empty for MySQL, where tables sit directly in the database.
     */
    enum Server {
        POSTGRESQL("jdbc:postgresql://localhost:5432/", "postgres", "postgresql.jar", "org.postgresql.Driver", "public/",
                "COMMENT ON TABLE orders IS 'Customer orders'"),
        MYSQL("jdbc:mysql://localhost:3306/", "root", "mysql-connector-j.jar", "com.mysql.cj.jdbc.Driver", "",
                "ALTER TABLE orders COMMENT = 'Customer orders'"),
        // The Redshift stand-in driver hands on to this machine's PostgreSQL, whatever the host in the URL: same database
        REDSHIFT("jdbc:redshift://examplecluster.redshift.amazonaws.com:5439/", "postgres", "stubs-jdbc-drivers.jar",
                "stubs.jdbc.RedshiftDriver", "public/", "COMMENT ON TABLE orders IS 'Customer orders'");

        /**
         * Every URL ends in "/" so a database name can be appended directly.
         */
        final String url;
        final String user;
        final String jar;
        final String driverClass;
        final String schema;
        final String commentSql;

        Server(String url, String user, String jar, String driverClass, String schema, String commentSql) {
            this.url = url;
            this.user = user;
            this.jar = jar;
            this.driverClass = driverClass;
            this.schema = schema;
            this.commentSql = commentSql;
        }

        String vendor() {
            // The lower-cased constant name, such as "redshift", serves as the database vendor and
            // as the prefix of the connection name.
            return name().toLowerCase();
        }

        PolyMap params(String path, String... exclusions) {
            return Crawls.params(jar, driverClass, path, exclusions);
        }

        Map<String, JDBCSchema> crawl(PolyMap params, String user) throws Exception {
            // The database is always crawl_test. The user is passed separately so the credential
            // test can supply one the server refuses.
            return Crawls.crawl(params, configuration(vendor(), url + "crawl_test", user));
        }

        String location(String table) {
            // For example, location("orders") is "crawl_test.public.orders" for POSTGRESQL and
            // "crawl_test.orders" for MYSQL.
            return "crawl_test." + schema.replace('/', '.') + table;
        }
    }

    @BeforeAll
    static void createDatabases() throws Exception {
        for (Server server : EnumSet.of(Server.POSTGRESQL, Server.MYSQL)) {
            // MySQL accepts a URL with no database, but PostgreSQL needs one, so it connects to
            // its postgres database to drop and create crawl_test.
            try (Connection conn = DriverManager.getConnection(server.url + (server == Server.MYSQL ? "" : "postgres"), server.user, "");
                 Statement st = conn.createStatement()) {
                // Dropping first makes every run start from an empty crawl_test, whatever an
                // earlier run left behind.
                st.execute("DROP DATABASE IF EXISTS crawl_test");
                st.execute("CREATE DATABASE crawl_test");
            }
            // A second connection is opened inside the new database, so the tables are created
            // there.
            try (Connection conn = DriverManager.getConnection(server.url + "crawl_test", server.user, "");
                 Statement st = conn.createStatement()) {
                st.execute("CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(50))");
                st.execute("CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT, amount DECIMAL(12,3), created DATE,"
                        + " FOREIGN KEY (customer_id) REFERENCES customers (id))");
                st.execute("CREATE INDEX orders_created_idx ON orders (created)");
                st.execute("CREATE VIEW big_orders AS SELECT id, amount FROM orders WHERE amount > 100");
                st.execute("CREATE TABLE secrets (id INT)");
                // The comment SQL differs by vendor, but both set the text "Customer orders",
                // which is checked as TABLE_COMMENTS.
                st.execute(server.commentSql);
            }
        }
    }

    @ParameterizedTest
    @EnumSource(Server.class)
    void crawlsTablesViewsKeysAndIndexesButNotExclusions(Server server) throws Exception {
        // The exclusion is the schema segment plus the table, such as "public/secrets"; COMMENTS
        // enables table comments in the output.
        PolyMap params = server.params("crawl_test", server.schema + "secrets")
                .withStringList("enableAdditionalMetadata", Arrays.asList("COMMENTS"));
        Map<String, JDBCSchema> schemas = server.crawl(params, server.user);

        // Exactly three locations are expected: the view is included and secrets is excluded.
        assertEquals(Set.of(server.location("customers"), server.location("orders"), server.location("big_orders")), schemas.keySet());
        JDBCSchema orders = schemas.get(server.location("orders"));
        assertEquals("table", orders.getProperties().getTypeOfData().toString());
        assertEquals("view", schemas.get(server.location("big_orders")).getProperties().getTypeOfData().toString());
        assertEquals(server.vendor() + "-connection", orders.getProperties().getAdditionalProperties().get("connectionName"));
        assertEquals("Customer orders", orders.getProperties().getAdditionalProperties().get(JDBCConstants.TABLE_COMMENTS));
        assertEquals(Set.of("id", "customer_id", "amount", "created"), fields(orders).keySet());
        assertEquals(TypeCode.INT, fields(orders).get("id").getType().getTypeCode());
        assertEquals(TypeCode.DATE, fields(orders).get("created").getType().getTypeCode());
        DecimalType amount = (DecimalType) fields(orders).get("amount").getType();
        assertEquals(12, amount.getPrecision());
        assertEquals(3, amount.getScale());
        // The foreign key appears on the referencing column as referencesTable and
        // referencesColumn.
        assertEquals("customers", props(orders, "customer_id").get("referencesTable"));
        assertEquals("id", props(orders, "customer_id").get("referencesColumn"));
        // The index on created is reported through both hasIndex and indexName.
        assertEquals("true", props(orders, "created").get("hasIndex"));
        assertEquals("orders_created_idx", props(orders, "created").get("indexName"));
        assertEquals(TypeCode.STRING, fields(schemas.get(server.location("customers"))).get("name").getType().getTypeCode());

        // A crawl without enableAdditionalMetadata must leave out the table comment.
        orders = server.crawl(server.params("crawl_test"), server.user).get(server.location("orders"));
        assertFalse(orders.getProperties().getAdditionalProperties().containsKey(JDBCConstants.TABLE_COMMENTS));
    }

    @ParameterizedTest
    @EnumSource(Server.class)
    void aPathNamesOneTableAndOneColumn(Server server) throws Exception {
        // A path going down to a column, such as "crawl_test/public/orders/amount", yields one
        // schema whose location ends in ".amount" and which holds only that field.
        Map<String, JDBCSchema> schemas = server.crawl(server.params("crawl_test/" + server.schema + "orders/amount"), server.user);
        assertEquals(Set.of(server.location("orders") + ".amount"), schemas.keySet());
        assertEquals(Set.of("amount"), fields(schemas.values().iterator().next()).keySet());
    }

    @ParameterizedTest
    @EnumSource(Server.class)
    void refusedCredentialsEndInTheRenderedSqlError(Server server) {
        InvalidInputException e = assertThrows(InvalidInputException.class,
                () -> server.crawl(server.params("crawl_test"), "nobody"));
        // SQLSTATE class 28 is the SQL standard's invalid authorization class, so any code in that
        // class passes. The message must start with the database name, then the SQLException and
        // its state.
        assertTrue(e.getMessage().startsWith("Error crawling database crawl_test:\nSQLException:\nSQLState: 28"), e.getMessage());
    }

    @Test
    void aDriverKeyOutsideTheDownloadFolderIsRefused() {
        Server server = Server.POSTGRESQL;
        // The driver key uses ".." to climb out of the drivers bucket, and the crawl must reject
        // it with a fixed InvalidInputException message.
        PolyMap params = Crawls.params("../../escaped.jar", server.driverClass, "crawl_test");
        InvalidInputException e = assertThrows(InvalidInputException.class,
                () -> Crawls.crawl(params, configuration(server.vendor(), server.url + "crawl_test", server.user)));
        assertEquals("Invalid custom JDBC driver path.", e.getMessage());
    }
}
