// Stand-in for the catalog's schema library: the type codes the crawler maps JDBC types to.
package com.amazonaws.services.glue.schema;

public enum TypeCode {
    BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, DECIMAL, STRING, DATE, TIMESTAMP, BOOLEAN, BINARY, NULL, UNKNOWN
}
