/*
 * Defines the supported database vendors, each holding a lowercase name, and resolves a vendor
 * from text by upper-casing it to match a constant name.
 */
package com.amazonaws.glue.jdbc.commons;

public enum JdbcVendor {
    MYSQL("mysql"),
    ORACLE("oracle"),
    REDSHIFT("redshift"),
    POSTGRESQL("postgresql"),
    SQLSERVER("sqlserver"),
    MONGODB("mongodb"),
    SNOWFLAKE("snowflake");

    private String name;

    /**
     * Matching ignores the input's case, so "MySql" gives MYSQL; unknown text makes valueOf throw
     * IllegalArgumentException, and null input throws NullPointerException.
     */
    public static JdbcVendor fromString(String vendor) {
        return JdbcVendor.valueOf(vendor.toUpperCase());
    }

    JdbcVendor(String name) {
        this.name =  name;
    }

    public String getName() {
        return this.name;
    }
}
