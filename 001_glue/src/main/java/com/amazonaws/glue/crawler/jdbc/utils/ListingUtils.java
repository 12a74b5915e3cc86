package com.amazonaws.glue.crawler.jdbc.utils;

import com.google.common.collect.ImmutableSet;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Utility methods for listing objects from Jdbc.
 */
public class ListingUtils {


    public static final String S3_PREFIX = "s3://";
    public static final String S3_DELIMITER = "/";
    public static final String PATH_WILDCARD = "%";

    public static final Set<String> S3_ALL_BUCKETS_PATHS = ImmutableSet.of(S3_PREFIX, PATH_WILDCARD, S3_PREFIX + PATH_WILDCARD);

    public static boolean isIncluded(final String path,
                                     final List<String> exclusions,
                                     final String targetPath,
                                     final boolean usePatterns,
                                     final boolean usePrefixGlobs,
                                     final Boolean canLogExclusions) {
        // Prefix globs take precedence over usePatterns; exclusions not ending in an unescaped **
        // are ignored in that mode.
        if (usePrefixGlobs) {
            return getPrefixPatterns(exclusions).stream()
                    .noneMatch(exclusionPath -> doesItMatchPattern(exclusionPath, path, targetPath, canLogExclusions));
        } else if (usePatterns) {
            return exclusions.stream().noneMatch(exclusionPath -> doesItMatchPattern(exclusionPath, path, targetPath, canLogExclusions));
        }
        // Plain prefix matching: with no exclusions every path is included.
        return exclusions.stream().noneMatch(path::startsWith);
    }

    /**
     * This function verifies if a path is matching a glob pattern after removing the first occurrence
     * of the targetPath string from both the path and the pattern.
     *
     * @param exclusion        - glob pattern to match against
     * @param path             - stringToMatch, also listingPath
     * @param targetPath       - prefix removed from both path and exclusion before matching
     * @param canLogExclusions - not used by this method
     * @return boolean
     */
    protected static boolean doesItMatchPattern(final String exclusion, final String path, final String targetPath, final Boolean canLogExclusions) {

        // A UTF-8 round trip leaves well-formed strings unchanged; unpaired surrogates become '?'.
        String excludeConverted = new String(exclusion.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        String pathConverted = new String(path.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);

        // Throws only when neither the path nor the exclusion starts with targetPath.
        if (!path.startsWith(targetPath) && !exclusion.startsWith(targetPath)) {
            throw new RuntimeException(String.format("The path of the object %s being listed does not contain " +
                    "targetPath:%s as prefix.", path, targetPath));
        }
        pathConverted = pathConverted.replaceFirst(Pattern.quote(targetPath), "");
        excludeConverted = excludeConverted.replaceFirst(Pattern.quote(targetPath), "");

        // In default file system globs, * stays within one directory and ** crosses directories.
        PathMatcher pm = FileSystems.getDefault().getPathMatcher("glob:" + excludeConverted);
        if (pm.matches(Paths.get(pathConverted))) {
            return true;
        }
        return false;
    }

    public static List<String> excludePatternsFromExcludePaths (@NonNull final String target,
           @NonNull final List<String> exclusionPatternPaths) {
        return exclusionPatternPaths.stream()
                .map(pattern -> {
                    // Patterns that do not start with target are kept unchanged.
                    if (pattern.startsWith(target)) {
                        pattern = pattern.substring(target.length());
                    }
                    return pattern;
                }).collect(Collectors.toList());
    }


    public static List<String> excludedPathsFromFolder (final String target, final List<String> exclusions, final String s3Path) {
        // For the all-buckets targets the same list is returned unchanged; otherwise s3Path is
        // concatenated as is, so it must end with the delimiter.
        if (S3_ALL_BUCKETS_PATHS.contains(target)) {
            return exclusions;
        }

        return exclusions.stream()
                .map(exclusion -> (s3Path + exclusion))
                .collect(Collectors.toList());
    }

    /**
     * Returns the list of dynamic exclusion prefix patterns
     */
    public static List<String> getPrefixPatterns(final List<String> exclusions) {
        return exclusions.stream()
                .filter(exclusionPath -> isAPrefixGlobPattern(exclusionPath)).collect(Collectors.toList());
    }

    protected static boolean isAPrefixGlobPattern(String input) {
        // Should end with **
        if (!input.endsWith("**")) {
            return false;
        }
        // Drops the trailing ** so the characters before it can be checked.
        input = input.substring(0, input.lastIndexOf("**"));

        // Count the backslashes right before the **; the pattern qualifies only if the count is even
        int numSlashes = 0;
        // With "a\\**" one backslash escapes the first * and the result is false; with two
        // backslashes it is true.
        for (int index = input.length() - 1; index >= 0; index--) {
            if (input.charAt(index) == '\\') {
                numSlashes++;
            } else {
                break;
            }
        }
        return (numSlashes % 2 == 0);
    }
}
