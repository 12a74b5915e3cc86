package com.amazonaws.glue.crawler.jdbc.utils;

public enum IndexType {
    INDEX_STATISTICS,
    CLUSTERED,
    HASH,
    OTHER;

    public static IndexType getIndexType(short type) {
        switch (type) {
            case 0: return INDEX_STATISTICS;
            case 1: return CLUSTERED;
            case 2: return HASH;
            default: return OTHER;
        }
    }
}
