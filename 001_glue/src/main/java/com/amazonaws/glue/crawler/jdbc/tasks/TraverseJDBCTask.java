/*
 * Crawls a JDBC database named by a slash-separated path and writes the schemas it finds to S3 as
 * JSON. run first downloads a driver jar from S3 into a local temp directory, unless a file is
 * already there, and loads the named Driver class into the static driverMap. It then splits the
 * crawl path into database, schema, table and column parts and prefixes each exclusion with them.
 * Everything goes to a vendor-specific wrapper picked from wrapperMap, and the wrapper's schema
 * list is stored at the configured bucket and key. loadCustomerJDBCDriver must run before
 * getFileSchemas, because the wrapper takes its Driver from driverMap.
 */
package com.amazonaws.glue.crawler.jdbc.tasks;

import com.amazonaws.auth.AWSSessionCredentialsProvider;
import com.amazonaws.glue.crawler.jdbc.s3.S3Utils;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCConfiguration;
import com.amazonaws.glue.crawler.jdbc.utils.JDBCSchema;
import com.amazonaws.glue.crawler.jdbc.utils.PolyMap;
import com.amazonaws.glue.crawler.jdbc.wrappers.AbstractJDBCWrapper;
import com.amazonaws.glue.crawler.jdbc.wrappers.MySQLWrapper;
import com.amazonaws.glue.crawler.jdbc.wrappers.OracleWrapper;
import com.amazonaws.glue.crawler.jdbc.wrappers.PostgreSQLWrapper;
import com.amazonaws.glue.crawler.jdbc.wrappers.RedshiftWrapper;
import com.amazonaws.glue.crawler.jdbc.wrappers.SQLServerWrapper;
import com.amazonaws.glue.crawler.jdbc.wrappers.SnowflakeWrapper;
import com.amazonaws.services.glue.model.InvalidInputException;
import com.amazonaws.services.glue.schema.io.JsonObjectMapper;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.RuntimeJsonMappingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TraverseJDBCTask {

    private final AmazonS3 roleClient;
    private final AWSSessionCredentialsProvider roleCreds;
    private final boolean useGlobPatterns;
    private final boolean useNewPostgresQuery;
    private final PolyMap polyMap;
    private final String databaseVendor;
    private final String customerBucket;
    private final String customerKey;
    private final JDBCConfiguration jdbcConfiguration;

    private static final Logger logger = LogManager.getLogger();

    /**
     * Maps each vendor key to the wrapper class that getFileSchemas builds by reflection. Each
     * class needs a constructor taking (JDBCConfiguration, Driver).
     */
    private static final Map<String, Class<? extends AbstractJDBCWrapper>> wrapperMap;
    /**
     * Static and shared by every instance, keyed by vendor. Each loadCustomerJDBCDriver call
     * replaces that vendor's entry, so the most recently loaded driver is the one wrappers
     * receive.
     */
    public static final Map<String, Driver> driverMap;

    /**
     * Stands for "any" at a path level. fullPath also leaves a level out of exclusion prefixes
     * when it holds this value.
     */
    private static final String PATH_WILDCARD = "%";

    static {
        wrapperMap = new HashMap<>();
        wrapperMap.put("postgresql", PostgreSQLWrapper.class);
        wrapperMap.put("mysql", MySQLWrapper.class);
        wrapperMap.put("redshift", RedshiftWrapper.class);
        wrapperMap.put("oracle", OracleWrapper.class);
        wrapperMap.put("sqlserver", SQLServerWrapper.class);
        wrapperMap.put("snowflake", SnowflakeWrapper.class);
        driverMap = new HashMap<>();
    }

    /**
     * A relative directory, resolved against the process working directory. Keys are appended to
     * it directly, so the trailing slash is what separates the directory from the key.
     */
    private static String TEMP_CUSTOMER_DRIVER_DOWNLOAD_PATH = "temp-customer-drivers/";


    public TraverseJDBCTask(PolyMap polyMap,
                            AmazonS3 roleClient,
                            String databaseVendor,
                            String customerBucket,
                            String customerKey,
                            boolean useGlobPatterns,
                            boolean useNewPostgresQuery,
                            JDBCConfiguration jdbcConfiguration) throws SQLException {
        // Delegates to the full constructor with null session credentials.
        this(polyMap, roleClient, databaseVendor,
                customerBucket, customerKey, useGlobPatterns,
                useNewPostgresQuery, null, jdbcConfiguration);
    }

    public TraverseJDBCTask(PolyMap polyMap, AmazonS3 roleClient,
                            String databaseVendor, String customerBucket,
                            String customerKey, boolean useGlobPatterns,
                            boolean useNewPostgresQuery, AWSSessionCredentialsProvider roleCreds,
                            JDBCConfiguration jdbcConfiguration) throws SQLException {
            this.roleClient = roleClient;
            this.roleCreds = roleCreds;
            this.polyMap = polyMap;
            this.databaseVendor = databaseVendor;
            this.customerBucket = customerBucket;
            this.customerKey = customerKey;
            this.useGlobPatterns = useGlobPatterns;
            this.useNewPostgresQuery = useNewPostgresQuery;
            this.jdbcConfiguration = jdbcConfiguration;
    }

    public void loadCustomerJDBCDriver() {
        // Both keys must be present. Optional.get throws NoSuchElementException before any
        // download is attempted.
        String customJDBCDriverPath = this.polyMap.getString("customJDBCDriverPath").get();
        String customJDBCDriverClassName = this.polyMap.getString("customJDBCDriverClassName").get();

        String customerBucket = S3Utils.getBucketFromS3Path(customJDBCDriverPath);
        AmazonS3URI s3URI = new AmazonS3URI(customJDBCDriverPath);
        String customerKey = s3URI.getKey();

        // The containment check runs before the download, so a key that resolves outside the temp
        // directory is rejected before anything is written.
        File driverFile = resolveDriverFile(customerKey);
        // An existing file is reused as it is, so a jar stored under the same key by an earlier
        // call is not fetched again.
        if (!driverFile.exists()) {
            this.roleClient.getObject(new GetObjectRequest(customerBucket, customerKey),
                    driverFile);
        }

        //Add customer driver to driverMap
        driverMap.put(this.databaseVendor, getDriver("jar:file:" + TEMP_CUSTOMER_DRIVER_DOWNLOAD_PATH + customerKey + "!/", customJDBCDriverClassName));
    }

    private static File resolveDriverFile(String key) {
        // Containment test example: key "drivers/pg.jar" resolves to
        // .../temp-customer-drivers/drivers/pg.jar and passes; key "../x.jar" resolves outside the
        // base directory and throws.
        File baseDir = new File(TEMP_CUSTOMER_DRIVER_DOWNLOAD_PATH);
        File target = new File(TEMP_CUSTOMER_DRIVER_DOWNLOAD_PATH + key);
        try {
            // Canonical paths resolve ".." segments and symbolic links. The appended separator
            // stops a sibling such as "temp-customer-drivers-x" from matching the prefix.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (!target.getCanonicalPath().startsWith(basePath)) {
                throw new InvalidInputException("Invalid custom JDBC driver path.");
            }
        } catch (IOException e) {
            // A failure to canonicalize is reported as the same invalid-input error as an escaping
            // path.
            logger.error("Encountered failure resolving the provided driver path.", e);
            throw new InvalidInputException("Invalid custom JDBC driver path.");
        }
        return target;
    }

    public Driver getDriver(String driverPath, String classPath) {
        try {
            URL[] urls = {new URL(driverPath)};
            // The parent is the platform class loader, so the driver's classes resolve from the
            // jar and platform modules, not from the application class path.
            URLClassLoader classLoader = URLClassLoader.newInstance(urls, ClassLoader.getPlatformClassLoader());
            // The class must implement Driver and have an accessible no-argument constructor. Any
            // failure here, such as a malformed URL, a missing class or a failed cast, lands in
            // the catch below.
            Driver driver = (Driver) classLoader.loadClass(classPath).newInstance();
            logger.info("Loaded customer jdbc driver successfully");
            return driver;
        } catch (Exception e) {
            logger.error("Encountered failure loading the provided driver.", e);
            // The cause is logged but not chained, so callers see only this message.
            throw new InvalidInputException("Encountered failure loading the provided driver.");
        }
    }

    // Sets appropriate paths: ["%", "%", "%", "%"] = all catalogs/dbs, all schemas, all tables, all columns
    private static Map<String,String> pathMap(List<String> subPaths, String databaseVendor) {
        // Example: vendor "postgresql" with path parts [db1, public, orders] gives database db1,
        // schema public, table orders, columns "%". Vendor "mysql" with [db1, orders] gives schema
        // "%" and table orders.
        Map<String,String> path = new HashMap<>();
        path.put("database", subPaths.size() > 0 ? subPaths.get(0) : PATH_WILDCARD);
        // These vendors have a schema level between database and table, which shifts the table and
        // column indexes by one.
        int schemaOffset = databaseVendor.equals("postgresql") || databaseVendor.equals("redshift") || databaseVendor.equals("snowflake") || databaseVendor.equals("sqlserver") ? 1 : 0;
        path.put("schema", schemaOffset==1 ? subPaths.size() > 1 ? subPaths.get(1) : PATH_WILDCARD : PATH_WILDCARD);
        path.put("table", subPaths.size() > 1+schemaOffset ? subPaths.get(1+schemaOffset) : PATH_WILDCARD);
        path.put("columns", subPaths.size() > 2+schemaOffset ? subPaths.get(2+schemaOffset) : PATH_WILDCARD);
        return path;
    }

    // Concatenates database/schema/table/column provided "/" is skipped if field is wildcard
    private static String fullPath(String exclusion, Map<String,String> path) {
        // Example: database db1, schema public, table "%", columns "%" with exclusion "tmp_*"
        // gives "db1/public/tmp_*".
        return (path.get("database").equals(PATH_WILDCARD) ? "" : path.get("database") + "/") +
            (path.get("schema").equals(PATH_WILDCARD) ? "" : path.get("schema") + "/") +
            (path.get("table").equals(PATH_WILDCARD) ? "" : path.get("table") + "/") +
            (path.get("columns").equals(PATH_WILDCARD) ? "" : path.get("columns") + "/") + exclusion;
    }

    public void run() throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {

        // The driver must be in driverMap before getFileSchemas builds the wrapper.
        loadCustomerJDBCDriver();

        // Get necessary parameters
        String path = polyMap.getString("path").get();
        // String.split drops trailing empty strings, so "db1/" yields the same parts as "db1".
        List<String> subPaths = Arrays.asList(path.split("/"));
        Map<String,String> pathMap = pathMap(subPaths, this.databaseVendor); // Fills in any missing from ["database", "schema", "table", "columns"]
        // The "exclusions" key is required; Optional.get throws if it is missing.
        List<String> exclusions =  polyMap.getStringList("exclusions").get().stream().map(e -> fullPath(e,pathMap)).collect(Collectors.toList()); //Exclusions prefixed with the crawl path [[database/schema/table/col1]]
        // Only the value 1 turns this flag on. An absent value defaults to 0, and so does the
        // skip-validation flag below.
        boolean enforceFullSSL = polyMap.getInteger("enforceFullSSL").orElse(0) == 1;
        String customJDBCCert = polyMap.getString("customJDBCCert").orElse("");
        boolean skipCustomJDBCCertValidation = polyMap.getInteger("skipCustomJDBCCertValidation").orElse(0) == 1;
        String customJDBCCertString = polyMap.getString("customJDBCCertString").orElse("");
        List<String> enableAdditionalMetadata = polyMap.getStringList("enableAdditionalMetadata").orElse(new ArrayList<>());
        // Column remarks are requested from the driver only when "COMMENTS" is among the
        // additional metadata options.
        boolean enableRemarksForDriver = enableAdditionalMetadata.contains("COMMENTS");

        // Collect necessary parameters
        String db = pathMap.get("database"); //Assign database fully or with wildcard as given from path_map
        // Only one database (possibly "%") is ever passed, wrapped as a list for the wrapper's
        // signature.
        List<String> databases = Arrays.asList(db);
        String schema = pathMap.get("schema"); //Assign schema fully or with wildcard as given from path_map
        String table = pathMap.get("table"); //Assign table fully or with wildcard as given from path_map
        String columns = pathMap.get("columns"); //Assign columns fully or with wildcard as given from path_map


        logger.info("Attempting to crawl target with : databases={}, schema={}, table={}, columns={}; excluding {}", databases, schema, table, columns, exclusions);
        List<JDBCSchema> outputList = getFileSchemas(databases, schema, table, columns, exclusions, this.useGlobPatterns,
                enforceFullSSL, customJDBCCert, skipCustomJDBCCertValidation, customJDBCCertString, this.roleClient, false, this.useNewPostgresQuery, enableRemarksForDriver);
        storeSchema(outputList);
    }

    public List<JDBCSchema> getFileSchemas(List<String> databases, String schema, String table, String columns, List<String> exclusions, boolean useGlobPatterns,
            boolean enforceFullSSL, String customJDBCCert, boolean skipCustomJDBCCertValidation,
            String customJDBCCertString, AmazonS3 roleClient,
            boolean canLogExclusions, boolean useNewPostgresQuery, boolean enableRemarksForDriver) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // Builds a new wrapper on every call. The wrapper class is keyed by this.databaseVendor,
        // but the driver is looked up by the configuration's vendor.
        return wrapperMap.get(this.databaseVendor)
                .getDeclaredConstructor(JDBCConfiguration.class, Driver.class)
                .newInstance(this.jdbcConfiguration, driverMap.get(this.jdbcConfiguration.getDatabaseVendor()))
                .recognizeTarget(databases, schema, table, columns, exclusions, useGlobPatterns, enforceFullSSL,
                        customJDBCCert, skipCustomJDBCCertValidation, customJDBCCertString, roleClient, false, useNewPostgresQuery, enableRemarksForDriver);
    }

    public void storeSchema(List<JDBCSchema> output) {

        try {
            // The whole list is serialized into memory first, so the exact content length can be
            // set on the metadata before the upload.
            byte[] content = JsonObjectMapper.get().writer().writeValueAsBytes(output);
            ByteArrayInputStream contentStream = new ByteArrayInputStream(content);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType("application/json");
            metadata.setContentLength(content.length);
            this.roleClient.putObject(this.customerBucket, this.customerKey, contentStream, metadata);
        } catch (JsonProcessingException e) {
            // Rethrown unchecked, carrying only the original message, so storeSchema declares no
            // checked exception.
            throw new RuntimeJsonMappingException(e.getOriginalMessage());
        }
    }
}
