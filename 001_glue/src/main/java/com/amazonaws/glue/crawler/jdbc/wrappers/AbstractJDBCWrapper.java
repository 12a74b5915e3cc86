/*
 * Supplies the shared JDBC crawling logic that vendor subclasses build on. That logic connects
 * after importing a custom certificate, lists catalogs and schemas, builds dotted paths, and turns
 * database metadata result sets into schema Field objects. Subclasses provide driverUrl,
 * isBlacklisted and recognizeTarget, and jdbcConnectionURI joins driverUrl with the host and port
 * from conf. getColumnMetadata runs three passes in a fixed order. The columns pass fills a type
 * map and a property map keyed by column name, the foreign-key and index passes add to those
 * property maps, and the type map is then turned into Fields. Decimal columns get precision and
 * scale from an extra zero-row query on the same connection.
 */
package com.amazonaws.glue.crawler.jdbc.wrappers;

import com.amazonaws.glue.crawler.jdbc.utils.IndexType;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCConfiguration;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCConstants;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCSchema;
import com.amazonaws.glue.crawler.jdbc.utils.Pair;
import com.amazonaws.glue.jdbc.commons.CustomCertificateManager;
import com.amazonaws.glue.jdbc.commons.JdbcConnection;
import com.amazonaws.services.glue.schema.AtomicFactory;
import com.amazonaws.services.glue.schema.SchemaProperties;
import com.amazonaws.services.glue.schema.TypeCode;
import com.amazonaws.services.glue.schema.types.DecimalType;
import com.amazonaws.services.glue.schema.types.Field;
import com.amazonaws.services.s3.AmazonS3;
import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Getter
@ToString
@RequiredArgsConstructor
public abstract class AbstractJDBCWrapper {

    private static final Logger logger = LogManager.getLogger();

    protected final JDBCConfiguration conf;
    protected static final int CONNECTION_TIMEOUT = 10;
    protected static final int METRICS_WAIT_TIME = 10 * 1000;
    /**
     * Byte limit, measured in UTF-8, that trimByBytes applies to column remarks.
     */
    protected static final int MAX_COLUMN_LENGTH = 255;

    protected final Driver driver;

    /**
     * A schema or column argument equal to this value means match everything; the helpers compare
     * against it literally.
     */
    private static final String PATH_WILDCARD = "%";

    /**
     * Static and synchronized on the class, so only one thread at a time imports a certificate and
     * connects. Any failure of the import is wrapped in RuntimeException, and the connection is
     * attempted only after the import returns normally.
     */
    synchronized static Connection connect(
            AmazonS3 s3,
            JdbcConnection jdbcConnection,
            boolean enforceFullSSL,
            String customJDBCCert,
            boolean skipCustomJDBCCertValidation,
            String customJDBCCertString,
            String vendor,
            boolean enableRemarksForDriver) throws SQLException {
        //import custom certficate into cacert so that we can connect to the database
        try {
            CustomCertificateManager.importCustomJDBCCert(s3, vendor, customJDBCCert, skipCustomJDBCCertValidation);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return jdbcConnection.connect(enforceFullSSL, customJDBCCertString, enableRemarksForDriver);
    }

    protected String jdbcConnectionURI(String databaseName) {
        String url = String.format("%s://%s:%d/%s", driverUrl(), conf.getHostname(), conf.getPort(), databaseName);
        logger.info("url : {}", url);
        return url;
    }

    protected List<Field> getColumnMetadata(Connection conn,
                                            String tableName,
                                            ResultSet allColumns,
                                            ResultSet allRefs,
                                            ResultSet allIndices) throws SQLException {
        // Uses the driver's own identifier quote string in the decimal precision query.
        return getColumnMetadata(conn, tableName, allColumns, allRefs, allIndices, false);
    }

    /**
     * Both maps are keyed by COLUMN_NAME, so a repeated name replaces the earlier entry, and the
     * output order follows HashMap iteration, not table column order. A null result set skips its
     * pass. The result sets are read to the end but not closed here.
     */
    protected List<Field> getColumnMetadata(Connection conn,
                                            String tableName,
                                            ResultSet allColumns,
                                            ResultSet allRefs,
                                            ResultSet allIndices,
                                            boolean useNewPostgresQuery) throws SQLException {
        Map<String, Object> typeMap = new HashMap<>();
        Map<String, Map<String, String>> propsMap = new HashMap<>();

        while (allColumns != null && allColumns.next()) {
            String name = allColumns.getString("COLUMN_NAME");

            JDBCType jdbcType;
            try {
                // A DATA_TYPE code that JDBCType does not know becomes OTHER, which maps to
                // UNKNOWN, instead of failing the whole table.
                jdbcType = JDBCType.valueOf(allColumns.getInt("DATA_TYPE"));
            } catch (IllegalArgumentException e) {
                jdbcType = JDBCType.OTHER;
            }

            TypeCode dataType = jdbcToInternalDataType(jdbcType);
            String nativeType = allColumns.getString("TYPE_NAME");
            String nullable = getIsNullableOrUseDefault(allColumns);
            String remarks = allColumns.getString("REMARKS");

            // Rather than trusting the column listing, a query matching no rows is run so the
            // driver reports precision and scale through the result set metadata without reading
            // data.
            if (dataType == TypeCode.DECIMAL) {
                // Read precision and scale from the metadata of an empty query on the column
                Statement statement = conn.createStatement();
                String getPrecisionScaleStmt;
                // The default branch quotes with the driver's quote string; the other branch
                // always uses double quotes, doubling any inside the name. tableName is inserted
                // unchanged in both branches.
                if (!useNewPostgresQuery) {
                    getPrecisionScaleStmt = "Select " + quoteIdentifier(conn, name) + " FROM " + tableName + " where 1 = 0";
                } else {
                    logger.info("Using new Postgres query.");
                    getPrecisionScaleStmt = "Select \"" + name.replace("\"", "\"\"") + "\" FROM " + tableName + " where 1 = 0";
                }
                ResultSet rset = null;
                try {
                    rset = statement.executeQuery(getPrecisionScaleStmt);
                    int precision = rset.getMetaData().getPrecision(1);
                    int scale = rset.getMetaData().getScale(1);

                    // A precision of 0 cannot be used for a DecimalType
                    if (precision == 0) {
                        // Fall back to the maximum supported precision.
                        precision = DecimalType.getMaxPrecision();
                        // Scale is reset along with the backfilled precision.
                        scale = 0;
                    }
                    typeMap.put(name, new Pair<>(precision, scale));
                } catch (SQLException se) {
                    logger.info("Encountered exception:" + se.getErrorCode() + " with SQL state:" + se.getSQLState());
                    logger.info("Populating decimal type with default precision and scale");
                    typeMap.put(name, new Pair<Integer, Integer>(10,2));
                }
                // Runs after both the success and the failure path; errors while closing are only
                // logged.
                try{
                  if(rset!=null){
                    rset.close();
                  }
                  statement.close();
                }catch(Exception e){
                    logger.info("Encountered exception:" + e.getMessage() + " when trying to close result set");
                }
            } else {
                // Non-decimal columns store the TypeCode itself; the final step tells this apart
                // from a decimal's Pair by instanceof.
                typeMap.put(name, dataType);
            }

            // nullable holds the IS_NULLABLE text or an empty string, and nativeType is stored
            // under two keys.
            Map<String, String> fieldMap = new HashMap<>();
            fieldMap.put("nullable", nullable);
            fieldMap.put("nativeType", nativeType);
            fieldMap.put(JDBCConstants.COLUMN_RAWTYPES, nativeType);
            if (remarks != null) {
                // Remarks are cut to MAX_COLUMN_LENGTH UTF-8 bytes before they are stored.
                String commentString = trimByBytes(remarks);
                fieldMap.put(JDBCConstants.COLUMN_COMMENTS, commentString);
            }

            propsMap.put(name, fieldMap);
        }

        // Foreign keys only annotate columns seen in the columns pass; a row whose FKCOLUMN_NAME
        // is unknown is logged and skipped. When one column has several references, the last row
        // read wins.
        while (allRefs != null && allRefs.next()) {
            String pkTableName = allRefs.getString("PKTABLE_NAME");
            String pkColName = allRefs.getString("PKCOLUMN_NAME");
            String fkColName = allRefs.getString("FKCOLUMN_NAME");

            Map<String, String> props = propsMap.get(fkColName);
            if (props == null) {
                logger.warn(String.format("Unable to read foreign key column for table %s...", tableName));
                continue;
            }
            props.put("referencesTable", pkTableName);
            props.put("referencesColumn", pkColName);
        }

        // Index rows match columns the same way, and a TYPE that IndexType.getIndexType maps to
        // null is also skipped; a column in several indexes keeps the name and type of the last
        // row.
        while (allIndices != null && allIndices.next()) {
            String name = allIndices.getString("INDEX_NAME");
            String colName = allIndices.getString("COLUMN_NAME");
            IndexType type = IndexType.getIndexType(allIndices.getShort("TYPE"));

            Map<String, String> props = propsMap.get(colName);
            if (props == null || type == null) {
                logger.warn(String.format("Unable to read index for table %s...", tableName));
                continue;
            }
            props.put("hasIndex", "true");
            props.put("indexName", name);
            props.put("indexType", type.name());
        }

        // Every key of typeMap also has a propsMap entry because both are filled in the same
        // columns pass.
        return typeMap.entrySet().stream()
                .map(typeEntry -> {
                    SchemaProperties schemaProps = new SchemaProperties(propsMap.get(typeEntry.getKey())
                            .entrySet().stream()
                            .collect(Collectors.toMap(entry -> new SchemaProperties.Key(entry.getKey()),
                                    Map.Entry::getValue)));

                    if (typeEntry.getValue() instanceof TypeCode) {
                        return new Field(typeEntry.getKey(),
                                AtomicFactory.getType((TypeCode) typeEntry.getValue()),
                                schemaProps);
                    } else {
                        // Any value that is not a TypeCode is the precision and scale Pair stored
                        // by the decimal branch.
                        Pair<Integer, Integer> currPair = (Pair<Integer, Integer>) (typeEntry.getValue());
                        return new Field(typeEntry.getKey(),
                                new DecimalType(currPair.getFirst(), currPair.getSecond(), false),
                                schemaProps);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * With no quote string (null or blank) the name is used bare; otherwise each quote inside it
     * is doubled, so with quote " the name a"b becomes "a""b".
     */
    private static String quoteIdentifier(Connection conn, String identifier) throws SQLException {
        String quote = conn.getMetaData().getIdentifierQuoteString();
        if (quote == null || quote.trim().isEmpty()) {
            return identifier;
        }
        return quote + identifier.replace(quote, quote + quote) + quote;
    }

    protected abstract boolean isBlacklisted(String name);

    protected abstract String driverUrl();

    /**
     * With the wildcard every schema in the catalog is kept; otherwise only exact, case-sensitive
     * matches are kept. schema must not be null because equals is called on it.
     */
    protected List<String> getSchemaNames(DatabaseMetaData metaData,
                                          String database,
                                          String schema) throws SQLException {
        ResultSet allSchemas = metaData.getSchemas(database, null);
        List<String> schemasNames = new ArrayList<>();
        while (allSchemas.next()) {
            String schemaName = allSchemas.getString(1);
            if (!(schema.equals(PATH_WILDCARD))) {
                if (!schema.equals(schemaName)) {
                    continue;
                }
            }

            schemasNames.add(schemaName);
        }
        allSchemas.close();

        return schemasNames;
    }

    /**
     * A null result set is turned into an SQLException, and every SQLException is logged and
     * rethrown; try-with-resources closes the result set when one was returned.
     */
    protected List<String> getCatalogNames(DatabaseMetaData metaData) throws SQLException {
        List<String> catalogNames = new ArrayList<>();
        try(ResultSet catalogs = metaData.getCatalogs()) {
            if (catalogs == null) {
                throw new SQLException("JDBC Driver returned null value when pulling Catalog listing from database");
            }
            while (catalogs.next()) {
                String catalogName = catalogs.getString("TABLE_CAT");
                catalogNames.add(catalogName);
            }
        } catch (SQLException e) {
            logger.warn("Encountered SQL exception when pulling from database instance: ", e);
            throw e;
        }

        return catalogNames;
    }

    // Do not sanitize wildcards ('%')
    protected String toSQLPattern(String path) {
        return path.equals(PATH_WILDCARD) ? PATH_WILDCARD : path;
    }

    /**
     * Doubles each double quote, and wraps the result in double quotes only when the name holds a
     * quote or a dot: a.b becomes "a.b" and x"y becomes "x""y", while other names are returned
     * unchanged.
     */
    private String sanitizedName(String n) {
        String s = n.replace("\"", "\"\"");
        return (s.contains("\"") || s.contains(".")) ? "\"" + s + "\"" : s;
    }

    /**
     * columns is appended without sanitizing and is dropped when it is the wildcard: (db, t, %)
     * gives db.t, and (db, t, c) gives db.t.c.
     */
    protected String sanitizedPath(String database, String table, String columns) {
        return sanitizedName(database) + "." + sanitizedName(table) + (columns.equals(PATH_WILDCARD) ? "" : "." + columns);
    }

    protected String sanitizedPath(String database, String schema, String table, String columns) {
        return sanitizedName(database) + "." + sanitizedName(schema) + "." + sanitizedName(table) + (columns.equals(PATH_WILDCARD) ? "" : "." + columns);
    }

    /**
     * NUMERIC and DECIMAL both become DECIMAL and so take the precision query in
     * getColumnMetadata; TIME and the zoned types become TIMESTAMP; LOB, structured and any
     * unlisted types become UNKNOWN.
     */
    private TypeCode jdbcToInternalDataType(JDBCType jdbcType) {
        switch (jdbcType) {
            case TINYINT:
                return TypeCode.BYTE;
            case SMALLINT:
                return TypeCode.SHORT;
            case ROWID:
            case INTEGER:
                return TypeCode.INT;
            case BIGINT:
                return TypeCode.LONG;
            case FLOAT:
                return TypeCode.FLOAT;
            case REAL:
            case DOUBLE:
                return TypeCode.DOUBLE;
            case NUMERIC:
            case DECIMAL:
                return TypeCode.DECIMAL;
            case CHAR:
            case VARCHAR:
            case LONGVARCHAR:
            case NCHAR:
            case NVARCHAR:
            case LONGNVARCHAR:
                return TypeCode.STRING;
            case DATE:
                return TypeCode.DATE;
            case TIME:
            case TIMESTAMP:
            case TIME_WITH_TIMEZONE:
            case TIMESTAMP_WITH_TIMEZONE:
                return TypeCode.TIMESTAMP;
            case BIT:
            case BOOLEAN:
                return TypeCode.BOOLEAN;
            case BINARY:
            case VARBINARY:
            case LONGVARBINARY:
                return TypeCode.BINARY;
            case NULL:
                return TypeCode.NULL;

            case BLOB:
            case REF:
            case ARRAY:
            case DATALINK:
            case JAVA_OBJECT:
            case STRUCT:
            case DISTINCT:
            case OTHER:
            case SQLXML:
            case CLOB:
            case NCLOB:
            case REF_CURSOR:
            default:
                return TypeCode.UNKNOWN;
        }
    }

    /**
     * Returns the IS_NULLABLE text unchanged, or an empty string when the driver reports null for
     * it.
     */
    @VisibleForTesting
    protected String getIsNullableOrUseDefault(ResultSet columnMetadata) throws SQLException {
        // Check for null in result set.
        Optional<String> optionalIsNullable = Optional.ofNullable(columnMetadata.getString("IS_NULLABLE"));

        String isNullable;
        if (optionalIsNullable.isPresent()) {
            isNullable = optionalIsNullable.get();
        } else {
            // Using an empty string will indicate nullability is unknown.
            isNullable = "";
        }

        return isNullable;
    }

    /**
     * Implemented per vendor; its certificate and SSL parameters match those of connect, and
     * useNewPostgresQuery matches the flag of getColumnMetadata.
     */
    public abstract List<JDBCSchema> recognizeTarget(List<String> databases,
                                                     String schema,
                                                     String table,
                                                     String columns,
                                                     List<String> exclusionPaths,
                                                     boolean useExclusionPatterns,
                                                     boolean enforceFullSSL,
                                                     String customJDBCCert,
                                                     boolean skipCustomJDBCCertValidation,
                                                     String customJDBCCertString,
                                                     AmazonS3 s3,
                                                     boolean canLogExclusions,
                                                     boolean useNewPostgresQuery,
                                                     boolean enableRemarksForDriver);

    /**
     * Cuts the UTF-8 encoding to at most MAX_COLUMN_LENGTH bytes and decodes with malformed input
     * ignored, so a multi-byte character split by the cut is dropped. Example: 254 ASCII bytes
     * followed by a 2-byte character give 254 characters, since byte 255 alone is an incomplete
     * sequence.
     */
    @VisibleForTesting
    protected String trimByBytes(String str) {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        if (MAX_COLUMN_LENGTH < buffer.limit()) {
            buffer.limit(MAX_COLUMN_LENGTH); // Adjust Byte Buffer limit to max column size
        }

        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.IGNORE);
        try {
            return decoder.decode(buffer).toString();
        } catch (CharacterCodingException e) {
            throw new RuntimeException(e);
        }
    }
}
