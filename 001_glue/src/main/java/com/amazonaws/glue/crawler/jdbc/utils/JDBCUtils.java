/*
 * Static helpers for JDBC crawling: one renders a SQLException chain as text, and the others test
 * whether a string parses as a JDBC date or timestamp.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

public class JDBCUtils {

    public static String renderSQLException(String database, SQLException ex) {
        String messages = "";
        // Iterating walks chained exceptions and their causes; each SQLException adds one block
        // that repeats the database name.
        for (Throwable e : ex) {
            if (e instanceof SQLException) {
                SQLException sqlE = (SQLException) e;
                String message = String.format("Error crawling database %s:\n" +
                                "SQLException:\n" +
                                "SQLState: %s\n" +
                                "Error Code: %s\n" +
                                "Message: %s\n",
                        database, sqlE.getSQLState(), sqlE.getErrorCode(), sqlE.getMessage());
                messages += message;
            }
        }
        return messages;
    }

    public static boolean isDate(String string) {
        try {
            // Null or any text not in dashed year-month-day form throws IllegalArgumentException,
            // giving false.
            Date.valueOf(string);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isTimestamp(String string) {
        try {
            // A time of day is also required, so a bare date gives false here.
            Timestamp.valueOf(string);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
