/*
 * Translates the short index-type codes from JDBC index metadata into an enum; any code other than
 * statistic, clustered or hashed maps to OTHER.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import java.sql.DatabaseMetaData;

public enum IndexType {
    INDEX_STATISTICS,
    CLUSTERED,
    HASH,
    OTHER;

    public static IndexType getIndexType(short type) {
        switch (type) {
            case DatabaseMetaData.tableIndexStatistic: return INDEX_STATISTICS;
            case DatabaseMetaData.tableIndexClustered: return CLUSTERED;
            case DatabaseMetaData.tableIndexHashed: return HASH;
            default: return OTHER;
        }
    }
}
