/*
 * Crawls Snowflake through JDBC and turns each eligible table or view into a JDBCSchema that
 * carries table properties and a column struct. For each requested database, it points the URL and
 * connection at that database and connects through the inherited connect. It then walks schemas
 * and tables from DatabaseMetaData, skipping INFORMATION_SCHEMA, excluded paths and unrecognized
 * table types. Extra details come from INFORMATION_SCHEMA queries: view text, last-altered time,
 * and an external table's S3 stage location and file format. Any SQLException stops the crawl and
 * is rethrown as InvalidInputException for that database.
 */
package com.amazonaws.glue.crawler.jdbc.wrappers;

import com.amazonaws.glue.crawler.jdbc.s3.S3Utils;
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
import com.amazonaws.util.StringUtils;
import com.google.common.base.Throwables;

import java.io.InvalidObjectException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnowflakeWrapper extends AbstractJDBCWrapper {
	private static final Logger logger = LogManager.getLogger();
	/**
	 * Schemas named here are skipped by isBlacklisted; the match is exact and case-sensitive, so
	 * only the upper-case name is skipped.
	 */
	private static final List<String> blacklistedSchemas = Collections.singletonList("INFORMATION_SCHEMA");

	public SnowflakeWrapper(JDBCConfiguration conf, Driver driver) {
		super(conf, driver);
	}

	@Override
	protected boolean isBlacklisted(String entityName) {
		return blacklistedSchemas.contains(entityName);
	}

	@Override
	protected String driverUrl() {
		return null;
	}

	// Escapes a value for use inside a single-quoted Snowflake string literal
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Both replacements double their character, so their order does not matter. For example,
		// O'Brien\x becomes O''Brien\\x. A null input passes through, and String.format then
		// writes the word null inside the quotes.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public List<JDBCSchema> recognizeTarget(List<String> databases, String schema, String table, String columns,
			List<String> exclusions, boolean useExclusionPatterns, boolean enforceFullSSL, String customJDBCCert,
			boolean skipCustomJDBCCertValidation, String customJDBCCertString, final AmazonS3 s3,
			boolean canLogExclusions, final boolean useNewPostgresQuery, boolean enableRemarksForDriver) {
		List<JDBCSchema> outputList = new ArrayList<>();
		
		JdbcUrl jdbcUrl;
		try {
			jdbcUrl = JdbcUrl.fromUrl(conf.getUrl());
		} catch (InvalidObjectException e) {
			// A malformed configured URL is rethrown unchecked before any connection is attempted.
			throw Throwables.propagate(e);
		}

		JdbcConnection jdbcConnection = JdbcConnection.builder()
				.driver(driver)
				.jdbcArguments(new JdbcArguments(conf.getUserName(), conf.getPassword()))
				.jdbcUrl(jdbcUrl)
				.build();

		for (String database : databases) {
			// withDatabase and withJdbcUrl return new values that are reassigned, so each loop
			// pass retargets the previous URL and connection to the current database.
			jdbcUrl = jdbcUrl.withDatabase(database);
			jdbcConnection = jdbcConnection.withJdbcUrl(jdbcUrl);

			// try-with-resources closes this connection after each database, including when a
			// SQLException is thrown.
			try (Connection conn = connect(s3, jdbcConnection, enforceFullSSL, customJDBCCert, skipCustomJDBCCertValidation, customJDBCCertString, jdbcUrl.getVendor().getName(), enableRemarksForDriver)) {
				logger.info("Was able to successfully connect to the jdbc url {}", conf.getUrl());
				DatabaseMetaData metaData = conn.getMetaData();
				String catalogName = conn.getCatalog();

				for (String schemaName : getSchemaNames(metaData, database, schema)) {
					if (isBlacklisted(schemaName)) {
						continue;
					}
					logger.info("Schema Name: " + schemaName);

					// The table name filter goes through toSQLPattern, and a null types argument
					// asks for every table type.
					ResultSet allTablesForSchema = metaData.getTables(catalogName, schemaName, toSQLPattern(table),
							null);

					boolean moreTables = allTablesForSchema.next();
					while (moreTables) {
						String tableName = allTablesForSchema.getString("TABLE_NAME");
						logger.info("Table Name: " + tableName);

						String tablePath = database + "/" + schemaName + "/" + tableName;
						String tableType = allTablesForSchema.getString("TABLE_TYPE");
						String tableComments = allTablesForSchema.getString("REMARKS");

						// The cursor is advanced before any continue below, so a skipped table
						// never leaves the loop stuck on the same row.
						moreTables = allTablesForSchema.next();

						// Exclusions are tested against the database/schema/table path, for
						// example SALES/PUBLIC/ORDERS.
						if (!ListingUtils.isIncluded(tablePath, exclusions, database, useExclusionPatterns, false,
								canLogExclusions)) {
							continue;
						}

						Optional<Properties.TypeOfData> typeOfDataOptional = Properties.TypeOfData
								.fromString(tableType);
						// Table types that Properties.TypeOfData cannot map are dropped without
						// any output.
						if (!typeOfDataOptional.isPresent()) {
							continue;
						}

						Properties tableProperties = new Properties(CompressionType.NONE, typeOfDataOptional.get())
								.addProperty("connectionName", conf.getConnectionName());
						if (enableRemarksForDriver) {
							tableProperties.addProperty(JDBCConstants.TABLE_COMMENTS, tableComments);
						}

						String format = "snowflake";
						String location = sanitizedPath(database, schemaName, tableName, columns);

						Statement statement = conn.createStatement();
						// A new statement is created for every table, and the JSON result-format
						// setting is issued on it before the INFORMATION_SCHEMA queries run.
						statement.executeQuery("ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT='JSON'");

						if (tableType.equals("VIEW")) {
							String sqlQuery = String.format(
									"SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_CATALOG = '%s' AND TABLE_SCHEMA = '%s' AND TABLE_NAME = '%s'",
									escapeLiteral(database), escapeLiteral(schemaName), escapeLiteral(tableName));
							ResultSet queryResult = statement.executeQuery(sqlQuery);
							String viewDefinition = "";
							String viewDefinitionEncoded = "";
							// If several rows come back, the last one wins; with no rows the
							// definition stays empty and no view properties are added.
							while (queryResult.next()) {
								viewDefinition = queryResult.getString("VIEW_DEFINITION");
								logger.info("VIEW_DEFINITION: " + viewDefinition);
							}

							// Add View defintitions to the table properties
							if (!StringUtils.isNullOrEmpty(viewDefinition)) {
								// The raw text and its Base64 form are checked against the limit
								// separately. Base64 is about 4/3 the size, so a 300-character
								// definition (400 encoded) may keep the original text but lose the
								// expanded text. getBytes uses the platform default charset.
								if (viewDefinition.length() <= JDBCConstants.MAX_VIEW_STATEMENT_LENGTH) {
									tableProperties.addProperty(JDBCConstants.VIEW_ORIGINAL_TEXT, viewDefinition);
								}
								viewDefinitionEncoded = Base64.getEncoder().encodeToString(viewDefinition.getBytes());
								logger.info("Encoded View Definition: " + viewDefinitionEncoded);
								if (viewDefinitionEncoded.length() <= JDBCConstants.MAX_VIEW_STATEMENT_LENGTH) {
									tableProperties.addProperty(JDBCConstants.VIEW_EXPANDED_TEXT, viewDefinitionEncoded);
								}
							}
							queryResult.close();
						} else {
							// Extract table level related info such as last_altered date
							String sqlQuery = String.format(
									"SELECT LAST_ALTERED, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_CATALOG = '%s' AND TABLE_SCHEMA = '%s' AND TABLE_NAME = '%s'",
									escapeLiteral(database), escapeLiteral(schemaName), escapeLiteral(tableName));
							ResultSet queryResult = statement.executeQuery(sqlQuery);
							String lastAlteredDate = "";
							String table_type = "";
							while (queryResult.next()) {
								lastAlteredDate = queryResult.getString("LAST_ALTERED");
								table_type = queryResult.getString("TABLE_TYPE");
								logger.info("Last Altered Date: " + lastAlteredDate);
								logger.info("Table Type: " + tableType);
							}

							// Add LAST_ALTERED timestamp to the table properties
							if (!StringUtils.isNullOrEmpty(lastAlteredDate)) {
								tableProperties.addProperty(JDBCConstants.TABLE_LAST_ALTERED, lastAlteredDate);
							}

							// The external-table decision uses TABLE_TYPE from
							// INFORMATION_SCHEMA.TABLES, not the type reported by
							// DatabaseMetaData.
							boolean isExternalTable = (table_type != null && table_type.equals("EXTERNAL TABLE"));

							if (isExternalTable) {
								// Extract external table s3 location and file format
								String externalTableQuery = String.format(
										"SELECT LOCATION, FILE_FORMAT_NAME, FILE_FORMAT_TYPE FROM INFORMATION_SCHEMA.EXTERNAL_TABLES WHERE TABLE_CATALOG = '%s' AND TABLE_SCHEMA = '%s' AND TABLE_NAME = '%s'",
										escapeLiteral(database), escapeLiteral(schemaName), escapeLiteral(tableName));
								queryResult = statement.executeQuery(externalTableQuery);

								String table_location = "";
								String file_format_name = "";
								String file_format_type = "";
								while (queryResult.next()) {
									table_location = queryResult.getString("LOCATION");
									logger.info("Table location: " + table_location);
									file_format_name = queryResult.getString("FILE_FORMAT_NAME");
									file_format_type = queryResult.getString("FILE_FORMAT_TYPE");
								}

								if (!StringUtils.isNullOrEmpty(table_location)) {
									// LOCATION must split on dots into exactly three parts, such
									// as @DB.SCHEMA.STAGE/path. Any other count, including a dot
									// inside the path, skips the whole table, so it never reaches
									// outputList.
									String[] table_location_info = table_location.split("[.]");

									if (table_location_info.length != 3) {
										statement.close();
										continue;
									}

									String stage_database = table_location_info[0];
									// The leading @ that marks a stage reference is removed so the
									// database name can match STAGE_CATALOG.
									if (stage_database.startsWith("@")) {
										stage_database = stage_database.substring(1);
									}
									String stage_schema = table_location_info[1];
									String stage_name = table_location_info[2];
									String additionalPath = "";

									// For example, STG/a/b yields stage STG and extra path a/b.
									// STG/ yields just STG, because split drops trailing empty
									// strings. A stage part that is exactly / skips the table.
									if (stage_name.contains("/")) {
										if (stage_name.equals("/")) {
											statement.close();
											continue;
										}
										String[] stageNamePathInfo = stage_name.split("/");
										int stageNamePathInfoLength = stageNamePathInfo.length;
										stage_name = stageNamePathInfo[0];
										if (stageNamePathInfoLength >= 2) {
											additionalPath = String.join("/",
													Arrays.copyOfRange(stageNamePathInfo, 1, stageNamePathInfoLength));
										}
									}

									// Extract stage url for the external table
									String stageLocationQuery = String.format(
											"SELECT STAGE_URL FROM INFORMATION_SCHEMA.STAGES WHERE STAGE_CATALOG = '%s' AND STAGE_SCHEMA = '%s' AND STAGE_NAME = '%s'",
											escapeLiteral(stage_database), escapeLiteral(stage_schema),
											escapeLiteral(stage_name));
									queryResult = statement.executeQuery(stageLocationQuery);
									String stage_url = "";
									while (queryResult.next()) {
										stage_url = queryResult.getString("STAGE_URL");
									}

									// The stage URL stays empty when no row matches. An empty or
									// invalid S3 path skips the table entirely, not just its
									// location property.
									if (!S3Utils.isValidS3Path(stage_url)) {
										statement.close();
										continue;
									}

									if (!StringUtils.isNullOrEmpty(additionalPath)) {
										if (!stage_url.endsWith("/")) {
											stage_url = stage_url + "/";
										}
										stage_url = stage_url + additionalPath;
									}

									logger.info("Table S3 Location: " + stage_url);
									// Add the location of the s3 external table to the table properties
									tableProperties.addProperty(JDBCConstants.EXTERNAL_TABLE_S3_LOCATION, stage_url);
								}

								// The named file format is looked up in the external table's own
								// database and schema. A matching row replaces the type read from
								// EXTERNAL_TABLES.
								if (!StringUtils.isNullOrEmpty(file_format_name)) {
									// Extract external table file format type
									String fileFormatQuery = String.format(
											"SELECT FILE_FORMAT_TYPE FROM INFORMATION_SCHEMA.FILE_FORMATS WHERE FILE_FORMAT_CATALOG = '%s' AND FILE_FORMAT_SCHEMA = '%s' AND FILE_FORMAT_NAME = '%s'",
											escapeLiteral(database), escapeLiteral(schemaName),
											escapeLiteral(file_format_name));
									queryResult = statement.executeQuery(fileFormatQuery);
									while (queryResult.next()) {
										file_format_type = queryResult.getString("FILE_FORMAT_TYPE");
									}
								}

								// Goal here is to convert all file format types to lowercase
								file_format_type = file_format_type.toLowerCase();
								logger.info("File Format Type: " + file_format_type);
								tableProperties.addProperty(JDBCConstants.EXTERNAL_TABLE_FILE_FORMAT,
										file_format_type);
							}
							queryResult.close();
						}
						// The statement is closed before the column, key and index metadata calls,
						// which use DatabaseMetaData instead.
						statement.close();

						ResultSet allColumns = metaData.getColumns(catalogName, schemaName, tableName,
								toSQLPattern(columns));
						ResultSet allRefs = metaData.getImportedKeys(catalogName, schemaName, tableName);
						ResultSet allIndices = metaData.getIndexInfo(catalogName, schemaName, tableName, false, false);
						// Columns are filtered by the same toSQLPattern conversion, and the table
						// is passed to getColumnMetadata as a schema.table name.
						List<Field> fields = getColumnMetadata(conn, schemaName + "." + tableName, allColumns, allRefs,
								allIndices);
						StructType struct = new StructType(fields);

						JDBCSchema output = new JDBCSchema(location, 1.0, format, tableProperties,
								new Schema(struct));
						outputList.add(output);
					}

					allTablesForSchema.close();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage());
				// The error is rendered with the failing database name. Throwing here abandons any
				// remaining databases and discards the tables already collected.
				throw new InvalidInputException(JDBCUtils.renderSQLException(database, e));
			}
		}

		// Results follow the order of databases, then schemas, then tables as the metadata
		// returned them.
		return outputList;
	}
}
