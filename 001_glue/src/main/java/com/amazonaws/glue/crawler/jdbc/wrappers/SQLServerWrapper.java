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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Crawls SQL Server through JDBC metadata. For each requested database it walks the server's
 * catalogs, then their schemas, then their tables, and returns one JDBCSchema per kept table.
 */
public class SQLServerWrapper extends AbstractJDBCWrapper {

  private static final Logger logger = LogManager.getLogger();
  /**
   * A database, schema or table given as this value means all of them. It also turns off the
   * not-found warnings.
   */
  public static final String PATH_WILDCARD = "%";

  public SQLServerWrapper(final JDBCConfiguration conf, final Driver driver) {
    super(conf,driver) ;
  }

  @Override
  protected String driverUrl() {
    return "jdbc:sqlserver";
  }

  /**
   * These names are matched exactly and case-sensitively against both catalog names and schema
   * names.
   */
  private static final List<String> blacklistedSchemas = Collections.unmodifiableList(Arrays.asList(
      "INFORMATION_SCHEMA",
      "sys",
      // MSSQL Server system dbs
      "master",
      "model",
      "msdb",
      // Amazon RDS admin db and the temp db
      "rdsadmin",
      "tempdb"
  ));

  @Override
  protected boolean isBlacklisted(final String entityName) {
    return blacklistedSchemas.contains(entityName);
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
    } catch (InvalidObjectException invalidObjectException) {
      throw Throwables.propagate(invalidObjectException);
    }
    JdbcConnection jdbcConnection = JdbcConnection.builder()
      .driver(driver)
      .jdbcArguments(new JdbcArguments(conf.getUserName(), conf.getPassword()))
      .jdbcUrl(jdbcUrl)
      .build();
    for (final String database : databases) {
      // For the wildcard the URL names no database, and every catalog visible on that one
      // connection is crawled.
      jdbcUrl = jdbcUrl.withDatabase(PATH_WILDCARD.equals(database) ? "" : database);
      jdbcConnection = jdbcConnection.withJdbcUrl(jdbcUrl);
      try (Connection conn = connect(s3, jdbcConnection, enforceFullSSL, customJDBCCert, skipCustomJDBCCertValidation, customJDBCCertString, jdbcUrl.getVendor().getName(), enableRemarksForDriver)) {
        logger.info("Was able to successfully connect to the jdbc url {}", jdbcUrl);
        final DatabaseMetaData metaData = conn.getMetaData();
        final ResultSet allCatalogs = metaData.getCatalogs();
        while(allCatalogs.next()) {
          final String catalogName = allCatalogs.getString("TABLE_CAT");
          logger.info("Found SQLServer catalog named: {}", catalogName);
          if(isBlacklisted(catalogName)) {
            logger.info("Catalog name {} blacklisted - skipping over", catalogName);
            continue;
          }

          // Even for a named database all catalogs are listed; only the one whose name matches
          // exactly is crawled.
          if (!database.equals(PATH_WILDCARD) && !catalogName.equals(database)) {
            logger.info("Path not wildcard & current catalog name {} does not match name provided one", catalogName);
            continue;
          }

          // Only this call gets the bracket-escaped catalog; getTables and getColumns below
          // receive the raw name. The schema is passed as given, not through toSQLPattern.
          final ResultSet allSchemas = metaData.getSchemas(escapeIdentifier(catalogName), schema);
          boolean moreSchema = allSchemas.next();
          // An empty result is only worth a warning when a specific schema was asked for.
          if (!moreSchema && !schema.equals(PATH_WILDCARD)) {
            logger.warn(String.format("Cannot find schema %s.%s", database, schema));
          }
          while (moreSchema) {
              final String schemaName = allSchemas.getString(1);
              // Moving forward first lets the blacklist continue go on to the next schema.
              moreSchema = allSchemas.next();
              if (isBlacklisted(schemaName)) {
                logger.info("Schema name {} blacklisted - skipping over", schemaName);
                continue;
              }

              /**
               * method used for getting all tables under a particular schema
               */
              final ResultSet allTablesForSchema = metaData.getTables(catalogName, schemaName,
                  table, null);
              boolean moreTables = allTablesForSchema.next();
              if (!moreTables && !table.equals(PATH_WILDCARD)) {
                logger.warn(String.format("Cannot find table %s.%s.%s", database, schema, table));
              }
              while (moreTables) {
                /**
                 * method used for getting table name
                 */
                final String tableName = allTablesForSchema.getString("TABLE_NAME");
                // The path uses the actual catalog name, so with the wildcard database the
                // exclusion check sees real database names.
                final String tablePath = catalogName + "/" + schemaName + "/" + tableName;
                final String tableType = allTablesForSchema.getString("TABLE_TYPE");
                final String tableComments = allTablesForSchema.getString("REMARKS");
                final String fullyQualifiedTableName = "[" + catalogName + "].[" + schemaName + "].["
                        + tableName + "]";
                // Moving forward before the filters keeps each continue from rereading the same
                // row.
                moreTables = allTablesForSchema.next();
                // filter excluded paths
                if (!ListingUtils.isIncluded(tablePath, exclusionPaths, database, useExclusionPatterns, false, canLogExclusions)) {
                  logger.info("Table {} excluded - skipping over", tablePath);
                  continue;
                }
                final Optional<Properties.TypeOfData> typeOfDataOptional = Properties.TypeOfData.fromString(tableType);
                if (!typeOfDataOptional.isPresent()) {
                  logger.info("Unsupported table type: {}", tableType);
                  continue;
                }
                logger.info("Getting columns for table path:" + tablePath);
                final ResultSet allColumns = metaData.getColumns(catalogName, schemaName, tableName,
                    toSQLPattern(columns));
                /**
                 * getImportedKeys: this will list Foreign Key Metadata
                 *
                 * getIndexInfo: this will list index/sort key information acc to arg 4
                 */
                final ResultSet allRefs = metaData.getImportedKeys(
                    catalogName, schemaName, tableName);

                final ResultSet allIndices = metaData.getIndexInfo(catalogName, schemaName, tableName, false, false);
                final List<Field> fields = getColumnMetadata(conn, fullyQualifiedTableName, allColumns, allRefs, allIndices);
                final StructType struct = new StructType(fields);
                final Properties tableProperties = new Properties(CompressionType.NONE, typeOfDataOptional.get()).addProperty("connectionName", conf.getConnectionName());
                if(enableRemarksForDriver) {
                  tableProperties.addProperty(JDBCConstants.TABLE_COMMENTS, tableComments);
                }
                final JDBCSchema output = new JDBCSchema(sanitizedPath(catalogName, schemaName, tableName, columns), 1.0, "sqlserver", tableProperties, new Schema(struct));
                outputList.add(output);
              }
              allTablesForSchema.close();
            }
          allSchemas.close();
        }
      } catch (final SQLException e) {
        // Only a database that is being restored and a rejected login become invalid input. Every
        // other SQL failure is logged and rethrown unchecked, which also stops the crawl.
        if (e.getMessage().contains("It is in the middle of a restore") || e.getMessage().contains("The login failed")) {
          throw new InvalidInputException(JDBCUtils.renderSQLException(database, e));
        } else {
          logger.error("Exception while crawling SQLServer database", e);
          Throwables.propagate(e);
        }
      }
    }
    return outputList;
  }
  /**
   * Puts brackets around an identifier
   *
   * @param identifier The identifier
   * @return Identifier with brackets in the start and end unless it's already present
   */
  private static String escapeIdentifier(final String identifier) {
    if (StringUtils.isBlank(identifier)) {
      return "";
    }
    if (identifier.startsWith("[") && identifier.endsWith("]")) {
      return identifier;
    }

    return "[" + identifier.replaceAll("]", "]]") + "]";
  }
}
