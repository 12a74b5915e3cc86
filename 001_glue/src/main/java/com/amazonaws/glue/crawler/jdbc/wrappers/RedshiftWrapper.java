/*
 * Crawls Redshift databases over JDBC and turns each matching table into a JDBCSchema holding its
 * column fields and table properties. recognizeTarget parses the configured URL once, then for
 * each requested database points the URL and connection at that database and opens a connection
 * through the inherited connect. It then walks schemas from getSchemaNames and tables from
 * DatabaseMetaData.getTables, filters them by exclusion paths and by table type, and builds fields
 * with getColumnMetadata. The driver, credentials and connection name come from the conf and
 * driver handed to the base constructor.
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
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RedshiftWrapper extends AbstractJDBCWrapper {

  private static final Logger logger = LogManager.getLogger();

  public RedshiftWrapper(final JDBCConfiguration conf, final Driver driver) {
    super(conf, driver);
  }

  @Override
  protected boolean isBlacklisted(final String entityName) {
    // no blacklisted tables or dbs in Redshift
    return false;
  }

  @Override
  protected String driverUrl() {
    return "jdbc:redshift";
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
      // A malformed URL fails before any database is tried; Throwables.propagate rethrows the
      // checked InvalidObjectException wrapped in an unchecked exception.
      jdbcUrl = JdbcUrl.fromUrl(conf.getUrl());
    } catch (InvalidObjectException invalidObjectException) {
      throw Throwables.propagate(invalidObjectException);
    }
    JdbcConnection jdbcConnection = JdbcConnection.builder()
      .driver(driver)
      .jdbcArguments(new JdbcArguments(conf.getUserName(), conf.getPassword()))
      .jdbcUrl(jdbcUrl)
      .build();
    for (final String database : databases) {
      // Both the URL and the connection are rebuilt on each pass, so each iteration connects to
      // its own database, starting from the previous iteration's values.
      jdbcUrl = jdbcUrl.withDatabase(database);
      jdbcConnection = jdbcConnection.withJdbcUrl(jdbcUrl);
      // Try-with-resources closes this database's connection before the next database is opened,
      // including when an SQLException leaves the block.
      try (final Connection conn = connect(s3, jdbcConnection, enforceFullSSL, customJDBCCert, skipCustomJDBCCertValidation, customJDBCCertString, jdbcUrl.getVendor().getName(), enableRemarksForDriver)) {
        logger.info("Was able to successfully connect to the jdbc url {}", jdbcUrl);
        final DatabaseMetaData metaData = conn.getMetaData();
        final String catalogName = conn.getCatalog();
        for (final String schemaName : getSchemaNames(metaData, database, schema)) {
            // isBlacklisted in this class returns false, so no schema is skipped here.
            if (isBlacklisted(schemaName)) {
              continue;
            }
            final ResultSet allTablesForSchema = metaData.getTables(catalogName, schemaName,
                toSQLPattern(table), null);
            boolean moreTables = allTablesForSchema.next();
            while (moreTables) {
              final String tableName = allTablesForSchema.getString("TABLE_NAME");
              // Builds the slash-separated path used for exclusion matching, e.g. database "dev",
              // schema "public", table "sales" gives "dev/public/sales".
              final String tablePath = database + "/" + schemaName + "/" + tableName;
              final String tableType = allTablesForSchema.getString("TABLE_TYPE");
              final String tableComments = allTablesForSchema.getString("REMARKS");
              // The cursor is advanced before the filters below, so each continue still moves on
              // to the next row instead of reading the same table again.
              moreTables = allTablesForSchema.next();
              if (!ListingUtils.isIncluded(tablePath, exclusionPaths, database, useExclusionPatterns, false, canLogExclusions)) {
                continue;
              }
              // Tables whose TABLE_TYPE does not map to a known TypeOfData are dropped without
              // error.
              final Optional<Properties.TypeOfData> typeOfDataOptional = Properties.TypeOfData.fromString(tableType);
              if (!typeOfDataOptional.isPresent()) {
                continue;
              }
              // Columns are narrowed by the columns pattern, and getIndexInfo is called with
              // unique set to false, so non-unique indexes are returned as well. All three result
              // sets go to getColumnMetadata together with the "schema.table" name, e.g.
              // "public.sales".
              final ResultSet allColumns = metaData.getColumns(catalogName, schemaName, tableName,
                  toSQLPattern(columns));
              final ResultSet allRefs = metaData.getImportedKeys(
                  catalogName, schemaName, tableName);
              final ResultSet allIndices = metaData.getIndexInfo(catalogName, schemaName, tableName, false, false);
              /**
               * method called for constructing the actual meta data
               */
              final List<Field> fields = getColumnMetadata(conn, schemaName + "." + tableName, allColumns, allRefs, allIndices);
              final StructType struct = new StructType(fields);
              // Each table is recorded as uncompressed and tagged with the configured connection
              // name.
              final Properties tableProperties = new Properties(CompressionType.NONE, typeOfDataOptional.get()).addProperty("connectionName", conf.getConnectionName());
              // The table's REMARKS are kept only when driver remarks are enabled; otherwise no
              // comment property is added.
              if(enableRemarksForDriver) {
                tableProperties.addProperty(JDBCConstants.TABLE_COMMENTS, tableComments);
              }
              // Each result carries a fixed confidence of 1.0 and the classification "redshift",
              // under a path built by sanitizedPath.
              final JDBCSchema output = new JDBCSchema(sanitizedPath(database, schemaName, tableName, columns), 1.0, "redshift", tableProperties, new Schema(struct));
              outputList.add(output);
            }
            allTablesForSchema.close();
        }
      }
      catch (final SQLException e) {
        // Any SQL failure ends the whole crawl; the message names the failing database, and
        // databases after it are not visited.
        throw new InvalidInputException(JDBCUtils.renderSQLException(database, e));
      }
    }
    // An empty database list, or one where every table is filtered out, yields an empty list.
    return outputList;
  }
}
