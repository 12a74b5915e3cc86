/*
 * Maps each supported database driver to fixed sets of JDBC connection properties, one set per
 * security level: no SSL, SSL, SSL with DN matching, and TLS 1.2 variants of these in a standard
 * and a legacy form. A caller resolves a constant from a driver name or a JdbcVendor through the
 * static lookups, then reads one of seven getters to get the property map for the level it wants.
 * The maps are built once, when the enum class initializes, including the values read from JVM
 * system properties, and every caller shares them.
 */
package com.amazonaws.glue.jdbc.commons;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

/**
 * Each constant passes its seven maps by position, in the constructor's parameter order; an empty
 * map means that level adds no properties.
 */
public enum JdbcConnectionProperties {
    /**
     * The truststore URL is read from the RDS_TRUSTSTORE_URL system property once, at class load,
     * and is an empty string when that property is unset. The two TLS 1.2 variants differ only in
     * the key that names the protocol: enabledTLSProtocols or tlsVersions.
     */
    MYSQL(
            Collections.emptyMap(),
            ImmutableMap.of("useSSL", "true"),
            ImmutableMap.of("useSSL", "true",
                            "verifyServerCertificate", "true",
                            "trustCertificateKeyStoreUrl", System.getProperty("RDS_TRUSTSTORE_URL", ""),
                            "trustCertificateKeyStorePassword", "amazon"),
            ImmutableMap.of("useSSL", "true", "enabledTLSProtocols", "TLSv1.2"),
            ImmutableMap.of("useSSL", "true", "tlsVersions", "TLSv1.2"),
            ImmutableMap.of("useSSL", "true", "verifyServerCertificate", "true",
                            "trustCertificateKeyStoreUrl", System.getProperty("RDS_TRUSTSTORE_URL", ""),
                            "trustCertificateKeyStorePassword", "amazon",
                            "enabledTLSProtocols", "TLSv1.2"),
            ImmutableMap.of("useSSL", "true", "verifyServerCertificate", "true",
                            "trustCertificateKeyStoreUrl", System.getProperty("RDS_TRUSTSTORE_URL", ""),
                            "trustCertificateKeyStorePassword", "amazon",
                            "tlsVersions", "TLSv1.2")
    ),
    /**
     * Every non-empty map sets loginTimeout to 10. Both legacy TLS 1.2 slots are empty, so a
     * caller asking for them gets no properties at all, not even the timeout. sslrootcert comes
     * from RDS_ROOT_CERT_PATH and is empty when that property is unset.
     */
    POSTGRESQL(
            ImmutableMap.of("loginTimeout", "10"),
            ImmutableMap.of("loginTimeout", "10", "sslmode", "require"),
            ImmutableMap.of("loginTimeout", "10", "sslmode", "verify-full",
                            "sslrootcert", System.getProperty("RDS_ROOT_CERT_PATH", "")),
            ImmutableMap.of("loginTimeout", "10", "sslmode", "require",
                            "ssl_min_protocol_version", "TLSv1.2"),
            Collections.emptyMap(),
            ImmutableMap.of("loginTimeout", "10", "sslmode", "verify-full",
                    "sslrootcert", System.getProperty("RDS_ROOT_CERT_PATH", ""),
                    "ssl_min_protocol_version", "TLSv1.2"),
            Collections.emptyMap()
    ),
    /**
     * Plain SSL uses sslmode verify-ca, while the DN-matching sets use verify-full with a root
     * certificate path read from REDSHIFT_ROOT_CERT_PATH. Both legacy slots are empty.
     */
    REDSHIFT(
            Collections.emptyMap(),
            ImmutableMap.of("ssl", "true", "sslmode", "verify-ca"),
            ImmutableMap.of("ssl", "true", "sslmode", "verify-full",
                            "sslrootcert", System.getProperty("REDSHIFT_ROOT_CERT_PATH", "")),
            ImmutableMap.of("ssl", "true", "sslmode", "verify-ca",
                            "ssl_min_protocol_version", "TLSv1.2"),
            Collections.emptyMap(),
            ImmutableMap.of("ssl", "true", "sslmode", "verify-full",
                    "sslrootcert", System.getProperty("REDSHIFT_ROOT_CERT_PATH", ""),
                    "ssl_min_protocol_version", "TLSv1.2"),
            Collections.emptyMap()
    ),
    /**
     * The SSL and DN-matching maps are identical, so choosing DN matching adds nothing here. The
     * legacy TLS 1.2 sets name the protocol key sslProtocol instead of enabledTLSProtocols.
     */
    SQLSERVER(
            Collections.emptyMap(),
            ImmutableMap.of("encrypt", "true", "trustServerCertificate", "false"),
            ImmutableMap.of("encrypt", "true", "trustServerCertificate", "false"),
            ImmutableMap.of("encrypt", "true", "trustServerCertificate", "false",
                            "enabledTLSProtocols", "TLSv1.2"),
            ImmutableMap.of("encrypt", "true", "trustServerCertificate", "false",
                            "sslProtocol", "TLSv1.2"),
            ImmutableMap.of("encrypt", "true", "trustServerCertificate", "false",
                            "enabledTLSProtocols", "TLSv1.2"),
            ImmutableMap.of("encrypt", "true", "trustServerCertificate", "false",
                            "sslProtocol", "TLSv1.2")
    ),
    /**
     * The truststore path reuses the JVM's own javax.net.ssl.trustStore system property as read at
     * class load. The DN-matching TLS 1.2 set has six entries and is assembled with the builder.
     * Both legacy slots are empty.
     */
    ORACLE(
            Collections.emptyMap(),
            ImmutableMap.of("oracle.jdbc.J2EE13Compliant", "true",
                            "javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", ""),
                            "javax.net.ssl.trustStoreType", "JKS",
                            "javax.net.ssl.trustStorePassword", "amazon"),
            ImmutableMap.of("oracle.jdbc.J2EE13Compliant", "true",
                            "javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", ""),
                            "javax.net.ssl.trustStoreType", "JKS",
                            "javax.net.ssl.trustStorePassword", "amazon",
                            "oracle.net.ssl_server_dn_match", "TRUE"),
            ImmutableMap.of("oracle.jdbc.J2EE13Compliant", "true",
                            "javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", ""),
                            "javax.net.ssl.trustStoreType", "JKS",
                            "javax.net.ssl.trustStorePassword", "amazon",
                            "oracle.net.ssl_version", "1.2"),
            Collections.emptyMap(),
            ImmutableMap.<String, String>builder()
                    .put("oracle.jdbc.J2EE13Compliant", "true")
                    .put("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", ""))
                    .put("javax.net.ssl.trustStoreType", "JKS")
                    .put("javax.net.ssl.trustStorePassword", "amazon")
                    .put("oracle.net.ssl_server_dn_match", "TRUE")
                    .put("oracle.net.ssl_version", "1.2")
                    .build(),
            Collections.emptyMap()
    ),
    /**
     * All seven maps are empty, so any level adds no driver properties.
     */
    SNOWFLAKE(
            Collections.emptyMap(),
            Collections.emptyMap(),
            Collections.emptyMap(),
            Collections.emptyMap(),
            Collections.emptyMap(),
            Collections.emptyMap(),
            Collections.emptyMap()
    );

    /**
     * Properties for a connection without SSL; the six fields below hold the other levels, in
     * constructor order.
     */
    private Map<String, String> noSslProperties;
    private Map<String, String> sslProperties;
    private Map<String, String> sslWithDNMatchProperties;
    private Map<String, String> sslPropertiesWithTLS1_2;
    /**
     * For MySQL and SQL Server this differs from the standard TLS 1.2 set only in the protocol
     * key; for every other driver it is empty.
     */
    private Map<String, String> sslPropertiesLegacyWithTLS1_2;
    private Map<String, String> sslDNMatchPropertiesWithTLS1_2;
    private Map<String, String> sslDNMatchPropertiesLegacyWithTLS1_2;

    /**
     * Upper-cases the name and matches it exactly against a constant, e.g. "postgresql" gives
     * POSTGRESQL. An unknown name makes valueOf throw IllegalArgumentException, and a null name
     * throws NullPointerException.
     */
    public static JdbcConnectionProperties getDriverConnectionProperties(String driverName) {
        return JdbcConnectionProperties.valueOf(driverName.toUpperCase());
    }

    /**
     * Same lookup using the vendor's getName(), so that name, once upper-cased, must equal one of
     * the six constant names.
     */
    public static JdbcConnectionProperties getDriverConnectionProperties(JdbcVendor jdbcVendor) {
        return JdbcConnectionProperties.valueOf(jdbcVendor.getName().toUpperCase());
    }

    /**
     * Argument position is the only link between a map and its security level; swapping two
     * arguments in a constant would silently give callers the wrong settings.
     */
    JdbcConnectionProperties(Map<String, String> noSslProperties,
                             Map<String, String> sslProperties,
                             Map<String, String> sslWithDNMatchProperties,
                             Map<String, String> sslPropertiesWithTLS1_2,
                             Map<String, String> sslPropertiesLegacyWithTLS1_2,
                             Map<String, String> sslDNMatchPropertiesWithTLS1_2,
                             Map<String, String> sslDNMatchPropertiesLegacyWithTLS1_2) {
        this.noSslProperties = noSslProperties;
        this.sslProperties = sslProperties;
        this.sslWithDNMatchProperties = sslWithDNMatchProperties;
        this.sslPropertiesWithTLS1_2 = sslPropertiesWithTLS1_2;
        this.sslPropertiesLegacyWithTLS1_2 = sslPropertiesLegacyWithTLS1_2;
        this.sslDNMatchPropertiesWithTLS1_2 = sslDNMatchPropertiesWithTLS1_2;
        this.sslDNMatchPropertiesLegacyWithTLS1_2 = sslDNMatchPropertiesLegacyWithTLS1_2;
    }

    /**
     * Returns the shared map itself. Every map supplied by the constants is an unmodifiable Guava
     * or Collections map, so a caller that wants to add entries must copy it first or get
     * UnsupportedOperationException.
     */
    public Map<String, String> getNoSslProperties() {
        return noSslProperties;
    }

    public Map<String, String> getSslProperties() {
        return sslProperties;
    }

    public Map<String, String> getSslWithDNMatchProperties() {
        return sslWithDNMatchProperties;
    }

    public Map<String, String> getSslPropertiesWithTLS1_2() {
        return sslPropertiesWithTLS1_2;
    }

    public Map<String, String> getSslPropertiesLegacyWithTLS1_2() {
        return sslPropertiesLegacyWithTLS1_2;
    }

    public Map<String, String> getSslDNMatchPropertiesWithTLS1_2() {
        return sslDNMatchPropertiesWithTLS1_2;
    }

    /**
     * Only MySQL and SQL Server define this legacy DN-matching TLS 1.2 set; every other driver
     * returns an empty map.
     */
    public Map<String, String> getSslDNMatchPropertiesLegacyWithTLS1_2() {
        return sslDNMatchPropertiesLegacyWithTLS1_2;
    }
}
