/*
 * Defines shared key names and one numeric limit for table, column, external-table and view
 * metadata; every member is static, so callers read them without creating an instance.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

public class JDBCConstants {

    public static String TABLE_COMMENTS = "aws:RawTableComment";
    public static String COLUMN_COMMENTS = "aws:RawColumnComment";
    public static String COLUMN_RAWTYPES = "aws:RawType";
    public static String TABLE_LAST_ALTERED = "aws:RawTableLastAltered";
    /**
     * Unlike the raw-metadata keys above, the external-table keys and the view-text keys below
     * carry no "aws:" prefix.
     */
    public static String EXTERNAL_TABLE_S3_LOCATION = "ExternalTable:S3Location";
    public static String EXTERNAL_TABLE_FILE_FORMAT = "ExternalTable:FileFormat";
    public static int MAX_VIEW_STATEMENT_LENGTH = 409600;
    public static String VIEW_ORIGINAL_TEXT = "ViewOriginalStatement";
    public static String VIEW_EXPANDED_TEXT = "ViewExpandedStatement";

}
