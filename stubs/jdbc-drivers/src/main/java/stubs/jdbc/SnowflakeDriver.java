// Stand-in for the Snowflake JDBC driver on H2: jdbc:snowflake://account.snowflakecomputing.com/?user=..&db=db&role=..
// opens the H2 file database db (see H2StandInDriver). Snowflake's own INFORMATION_SCHEMA views that H2 lacks are
// kept in the schema STANDIN_INFORMATION_SCHEMA, which the stand-in makes and does not show: STAGES, FILE_FORMATS
// and EXTERNAL_TABLES are tables that a setup fills, TABLES is a view of H2's tables in which those listed in
// EXTERNAL_TABLES are of type EXTERNAL TABLE (H2 keeps no time of a table's last change: LAST_ALTERED is empty).
// Queries on those views are read from there; VIEWS is H2's own. ALTER SESSION is taken and changes nothing.
package stubs.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class SnowflakeDriver extends H2StandInDriver {

    public static final String SCHEMA = "STANDIN_INFORMATION_SCHEMA";

    public SnowflakeDriver() {
        super("jdbc:snowflake://", "Regular");
    }

    @Override
    protected String database(String url, Properties info) throws SQLException {
        return part(url, "[?&]db=([^&]+)", "jdbc:snowflake://account.snowflakecomputing.com/?user=user&db=database&role=role");
    }

    @Override
    protected String hiddenSchema() {
        return SCHEMA;
    }

    @Override
    protected void prepare(Connection h2) throws SQLException {
        try (Statement statement = h2.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS " + SCHEMA);
            statement.execute("CREATE TABLE IF NOT EXISTS " + SCHEMA + ".STAGES (STAGE_CATALOG VARCHAR, STAGE_SCHEMA VARCHAR,"
                    + " STAGE_NAME VARCHAR, STAGE_URL VARCHAR)");
            statement.execute("CREATE TABLE IF NOT EXISTS " + SCHEMA + ".FILE_FORMATS (FILE_FORMAT_CATALOG VARCHAR,"
                    + " FILE_FORMAT_SCHEMA VARCHAR, FILE_FORMAT_NAME VARCHAR, FILE_FORMAT_TYPE VARCHAR)");
            statement.execute("CREATE TABLE IF NOT EXISTS " + SCHEMA + ".EXTERNAL_TABLES (TABLE_CATALOG VARCHAR, TABLE_SCHEMA VARCHAR,"
                    + " TABLE_NAME VARCHAR, LOCATION VARCHAR, FILE_FORMAT_NAME VARCHAR, FILE_FORMAT_TYPE VARCHAR)");
            statement.execute("CREATE OR REPLACE VIEW " + SCHEMA + ".TABLES AS SELECT T.TABLE_CATALOG, T.TABLE_SCHEMA, T.TABLE_NAME,"
                    + " CASE WHEN E.TABLE_NAME IS NOT NULL THEN 'EXTERNAL TABLE' ELSE T.TABLE_TYPE END TABLE_TYPE,"
                    + " CAST(NULL AS TIMESTAMP WITH TIME ZONE) LAST_ALTERED FROM INFORMATION_SCHEMA.TABLES T"
                    + " LEFT JOIN " + SCHEMA + ".EXTERNAL_TABLES E ON E.TABLE_CATALOG = T.TABLE_CATALOG"
                    + " AND E.TABLE_SCHEMA = T.TABLE_SCHEMA AND E.TABLE_NAME = T.TABLE_NAME");
        }
    }

    @Override
    protected ResultSet query(Session session, Statement statement, String sql) throws SQLException {
        if (sql.trim().toUpperCase().startsWith("ALTER SESSION ")) {
            return statement.executeQuery("SELECT 'Statement executed successfully.' AS \"status\"");
        }
        return statement.executeQuery(sql.replaceAll("(?i)\\bINFORMATION_SCHEMA\\.(TABLES|EXTERNAL_TABLES|STAGES|FILE_FORMATS)\\b", SCHEMA + ".$1"));
    }
}
