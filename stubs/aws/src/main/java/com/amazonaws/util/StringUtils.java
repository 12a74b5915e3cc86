// Stand-in for the AWS SDK's string helpers: the one its callers use.
package com.amazonaws.util;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
