/*
 * Converts between S3 path strings and AmazonS3URI objects, and pulls parts out of scheme-less
 * "bucket/key" paths: depth, last segment, parent and bucket. A trailing slash marks a folder.
 * Folder paths count one level per slash, while file paths count their final segment as an extra
 * level. The level count drives reverseLevelOrderPathCompareTo. Every method is static and reads
 * the public static prefix and delimiter fields.
 */
package com.amazonaws.glue.crawler.jdbc.s3;

import com.amazonaws.services.s3.AmazonS3URI;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class S3Utils {

    public static String S3_PREFIX = "s3://";
    public static String S3_DELIMITER = "/";
    public static String PATH_WILDCARD = "%";

    public static AmazonS3URI toS3URI(String bucket, String key) {
        return new AmazonS3URI(S3_PREFIX + bucket + S3_DELIMITER + key);
    }

    public static AmazonS3URI toS3URI(String bucketAndKey) {
        return new AmazonS3URI(S3_PREFIX + bucketAndKey);
    }

    public static String toString(AmazonS3URI s3URI) {
        return S3_PREFIX + s3URI.getBucket() + S3_DELIMITER + ObjectUtils.defaultIfNull(s3URI.getKey(), "");
    }

    public static String toStringWithoutURIPrefix(AmazonS3URI s3URI) {
        return s3URI.getBucket() + S3_DELIMITER + ObjectUtils.defaultIfNull(s3URI.getKey(), "");
    }

    public static List<String> toStringList(List<AmazonS3URI> s3URIs) {
        return s3URIs.stream().map(S3Utils::toString).collect(Collectors.toList());
    }

    public static String stripPrefix(String s3Path) {
        return (s3Path.toLowerCase().startsWith(S3_PREFIX)) ? s3Path.substring(S3_PREFIX.length()) : s3Path;
    }

    public static String addPrefix(String s3Path) {
        return s3Path.toLowerCase().startsWith(S3_PREFIX) ? s3Path : S3_PREFIX + s3Path;
    }

    public static String stripLastSlash(String s3Path) {
        return (s3Path.endsWith(S3_DELIMITER)) ? s3Path.substring(0, s3Path.length() - 1) : s3Path;
    }

    /**
     * Examples: "" and "/" are level 0, "a/b/" is level 2 (two slashes), and "a/b/c.csv" is level
     * 3 (two slashes plus the file segment).
     */
    public static int levelFromS3PathWithoutURI(String s3Path) {
        if (s3Path.isEmpty() || S3_DELIMITER.equals(s3Path)) {
            return 0;
        } else if (s3Path.endsWith(S3_DELIMITER)) {
            return StringUtils.countMatches(s3Path, S3_DELIMITER);
        } else {
            return StringUtils.countMatches(s3Path, S3_DELIMITER) + 1;
        }
    }

    public static String folderNameFromS3Path(String s3Path) {
        // For a folder path the trailing slash is dropped first, so "a/b/" yields "b" instead of
        // an empty string.
        if (s3Path.endsWith(S3_DELIMITER)) {
            s3Path = s3Path.substring(0, s3Path.length() - 1);
            return s3Path.substring(s3Path.lastIndexOf(S3_DELIMITER) + 1);
        }
        return s3Path.substring(s3Path.lastIndexOf(S3_DELIMITER) + 1);
    }

    public static String fileNameFromS3Path(String s3Path) {
        // With no slash, lastIndexOf is -1, so the whole string is returned; "a/" yields "".
        return s3Path.substring(s3Path.lastIndexOf(S3_DELIMITER) + 1);
    }

    public static String parentFromS3PathWithoutURI(String s3Path) {
        // The parent keeps its trailing slash. For a folder, the second-to-last slash is used:
        // "a/b/" gives "a/", "a/b/c" gives "a/b/", and "a/" finds no second slash (-1), giving "".
        if (s3Path.isEmpty() || S3_DELIMITER.equals(s3Path) || !s3Path.contains(S3_DELIMITER)) {
            return "";
        } else if (s3Path.endsWith(S3_DELIMITER)) {
            return s3Path.substring(0, StringUtils.lastOrdinalIndexOf(s3Path, S3_DELIMITER, 2) + 1);
        } else {
            return s3Path.substring(0, s3Path.lastIndexOf(S3_DELIMITER) + 1);
        }
    }

    public static String removeS3DelimiterIfPresent(String s3Path) {
        // Removes exactly one trailing slash, so "a//" becomes "a/".
        return s3Path.endsWith(S3_DELIMITER) ? s3Path.substring(0, StringUtils.lastOrdinalIndexOf(s3Path, S3_DELIMITER, 1)) : s3Path;
    }

    /**
     * @param pathWithoutURI
     * @param otherPathWithoutURI
     * @return comparison value following reverse level order (file paths with the most "/" first and then lexicographically) conventions
     */
    public static int reverseLevelOrderPathCompareTo(String pathWithoutURI, String otherPathWithoutURI) {
        // files at a deeper level will always be first
        int pathLevel = S3Utils.levelFromS3PathWithoutURI(pathWithoutURI);
        int otherPathLevel = S3Utils.levelFromS3PathWithoutURI(otherPathWithoutURI);
        // Example: "a/b/c" (level 3) sorts before "a/z" (level 2), returning -1; equal levels fall
        // back to plain string order.
        if (pathLevel > otherPathLevel) {
            return -1;
        } else if (pathLevel < otherPathLevel) {
            return 1;
        } else {
            return pathWithoutURI.compareTo(otherPathWithoutURI);
        }
    }

    // Used to get bucket from an S3 path
    // Input: s3://bucket-name/dir/folder/file.csv
    // Output: bucket-name
    public static String getBucketFromS3Path(String s3Path) {
        String prefixStripped = stripPrefix(s3Path);
        if (prefixStripped.isEmpty()) {
            return prefixStripped;
        }
        return prefixStripped.contains("/") ? prefixStripped.substring(0, prefixStripped.indexOf("/")) : prefixStripped;
    }

    public static boolean isValidS3Path(String path) {
        if(!path.startsWith("s3://"))
            return false;
        return true;
    }

}
