/*
 * Turns database connection strings into one normalized value object and formats that object back
 * into a connection string, adding TLS and certificate-name settings for Oracle and SQL Server.
 * Parsing tries a fixed set of regular expressions held in two static maps, which the static
 * initializer fills once and every caller shares. getMatcherForUrl returns the first pattern that
 * matches the whole string, and fromMatcher copies its named groups into the Lombok builder.
 * getConnectionUrl then switches on the vendor to rebuild the string. The group names in
 * JdbcUrlMatcherGroups must stay identical to the names embedded in the patterns.
 */
package com.amazonaws.glue.jdbc.commons;

import com.google.common.collect.ImmutableMap;

import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.With;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lombok generates the JdbcUrlBuilder used by fromMatcher, copy-with methods for each field, a
 * constructor taking every field in declaration order, and a getter per field.
 */
@Builder
@With
@AllArgsConstructor
@Getter
/**
 * Represent normalized form of JDBC URL from connections rules, and
 * can translate between values and formatted string. Not all parameters affect
 * URL formatting in which case they are ignored
 */
public class JdbcUrl {
  private static final Logger log = LogManager.getLogger();

  /**
   * Keys only label the patterns; getMatcherForUrl walks the values and uses the first that fully
   * matches, in HashMap iteration order, which is not the insertion order.
   */
  public static HashMap<String, Pattern> patterns = new HashMap<String, Pattern>();
  /**
   * Consulted before the general map, and only when the URL text contains both "sqlserver" and
   * "instanceName".
   */
  public static HashMap<String, Pattern> sql_server_instance_patterns = new HashMap<String, Pattern>();
  static {
    /*
    The host name follows jdbc:sqlserver://
    For a SQL server URL with the instance name (no app name), 'instance' needs to be delimited by 'instanceName=' and ':'
     */
    // instance name + no app name
    sql_server_instance_patterns.put("JDBC_URL_PATTERN_SQLSERVER_INSTANCE_NAME",
            Pattern.compile("jdbc:(?<"
                    + JdbcUrlMatcherGroups.VENDOR.groupName + ">sqlserver)://(?<"
                    + JdbcUrlMatcherGroups.HOST.groupName + ">.*);(instanceName=)(?<"
                    + JdbcUrlMatcherGroups.INSTANCE_NAME.groupName + ">[^;]*):(?<"
                    + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)(?:;|(?:;(?:database=|databaseName=)(?<" + JdbcUrlMatcherGroups.DATABASE.groupName + ">[^;]*)))?;?$"));

    //instance name + app name
    sql_server_instance_patterns.put("JDBC_URL_PATTERN_SQLSERVER_INSTANCE_NAME_APP_NAME",
            Pattern.compile("jdbc:(?<"
                    + JdbcUrlMatcherGroups.VENDOR.groupName + ">sqlserver)://(?<"
                    + JdbcUrlMatcherGroups.HOST.groupName + ">.*);(instanceName=)(?<"
                    + JdbcUrlMatcherGroups.INSTANCE_NAME.groupName + ">[^;]*):(?<"
                    + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)(?:;|(?:;(?:database=|databaseName=)(?<" + JdbcUrlMatcherGroups.DATABASE.groupName + ">[^;]*)))?;?(?:;|(?:;(?:applicationName=)(?<" + JdbcUrlMatcherGroups.APPLICATION_NAME.groupName + ">[^;]*)))?;?$"));

    patterns.put("JDBC_URL_PATTERN",
            // Leading negative lookahead to filter out sqlserver, oracle, snowflake
            Pattern.compile("^jdbc:(?<"
                    + JdbcUrlMatcherGroups.VENDOR.groupName + ">(?!sqlserver|oracle|snowflake).*)://(?<"
                    + JdbcUrlMatcherGroups.HOST.groupName + ">.*):(?<"
                    + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)/?(?<"
                    + JdbcUrlMatcherGroups.DATABASE.groupName + ">[^/]*)/?$"));

    patterns.put("JDBC_URL_PATTERN_SQLSERVER",
            Pattern.compile("jdbc:(?<"
                    + JdbcUrlMatcherGroups.VENDOR.groupName + ">sqlserver)://(?<"
                    + JdbcUrlMatcherGroups.HOST.groupName + ">.*):(?<"
                    + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)(?:;|(?:;(?:database=|databaseName=)(?<"
                    + JdbcUrlMatcherGroups.DATABASE.groupName + ">[^;]*)))?;?$"));

    patterns.put("JDBC_URL_PATTERN_SQLSERVER_SLASH",
        Pattern.compile("jdbc:(?<"
            + JdbcUrlMatcherGroups.VENDOR.groupName + ">sqlserver)://(?<"
            + JdbcUrlMatcherGroups.HOST.groupName + ">.*):(?<"
            + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)(?:/|/(?<"
            + JdbcUrlMatcherGroups.DATABASE.groupName + ">[^/]*))?/?$"));

    // Both clauses are optional, so this also matches every URL the plain semicolon pattern
    // matches; either match yields the same host, port and database.
    patterns.put("JDBC_URL_PATTERN_SQLSERVER_APP_NAME",
            Pattern.compile("jdbc:(?<"
                    + JdbcUrlMatcherGroups.VENDOR.groupName + ">sqlserver)://(?<"
                    + JdbcUrlMatcherGroups.HOST.groupName + ">.*):(?<"
                    + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)(?:;|(?:;(?:database=|databaseName=)(?<"
                    + JdbcUrlMatcherGroups.DATABASE.groupName + ">[^;]*)))?;?(?:;|(?:;(?:applicationName=)(?<"
                    + JdbcUrlMatcherGroups.APPLICATION_NAME.groupName + ">[^;]*)))?;?$"));

    // Example: jdbc:oracle:thin:@//h:1521/ORCL gives host h, port 1521 and serviceOrSid ORCL,
    // which fromMatcher stores as the database.
    patterns.put("JDBC_URL_PATTERN_ORACLE",
                // connection uri for oracle with @// and a service name
            Pattern.compile("jdbc:(?<"
                    + JdbcUrlMatcherGroups.VENDOR.groupName + ">oracle):(?<driver>thin|oci|oci8|kprb):(?:@//|//@)(?<"
                    + JdbcUrlMatcherGroups.HOST.groupName + ">.*):(?<"
                    + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)(?:/|/(?<"
                    + JdbcUrlMatcherGroups.SERVICE_OR_SID.groupName + ">[^/]*))?/?$"));

    // Example: jdbc:oracle:thin:@//h:1521:ORCL; the greedy host backtracks until ":ORCL" fails as
    // a port, leaving host h, port 1521, serviceOrSid ORCL.
    patterns.put("JDBC_URL_PATTERN_ORACLE_SID",
                // connection uri for oracle with @// and a sid
            Pattern.compile("jdbc:(?<"
                    + JdbcUrlMatcherGroups.VENDOR.groupName + ">oracle):(?<driver>thin|oci|oci8|kprb):(?:@//|//@)(?<"
                    + JdbcUrlMatcherGroups.HOST.groupName + ">.*):(?<"
                    + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)(?::|:(?<"
                    + JdbcUrlMatcherGroups.SERVICE_OR_SID.groupName + ">.*))?$"));

    patterns.put("JDBC_URL_PATTERN_ORACLE_NODRIVER",
        Pattern.compile("jdbc:(?<"
            + JdbcUrlMatcherGroups.VENDOR.groupName + ">oracle)://(?<"
            + JdbcUrlMatcherGroups.HOST.groupName + ">.*):(?<"
            + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)(?:/|/(?<"
            + JdbcUrlMatcherGroups.SERVICE_OR_SID.groupName + ">.*))?/?$"));

    // The lazy match before HOST takes the first HOST entry, while the greedy match before PORT
    // takes the last PORT entry in the descriptor. Example:
    // ...@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=h)(PORT=2484))(CONNECT_DATA=(SERVICE_NAME=ORCL)))
    // gives host h, port 2484, serviceOrSid ORCL.
    patterns.put("JDBC_URL_PATTERN_ORACLE_TNS",
        // connection uri for oracle with host of tns. suppports only service name
        Pattern.compile("jdbc:(?<"
            + JdbcUrlMatcherGroups.VENDOR.groupName + ">oracle):(?<driver>thin|oci|oci8|kprb):@\\(\\s*DESCRIPTION\\s*=.*?\\(\\s*HOST\\s*=\\s*(?<"
            + JdbcUrlMatcherGroups.HOST.groupName + ">[^)\\s]+)\\s*\\).*\\(\\s*PORT\\s*=\\s*(?<"
            + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)\\s*\\).*?\\).*?\\s*(\\(\\s*CONNECT_DATA\\s*=.*?\\(\\s*SERVICE_NAME\\s*=\\s*(?<"
            + JdbcUrlMatcherGroups.SERVICE_OR_SID.groupName + ">([^)\\s])+)\\s*\\))?.*\\)"));

    patterns.put("JDBC_URL_PATTERN_SNOWFLAKE",
            Pattern.compile("jdbc:(?<"
                    + JdbcUrlMatcherGroups.VENDOR.groupName + ">snowflake)://(?<"
                    + JdbcUrlMatcherGroups.ACCOUNT.groupName + ">[^&]+).snowflakecomputing.com/\\?user=(?<"
                    + JdbcUrlMatcherGroups.USER.groupName + ">[^&]+)&db=(?<"
                    + JdbcUrlMatcherGroups.SNOWFLAKE_DATABASE.groupName + ">[^&]+)&role=(?<"
                    + JdbcUrlMatcherGroups.ROLE.groupName + ">[^&]+)(?=.*(&warehouse=(?<"
                    + JdbcUrlMatcherGroups.WAREHOUSE.groupName + ">[^&]*)))?.*$"));

    patterns.put("MONGO_URL_PATTERN",
        Pattern.compile("(?<" + JdbcUrlMatcherGroups.VENDOR.groupName + ">mongodb)://(?<" + JdbcUrlMatcherGroups.HOST.groupName + ">.*):(?<"
            + JdbcUrlMatcherGroups.PORT.groupName + ">\\d+)(?:/|/(?<" + JdbcUrlMatcherGroups.DATABASE.groupName + ">[^/]*))?/?$"));

    patterns.put("MONGO_ATLAS_URL_PATTERN",
        Pattern.compile("(?<" + JdbcUrlMatcherGroups.VENDOR.groupName + ">mongodb)\\+srv://(?<" + JdbcUrlMatcherGroups.HOST.groupName + ">.[^/]*)" +
            "(?:/|/(?<" + JdbcUrlMatcherGroups.DATABASE.groupName + ">[^/]*))?/?$"));
  }

  /**
   * Throws InvalidObjectException when no pattern matches; exceptions raised inside fromMatcher
   * are passed on unchanged.
   */
  public static JdbcUrl fromUrl(String jdbcUrl) throws InvalidObjectException {
    return fromMatcher(getMatcherForUrl(jdbcUrl));
  }

  @Deprecated
  public static String standardizeConnectionUrl(String connectionUrl, boolean useSSL, boolean useDomainMatch) throws InvalidObjectException {
    Matcher matcher = getMatcherForUrl(connectionUrl);
    return standardizeConnectionUrl(matcher, connectionUrl, useSSL, useDomainMatch);
  }

  @Deprecated
  public static String standardizeConnectionUrl(String connectionUrl, boolean useSSL, boolean useDomainMatch, String domainMatchString) throws InvalidObjectException {
    Matcher matcher = getMatcherForUrl(connectionUrl);
    return standardizeConnectionUrl(matcher, connectionUrl, useSSL, useDomainMatch, domainMatchString);
  }

  /**
   * Only formatting runs inside the try. Any exception there, such as the unsupported-vendor
   * RuntimeException or a NullPointerException from switching on a null vendor, becomes the same
   * InvalidObjectException used for an unmatched URL.
   */
  @Deprecated
  public static String standardizeConnectionUrl(Matcher matcher, String connectionUrl, boolean useSSL, boolean useDomainMatch) throws InvalidObjectException {
    JdbcUrl jdbcUrl = fromMatcher(matcher);
    try {
      return jdbcUrl.getConnectionUrl(useSSL, useDomainMatch);
    } catch (Exception e) {
      throw new InvalidObjectException(String.format(
          "JDBC connection URL %s is not supported. " +
              "Check the Developer Guide for the list of supported data stores / URL formatting.", connectionUrl));
    }
  }

  /**
   * Same as the overload above, but a non-empty domainMatchString replaces the certificate name
   * that would otherwise be derived from the host.
   */
  @Deprecated
  public static String standardizeConnectionUrl(Matcher matcher, String connectionUrl, boolean useSSL, boolean useDomainMatch, String domainMatchString) throws InvalidObjectException {
    JdbcUrl jdbcUrl = fromMatcher(matcher);
    try {
      return jdbcUrl.getConnectionUrl(useSSL, useDomainMatch, domainMatchString);
    } catch (Exception e) {
      throw new InvalidObjectException(String.format(
              "JDBC connection URL %s is not supported. " +
                      "Check the Developer Guide for the list of supported data stores / URL formatting.", connectionUrl));
    }
  }

  @Deprecated
  public static Matcher getMatcherForUrl(String connectionUrl) throws InvalidObjectException {
    Iterator<Map.Entry<String, Pattern>> it = sql_server_instance_patterns.entrySet().iterator();

    // Both instance patterns need ";instanceName=", so they are tried only when that text is
    // present. Otherwise, or if none of them match, the general patterns are tried next.
    if (connectionUrl.contains("sqlserver") && connectionUrl.contains("instanceName")) {
      while(it.hasNext()) {
        Map.Entry<String, Pattern> pair = it.next();
        Pattern currPattern = pair.getValue();
        Matcher currMatcher = currPattern.matcher(connectionUrl);
        // matches() must cover the entire string, so a pattern that fits only a prefix is skipped.
        if (currMatcher.matches()) {
          return currMatcher;
        }
      }
    }

    // Reuses the variable for a fresh iterator over the general patterns.
    it = patterns.entrySet().iterator();
    while(it.hasNext()) {
      Map.Entry<String, Pattern> pair = it.next();
      Pattern currPattern = pair.getValue();
      Matcher currMatcher = currPattern.matcher(connectionUrl);
      if (currMatcher.matches()) {
        return currMatcher;
      }
    }
    // Reached only when no pattern in either map matches.
    throw new InvalidObjectException(String.format(
            "JDBC connection URL %s is not supported. " +
                    "Check the Developer Guide for the list of supported data stores / URL formatting.", connectionUrl));
  }

  /**
   * DEPRECATED- do not use!
   */
  @Deprecated
  public static final Map<String, String> vendorToUrlPrefixMap = ImmutableMap.<String, String>builder()
          .put("mysql",  "jdbc:mysql")
          .put("oracle", "jdbc:oracle:thin")
          .put("redshift", "jdbc:redshift")
          .put("postgresql", "jdbc:postgresql")
          .put("sqlserver", "jdbc:sqlserver")
          .put("mongodb", "mongodb:")
          .put("snowflake", "jdbc:snowflake")
          .build();

  private JdbcVendor vendor;
  private String host;
  /**
   * Stays 0 when the builder never sets it, as for the SRV form; the MONGODB branch relies on 0 to
   * pick mongodb+srv.
   */
  private int port;
  /**
   * Also carries the Oracle service name or SID and the Snowflake db value.
   */
  private String database;
  private String warehouse;
  private String account;
  private String user;
  private String role;
  /**
   * Set only when a SQL Server URL is parsed; read only by the SQLSERVER branch.
   */
  private String application;
  private String instance;


  /**
   * An empty domain string makes the Oracle and SQL Server branches derive the certificate name
   * from the host.
   */
  public String getConnectionUrl(boolean useSSL, boolean useDomainMatch) {
    return getConnectionUrl(this, useSSL, useDomainMatch, "");
  }

  public String getConnectionUrl(boolean useSSL, boolean useDomainMatch, String domainMatchString) {
    return getConnectionUrl(this, useSSL, useDomainMatch, domainMatchString);
  }

  private static String getConnectionUrl(JdbcUrl jdbcUrl, boolean useSSL, boolean useDomainMatch, String domainMatchString) {
    switch (jdbcUrl.getVendor()) {
      case MYSQL:
      case REDSHIFT:
      case POSTGRESQL:
        return String.format("jdbc:%s://%s:%d/%s", jdbcUrl.getVendor().getName(), jdbcUrl.getHost(),
                jdbcUrl.getPort(), jdbcUrl.getDatabase());
      case SNOWFLAKE:
        // Optional parts use explicit argument indexes so skipped ones don't shift the rest
        String formattedString = "jdbc:%s://%s.snowflakecomputing.com/?user=%s";
        // Example: user u, empty database, role r, null warehouse gives the format
        // "...?user=%s&role=%5$s". The three plain %s consume arguments 1 to 3, and %5$s picks the
        // role, so the result ends ?user=u&role=r.
        if (jdbcUrl.getDatabase() != null && !jdbcUrl.getDatabase().isEmpty()) formattedString += "&db=%4$s";
        if (jdbcUrl.getRole() != null && !jdbcUrl.getRole().isEmpty()) formattedString += "&role=%5$s";
        if (jdbcUrl.getWarehouse() != null && !jdbcUrl.getWarehouse().isEmpty()) formattedString += "&warehouse=%6$s";
        return String.format(formattedString,
                jdbcUrl.getVendor().getName(),
                jdbcUrl.getAccount(),
                jdbcUrl.getUser(),
                jdbcUrl.getDatabase(),
                jdbcUrl.getRole(),
                jdbcUrl.getWarehouse());
      case ORACLE:
        // Only the SSL path builds a TCPS descriptor; the plain path below uses the URL form that
        // JDBC_URL_PATTERN_ORACLE parses.
        if (useSSL) {
          String url = String.format("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=%s)(PORT=%d))",
                  jdbcUrl.getHost(), jdbcUrl.getPort());
          // The database field holds the service name; when it is blank, CONNECT_DATA is left out
          // entirely.
          if (!StringUtils.isBlank(jdbcUrl.getDatabase())) {
            url += String.format("(CONNECT_DATA=(SERVICE_NAME=%s))", jdbcUrl.getDatabase());
          }

          if (useDomainMatch) {
            // Example: host db.example.com with no explicit string gives SSL_SERVER_CERT_DN
            // "CN=db.example.com"; a host ending in rds.amazonaws.com gets the full fixed
            // distinguished name with the host as CN.
            if (StringUtils.isEmpty(domainMatchString)) {
              if (jdbcUrl.getHost().endsWith("rds.amazonaws.com")) {
                domainMatchString = String.format("C=US,ST=Washington,L=Seattle,O=Amazon.com,OU=RDS,CN=%s", jdbcUrl.getHost());
              } else {
                domainMatchString = "CN=" + jdbcUrl.getHost();
              }
            }
            url += String.format("(SECURITY = (SSL_SERVER_CERT_DN = \"%s\"))", domainMatchString);
          }
          // Closes the DESCRIPTION parenthesis opened in the first format string, after every
          // optional part has been appended.
          url += ")";
          return url;
        } else {
          return String.format("jdbc:oracle:thin://@%s:%d/%s", jdbcUrl.getHost(), jdbcUrl.getPort(), jdbcUrl.getDatabase());
        }
      case SQLSERVER: {
        String urlBase = String.format("jdbc:sqlserver://%s:%d;database=%s",
                jdbcUrl.getHost(), jdbcUrl.getPort(), escapeDBName(JdbcVendor.SQLSERVER, jdbcUrl.getDatabase()));
        if (!StringUtils.isEmpty(jdbcUrl.getInstance())) {
          urlBase = String.format("jdbc:sqlserver://%s;instanceName=%s:%d;database=%s",
                  jdbcUrl.getHost(), escapeDBName(JdbcVendor.SQLSERVER, jdbcUrl.getInstance()),
                  jdbcUrl.getPort(), escapeDBName(JdbcVendor.SQLSERVER, jdbcUrl.getDatabase()));
        }

        if (!StringUtils.isEmpty(jdbcUrl.getApplication())) {
          urlBase += String.format(";applicationName=%s", escapeDBName(JdbcVendor.SQLSERVER, jdbcUrl.getApplication()));
        }

        // useSSL is not consulted for SQL Server; only useDomainMatch adds hostNameInCertificate,
        // which defaults to the host.
        if (useDomainMatch) {
          domainMatchString = StringUtils.isEmpty(domainMatchString) ? jdbcUrl.getHost() : domainMatchString;
          urlBase += String.format(";hostNameInCertificate=%s", domainMatchString);
        }

        return urlBase;
      }
      case MONGODB:
          if (jdbcUrl.getPort() != 0) {
            return String.format("mongodb://%s:%d/%s", jdbcUrl.getHost(), jdbcUrl.getPort(), StringUtils.defaultString(jdbcUrl.getDatabase()));
          }
          //if port was not found on url then we know it is an Atlas URL
          return String.format("mongodb+srv://%s/%s", jdbcUrl.getHost(), StringUtils.defaultString(jdbcUrl.getDatabase()));
      // Any vendor not named in the cases above, including ones JdbcVendor may define, ends here.
      default: {
        throw new RuntimeException(String.format("JDBC vendor %s is not supported. Check the Developer Guide for " +
                "the list of supported data stores", jdbcUrl.getVendor()));
      }
    }
  }

  private static JdbcUrl fromMatcher(Matcher matcher) {
    JdbcUrlBuilder jdbcUrlBuilder;
    // Snowflake groups exist only in the Snowflake pattern, so this branch reads them instead of
    // host and port.
    if (matcher.group(JdbcUrlMatcherGroups.VENDOR.getGroupName()).equals("snowflake")) {
      jdbcUrlBuilder = JdbcUrl.builder()
              .vendor(JdbcVendor.fromString(matcher.group(JdbcUrlMatcherGroups.VENDOR.getGroupName())))
              .account(matcher.group(JdbcUrlMatcherGroups.ACCOUNT.getGroupName()))
              .user(matcher.group(JdbcUrlMatcherGroups.USER.getGroupName()))
              .warehouse(matcher.group(JdbcUrlMatcherGroups.WAREHOUSE.getGroupName()))
              .database(matcher.group(JdbcUrlMatcherGroups.SNOWFLAKE_DATABASE.getGroupName()))
              .role(matcher.group(JdbcUrlMatcherGroups.ROLE.getGroupName()));
    } else {
      // The SRV pattern has no port group, and Integer.valueOf would also fail on a null group, so
      // the pattern's own text decides whether a port is read.
      String pattern = matcher.pattern().pattern();
      if (matcher.group(JdbcUrlMatcherGroups.VENDOR.getGroupName()).equals("mongodb") &&
          isMongoAtlasPattern(pattern)) {
        jdbcUrlBuilder = JdbcUrl.builder()
            .vendor(JdbcVendor.fromString(matcher.group(JdbcUrlMatcherGroups.VENDOR.getGroupName())))
            .host(matcher.group(JdbcUrlMatcherGroups.HOST.getGroupName()));
      } else {
        //All connection matchers are similar except Atlas URL
        jdbcUrlBuilder = JdbcUrl.builder()
            .vendor(JdbcVendor.fromString(matcher.group(JdbcUrlMatcherGroups.VENDOR.getGroupName())))
            .host(matcher.group(JdbcUrlMatcherGroups.HOST.getGroupName()))
            .port(Integer.valueOf(matcher.group(JdbcUrlMatcherGroups.PORT.getGroupName())));
      }
      // Oracle patterns define no database group, so group() throws IllegalArgumentException and
      // the catch reads serviceOrSid into the database field instead.
      try {
        //Attempt to get database
        jdbcUrlBuilder.database(matcher.group(JdbcUrlMatcherGroups.DATABASE.getGroupName()));
        //Try getting additional parameters for sqlserver
        if (matcher.group(JdbcUrlMatcherGroups.VENDOR.getGroupName()).equals("sqlserver") &&
                matcher.toString().contains("instanceName")) {
          jdbcUrlBuilder.instance(matcher.group(JdbcUrlMatcherGroups.INSTANCE_NAME.getGroupName()));
        }
        if (matcher.group(JdbcUrlMatcherGroups.VENDOR.getGroupName()).equals("sqlserver") &&
                matcher.toString().contains("applicationName")) {
          jdbcUrlBuilder.application(matcher.group(JdbcUrlMatcherGroups.APPLICATION_NAME.getGroupName()));
        }
      } catch (IllegalArgumentException e) {
        jdbcUrlBuilder.database(matcher.group(JdbcUrlMatcherGroups.SERVICE_OR_SID.getGroupName()));
      }
    }
    return jdbcUrlBuilder.build();
  }

  /**
   * Depends on MONGO_ATLAS_URL_PATTERN's source starting with exactly this prefix; editing that
   * pattern's start requires editing this check too.
   */
  private static Boolean isMongoAtlasPattern(String pattern) {
    return pattern.toLowerCase().startsWith("(?<vendor>mongodb)\\+srv");
  }

  /**
   * Escapes the database name for various database types.
   */
  protected static String escapeDBName(final JdbcVendor vendor, final String dbName) {
    // Null, empty and whitespace-only names all return "", so the SQL Server branch never wraps a
    // blank value in braces.
    if (StringUtils.isBlank(dbName)) {
      return "";
    }

    switch (vendor) {
      case SQLSERVER:
        // Wrap database name around braces so special characters can be escaped
        return dbName.startsWith("{") && dbName.endsWith("}") ? dbName : "{" + dbName + "}";

      default:
        return dbName;
    }
  }

  /**
   * Each constant's groupName must equal a "(?<name>" used in the patterns; fromMatcher looks
   * groups up only through these names.
   */
  public enum JdbcUrlMatcherGroups {
    VENDOR("vendor"),
    HOST("host"),
    PORT("port"),
    DATABASE("database"),
    SERVICE_OR_SID("serviceOrSid"),
    APPLICATION_NAME("application"),
    INSTANCE_NAME("instance"),
    ACCOUNT("account"),
    USER("user"),
    /**
     * Kept separate from DATABASE; fromMatcher copies it into the same database field for
     * Snowflake.
     */
    SNOWFLAKE_DATABASE("db"),
    WAREHOUSE("warehouse"),
    ROLE("role");
    private String groupName;
    public String getGroupName(){return groupName;}
    JdbcUrlMatcherGroups(String groupName) {
      this.groupName = groupName;
    }
  }
}
