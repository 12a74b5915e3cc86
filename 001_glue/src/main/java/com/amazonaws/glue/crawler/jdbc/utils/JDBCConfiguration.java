/*
 * Holds JDBC connection settings built through Lombok's builder. Fields marked NonNull are checked
 * when the object is constructed, and the user name and password are left out of toString.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
public class JDBCConfiguration {

    @NonNull
    String url;

    @NonNull
    String hostname;

    @NonNull
    Integer port;

    @NonNull
    @ToString.Exclude
    String userName;

    @NonNull
    @ToString.Exclude
    String password;

    @NonNull
    String databaseVendor;

    String databaseVersion;

    @NonNull
    String connectionName;

    @NonFinal
    String path;

    @NonFinal
    String subnetId;

    @NonFinal
    String availabilityZone;

    @NonFinal
    List<String> securityGroups;

    String enforceSSL;

    String customJDBCCert;

    String skipCustomJDBCCertValidation;

    String customJDBCCertString;
}
