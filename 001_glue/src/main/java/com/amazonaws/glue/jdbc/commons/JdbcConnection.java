/*
 * Opens a JDBC connection through a supplied Driver, trying weaker transport security at each
 * stage until an attempt succeeds. connect builds a credential map, looks up property sets for the
 * URL's vendor, and tries SSL with host matching, then plain SSL, then no SSL. When an SSL stage
 * fails, the two helper methods first retry it with TLS 1.2 property sets and then with legacy TLS
 * 1.2 sets, both through attemptConnectionWithTLS1dot2. The enforceSSL flag turns a failed SSL
 * stage into a RuntimeException instead of moving on to the next stage.
 */
package com.amazonaws.glue.jdbc.commons;

import com.amazonaws.util.StringUtils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.With;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lombok generates a builder, a constructor over all three fields, and withX methods that return a
 * copy with one field replaced, leaving the original instance unchanged.
 */
@Builder
@With
@AllArgsConstructor
public class JdbcConnection {

    private static final Logger log = LogManager.getLogger(JdbcConnection.class);

    private static final String USERNAME_KEY = "user";
    private static final String PASSWORD_KEY = "password";

    /**
     * Every attempt in this class calls connect on this driver.
     */
    private Driver driver;
    private JdbcArguments jdbcArguments;
    /**
     * Supplies the vendor used to pick property sets and builds each attempt's URL from the SSL
     * and host-matching flags.
     */
    private JdbcUrl jdbcUrl;

    /**
     * Defaults to no SSL enforcement, an empty custom DN and no remarks properties.
     */
    public Connection connect() throws SQLException {
        return connect(false);
    }

    public Connection connect(boolean enforceSSL) throws SQLException {
        return connect(enforceSSL, "");
    }

    public Connection connect(boolean enforceSSL, String customDN) throws SQLException {
        return connect(enforceSSL, customDN, false);
    }

    /**
     * If the vendor has neither SSL property set, both SSL stages are skipped and the plain
     * connection is tried even when enforceSSL is true.
     */
    public Connection connect(boolean enforceSSL, String customDN, boolean enableRemarksForDriver) throws SQLException {
        try {
            // Only AssertionError is caught here, so a null driver throws NullPointerException
            // before any attempt is made.
            System.out.println(String.format("=== Driver %s, Version %d.%d ===",
                    driver.toString(), driver.getMajorVersion(), driver.getMinorVersion()));
        } catch (AssertionError e) {
            System.out.println("Cannot get version of provided driver " + e.getMessage());
        }
        System.out.println("Starting connecter. driver " + driver);

        // Create base properties map used across all connection attempts
        Map<String, String> baseConnectionProps = new HashMap<>();
        // Properties extends Hashtable, so a null username or password makes the later putAll
        // calls throw NullPointerException.
        baseConnectionProps.put(USERNAME_KEY, jdbcArguments.getUsername());
        baseConnectionProps.put(PASSWORD_KEY, jdbcArguments.getPassword());
        // These two keys are part of the base map, so they are sent with every stage's attempt,
        // including the TLS 1.2 retries.
        if (enableRemarksForDriver) {
            // Ask the driver to report table and column remarks
            baseConnectionProps.put("useInformationSchema", "true");
            baseConnectionProps.put("remarksReporting", "true");
        }

        // Get connection properties for this database type
        JdbcConnectionProperties connectionConfig =
                JdbcConnectionProperties.getDriverConnectionProperties(jdbcUrl.getVendor());

        // An empty map means the vendor defines no host-matching SSL set, so this stage is skipped
        // entirely.
        if (!connectionConfig.getSslWithDNMatchProperties().isEmpty()) {
            // First try with SSL and DN matching
            Properties connectionProperties = new Properties();
            connectionProperties.putAll(baseConnectionProps);
            // Vendor properties are added after the credentials, so in SSL stages the vendor value
            // wins on a shared key.
            connectionProperties.putAll(connectionConfig.getSslWithDNMatchProperties());

            try {
                String connectionUrl = jdbcUrl.getConnectionUrl(true, true, customDN);

                System.out.println("Attempting to connect with SSL host matching: " + connectionUrl);
                // Under the JDBC contract a driver that rejects the URL returns null instead of
                // throwing, and that null is returned to the caller with no fallback.
                return driver.connect(connectionUrl, connectionProperties);
            } catch (Exception e) {
                Optional<Connection> connectionUsingTLS1dot2 = connectWithTLS1dot2DomainNameMatching(connectionConfig, baseConnectionProps, connectionProperties, customDN);
                if(connectionUsingTLS1dot2.isPresent()) {
                    return connectionUsingTLS1dot2.get();
                }
                // With enforceSSL set, a failure here ends the method, so the plain-SSL and
                // non-SSL stages are never reached.
                if(enforceSSL && !connectionUsingTLS1dot2.isPresent()) {
                    throw new RuntimeException("Full SSL connection to data store using host matching failed. " + e.getMessage());
                }
                System.out.println("SSL connection to data store using host matching failed. Retrying without host matching. " + e.getMessage());
            }
        }

        if (!connectionConfig.getSslProperties().isEmpty()) {
            // Try with regular SSL
            Properties connectionProperties = new Properties();
            connectionProperties.putAll(baseConnectionProps);
            connectionProperties.putAll(connectionConfig.getSslProperties());

            try {
                String connectionUrl = jdbcUrl.getConnectionUrl(true, false);
                System.out.println("Attempting to connect with SSL: " + connectionUrl);
                return driver.connect(connectionUrl, connectionProperties);
            } catch (Exception e) {
                Optional<Connection> connectionUsingTLS1dot2 = connectWithTLS1dot2(connectionConfig, baseConnectionProps, connectionProperties);
                if(connectionUsingTLS1dot2.isPresent()) {
                    return connectionUsingTLS1dot2.get();
                }
                if(enforceSSL) {
                    throw new RuntimeException("Full SSL connection to data store failed. " + e.getMessage());
                }
                System.out.println("SSL connection to data store failed. Retrying without SSL." + e.getMessage());
            }
        }

        // Finally try without SSL
        Properties connectionProperties = new Properties();
        // An empty set adds nothing, so only the credentials are sent.
        if (!connectionConfig.getNoSslProperties().isEmpty()) {
            connectionProperties.putAll(connectionConfig.getNoSslProperties());
        }
        // The order is reversed here: the credentials go in last, so they override any same-named
        // key from the no-SSL set.
        connectionProperties.putAll(baseConnectionProps);

        // A failure on this last attempt is not caught and propagates to the caller.
        String connectionUrl = jdbcUrl.getConnectionUrl(false, false);
        System.out.println("Attempting to connect without SSL: " + connectionUrl);
        return driver.connect(connectionUrl, connectionProperties);
    }

    /**
     * Tries the TLS 1.2 host-matching set, then the legacy TLS 1.2 host-matching set, and returns
     * the first connection obtained or empty. Each try builds fresh Properties from the
     * credentials plus exactly one vendor set.
     */
    public Optional<Connection> connectWithTLS1dot2DomainNameMatching(JdbcConnectionProperties connectionConfig, Map<String, String> baseConnectionProps, Properties connectionProperties, String customDN) {
        if (!connectionConfig.getSslWithDNMatchProperties().isEmpty()) {
            connectionProperties = new Properties();
            connectionProperties.putAll(baseConnectionProps);
            connectionProperties.putAll(connectionConfig.getSslDNMatchPropertiesWithTLS1_2());
            System.out.println("Attempting to connect with TLS 1.2 host matching");

            Optional<Connection> connectionUsingTLS1dot2 = attemptConnectionWithTLS1dot2(connectionProperties,true, true, customDN);
            if(!connectionUsingTLS1dot2.isPresent()) {
                System.out.println("TLS 1.2 connection to data store using host matching failed. Retrying with legacy properties.");
                connectionProperties = new Properties();
                connectionProperties.putAll(baseConnectionProps);
                connectionProperties.putAll(connectionConfig.getSslDNMatchPropertiesLegacyWithTLS1_2());
                connectionUsingTLS1dot2 = attemptConnectionWithTLS1dot2(connectionProperties,true, true, customDN);

                if(!connectionUsingTLS1dot2.isPresent()) {
                    System.out.println("TLS 1.2 connection to data store using host matching legacy properties failed.");
                }
            }
            return connectionUsingTLS1dot2;
        }
        return Optional.empty();
    }

    /**
     * Uses the same two-step fallback as the host-matching variant, but with host matching off and
     * no custom DN. Its second try uses the legacy TLS 1.2 host-matching set.
     */
    public Optional<Connection> connectWithTLS1dot2(JdbcConnectionProperties connectionConfig, Map<String, String> baseConnectionProps, Properties connectionProperties) {
        if (!connectionConfig.getSslProperties().isEmpty()) {
            connectionProperties = new Properties();
            connectionProperties.putAll(baseConnectionProps);
            connectionProperties.putAll(connectionConfig.getSslPropertiesWithTLS1_2());
            System.out.println("Attempting to connect with TLS 1.2");

            Optional<Connection> connectionUsingTLS1dot2 = attemptConnectionWithTLS1dot2(connectionProperties,true, false, "");
            if(!connectionUsingTLS1dot2.isPresent()) {
                System.out.println("TLS 1.2 connection to data store failed. Retrying with legacy properties.");
                connectionProperties = new Properties();
                connectionProperties.putAll(baseConnectionProps);
                connectionProperties.putAll(connectionConfig.getSslDNMatchPropertiesLegacyWithTLS1_2());
                connectionUsingTLS1dot2 = attemptConnectionWithTLS1dot2(connectionProperties,true, false, "");

                if(!connectionUsingTLS1dot2.isPresent()) {
                    System.out.println("TLS 1.2 connection to data store legacy properties failed.");
                }
            }
            return connectionUsingTLS1dot2;
        }
        return Optional.empty();
    }

    /**
     * Turns every exception into empty. If driver.connect returns null, Optional.of throws, and
     * that exception is also caught and yields empty.
     */
    public Optional<Connection> attemptConnectionWithTLS1dot2(Properties connectionProperties, boolean useSSL, boolean useDomainMatch, String customDN) {
        // A null or empty customDN selects the two-argument URL. For example, connectWithTLS1dot2
        // passes "", so its URL never carries a DN.
        String connectionUrl = !StringUtils.isNullOrEmpty(customDN) ? jdbcUrl.getConnectionUrl(useSSL, useDomainMatch, customDN) : jdbcUrl.getConnectionUrl(useSSL, useDomainMatch);
        try {
            return Optional.of(driver.connect(connectionUrl, connectionProperties));
        } catch (Exception e) {
            System.out.println("TLS1.2 connection failed: " + e.getMessage());
            return Optional.empty();
        }
    }
}
