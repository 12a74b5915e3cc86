/*
 * Discovers Oracle tables across all schemas of each requested database and turns each into a
 * JDBCSchema. recognizeTarget parses the configured URL once. For each database it points the
 * connection at that database, opens it through the inherited connect helper, and lists every
 * TABLE row, passing the fixed CATALOG value and no schema filter. Rows whose schema is in
 * blacklistedSchemas are skipped. The rest are filtered by exclusion path and type, and their
 * columns and, where the database allows, indexes are passed to getColumnMetadata. Result sets are
 * closed table by table, and error code 1000 (too many open cursors) is handled both at the index
 * lookup and per database.
 */
package com.amazonaws.glue.crawler.jdbc.wrappers;

import com.amazonaws.glue.crawler.jdbc.utils.CompressionType;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCConfiguration;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCConstants;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCSchema;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCUtils;
import com.amazonaws.glue.crawler.jdbc.utils.ListingUtils;
import com.amazonaws.glue.crawler.jdbc.utils.Properties;
import com.amazonaws.glue.jdbc.commons.JdbcArguments;
import com.amazonaws.glue.jdbc.commons.JdbcConnection;
import com.amazonaws.glue.jdbc.commons.JdbcUrl;
import com.amazonaws.services.glue.model.InvalidInputException;
import com.amazonaws.services.glue.schema.Schema;
import com.amazonaws.services.glue.schema.types.Field;
import com.amazonaws.services.glue.schema.types.StructType;
import com.amazonaws.services.s3.AmazonS3;
import com.google.common.base.Throwables;

import java.io.InvalidObjectException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleWrapper extends AbstractJDBCWrapper {

    private final static Logger logger = LogManager.getLogger();

    /**
     * Schemas whose tables are never crawled. List.contains makes the match exact and
     * case-sensitive, so an entry must equal the TABLE_SCHEM value the driver reports.
     */
    private final static List<String> blacklistedSchemas = Collections.unmodifiableList(Arrays.asList(
            "ANONYMOUS",
            "APEX_040200",
            "APEX_PUBLIC_USER",
            "APPQOSSYS",
            "AUDSYS",
            "BI",
            "CTXSYS",
            "DBSNMP",
            "DIP",
            "DVF",
            "DVSYS",
            "EXFSYS",
            "FLOWS_FILES",
            "GSMADMIN_INTERNAL",
            "GSMCATUSER",
            "GSMUSER",
            "HR",
            "IX",
            "LBACSYS",
            "MDDATA",
            "MDSYS",
            "OE",
            "ORACLE_OCM",
            "ORDDATA",
            "ORDPLUGINS",
            "ORDSYS",
            "OUTLN",
            "PM",
            "XDB",
            "SCOTT",
            "SH",
            "SI_INFORMTN_SCHEMA",
            "SPATIAL_CSW_ADMIN_USR",
            "SPATIAL_WFS_ADMIN_USR",
            "SYS",
            "SYSBACKUP",
            "SYSDG",
            "SYSKM",
            "SYSTEM",
            "WMSYS",
            "RDSADMIN",
            "DBSFWUSER"
    ));

    /**
     * Passed as the catalog argument of every metadata call in this class, in place of the
     * database name.
     */
    private final static String CATALOG = "ALL_TABLES";

    @Override
    protected boolean isBlacklisted(String entityName) {
        // Checked for each listed table row before any other work is done on it.
        return blacklistedSchemas.contains(entityName);
    }

    public OracleWrapper(final JDBCConfiguration conf, final Driver driver) {
        super(conf, driver);
    }

    @Override
    protected String driverUrl() {
        // Thin-driver prefix, which also starts the URLs built by jdbcConnectionURI.
        return "jdbc:oracle:thin";
    }

    @Override
    protected String jdbcConnectionURI(final String database) {
        return String.format("%s://@%s:%d/%s", driverUrl(), conf.getHostname(), conf.getPort(), database);
    }

    @Override
    public List<JDBCSchema> recognizeTarget(final List<String> databases,
                                            final String schema,
                                            final String table,
                                            final String columns,
                                            final List<String> exclusionPaths,
                                            final boolean useExclusionPatterns,
                                            final boolean enforceFullSSL,
                                            final String customJDBCCert,
                                            final boolean skipCustomJDBCCertValidation,
                                            final String customJDBCCertString,
                                            final AmazonS3 s3,
                                            final boolean canLogExclusions,
                                            final boolean useNewPostgresQuery,
                                            final boolean enableRemarksForDriver) {
        final List<JDBCSchema> outputList = new ArrayList<>();

        JdbcUrl jdbcUrl;
        try {
            jdbcUrl = JdbcUrl.fromUrl(conf.getUrl());
        } catch (final InvalidObjectException e) {
            throw Throwables.propagate(e);
        }
        JdbcConnection jdbcConnection = JdbcConnection.builder()
                .driver(driver)
                .jdbcArguments(new JdbcArguments(conf.getUserName(), conf.getPassword()))
                .jdbcUrl(jdbcUrl)
                .build();

        for (final String database: databases) {
            jdbcUrl = jdbcUrl.withDatabase(database);
            jdbcConnection = jdbcConnection.withJdbcUrl(jdbcUrl);
            try (final Connection conn = connect(s3, jdbcConnection, enforceFullSSL, customJDBCCert, skipCustomJDBCCertValidation, customJDBCCertString, jdbcUrl.getVendor().getName(), enableRemarksForDriver)) {
               final DatabaseMetaData metaData = conn.getMetaData();
               // A null schema pattern lists tables in every schema, and only the TABLE type is
               // requested, so views are not returned.
               final ResultSet allTablesForSchema = metaData.getTables(
                       CATALOG,
                       null,
                       toSQLPattern(table),
                       new String[]{"TABLE"});

               boolean moreTables = allTablesForSchema.next();
               // Holds the last blacklisted schema that was logged, so consecutive rows from one
               // schema log a single line. A schema whose rows are not consecutive is logged
               // again.
               String repetitiveSchema = "";
               while (moreTables) {
                   final String schemaName = allTablesForSchema.getString("TABLE_SCHEM");
                   if (isBlacklisted(schemaName)) {
                       // The cursor must advance before continue, or the loop would keep reading
                       // the same blacklisted row.
                       moreTables = allTablesForSchema.next();
                       if (!repetitiveSchema.equals(schemaName)) {
                           logger.info("Schema name {} blacklisted - skipping over", schemaName);
                       }
                       repetitiveSchema = schemaName;
                       continue;
                   }
                   final String tableName = allTablesForSchema.getString("TABLE_NAME");
                   // Paths have three parts, for example orcl/SALES/ORDERS, and are checked
                   // against exclusionPaths.
                   final String tablePath = database + "/" + schemaName + "/" + tableName;
                   final String tableType = allTablesForSchema.getString("TABLE_TYPE");
                   final String tableComments = allTablesForSchema.getString("REMARKS");
                   logger.info("Found Table path: {} - Table type: {}", tablePath, tableType);
                   // The cursor advances before the filters below, so each continue moves to the
                   // next row.
                   moreTables = allTablesForSchema.next();

                   if(!ListingUtils.isIncluded(tablePath, exclusionPaths, database, useExclusionPatterns, false, canLogExclusions)) {
                       continue;
                   }

                   // A null type is dropped before it can reach TypeOfData.fromString.
                   if (tableType == null) {
                       continue;
                   }

                   final Optional<Properties.TypeOfData> typeOfDataOptional = Properties.TypeOfData.fromString(tableType);
                   if (!typeOfDataOptional.isPresent()) {
                       continue;
                   }

                   final ResultSet allColumns = metaData.getColumns(
                           CATALOG,
                           schemaName,
                           tableName,
                           toSQLPattern(columns));
                   // No imported-key lookup is made for Oracle, so getColumnMetadata receives null
                   // for references.
                   ResultSet allRefs = null;
                   ResultSet allIndices;
                   try {
                       // The quoted name is passed exactly as written. approximate=true lets the
                       // driver return values that may be approximate instead of exact statistics.
                       allIndices = metaData.getIndexInfo(
                               CATALOG,
                               schemaName,
                               '"' + tableName + '"',
                               false,
                               true);
                   } catch (final SQLException e) {
                       // Error code 1000 (too many open cursors) only skips the indices of this table
                       if (e.getErrorCode() != 1000) {
                           // Any other error reaches the outer catch and ends the run.
                           throw e;
                       } else {
                           logger.info("Unable to retrieve indices for schema:" + schemaName + " and table:" + tableName);
                           // Null marks that no index result set exists, so the close further down
                           // is skipped.
                           allIndices = null;
                       }
                   }
                   // The table is named as a quoted schema-qualified identifier, for example
                   // "SALES"."ORDERS".
                   final List<Field> fields = getColumnMetadata(conn, '"' + schemaName + "\".\"" + tableName + '"', allColumns, allRefs, allIndices);
                   Properties tableProperties = new Properties(CompressionType.NONE, typeOfDataOptional.get())
                           .addProperty("connectionName", conf.getConnectionName());
                   if (enableRemarksForDriver) {
                       tableProperties.addProperty(JDBCConstants.TABLE_COMMENTS, tableComments);
                   }
                   final StructType struct = new StructType(fields);

                   // Three-part path, with classification oracle and confidence 1.0 for every
                   // table.
                   final JDBCSchema output = new JDBCSchema(sanitizedPath(database, schemaName, tableName,
                           columns), 1.0, "oracle", tableProperties, new Schema(struct));
                   outputList.add(output);

                   // Closing per table frees each table's result sets before the next table,
                   // instead of holding them until the connection closes. Skipped tables never
                   // opened them.
                   if (allColumns != null) {
                       allColumns.close();
                   }
                   if (allIndices != null) {
                       allIndices.close();
                   }
               }
               // Reached only when every row has been read without an exception.
               allTablesForSchema.close();
            } catch (final SQLException e) {
                String errorMessage = JDBCUtils.renderSQLException(database, e);
                // Cursor exhaustion from any call other than the index lookup lands here, and the
                // message is prefixed with advice to raise the open-cursor limit.
                if (e.getErrorCode() == 1000) {
                    errorMessage = "Increase the limit of open cursors in the Oracle database configuration. \n" +
                            errorMessage;
                }
                throw new InvalidInputException(errorMessage);
            }
        }

        return outputList;
    }
}
