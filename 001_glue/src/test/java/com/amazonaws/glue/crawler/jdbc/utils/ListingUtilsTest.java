/*
 * Pins how ListingUtils.isIncluded reads exclusion patterns under its flag arguments: as plain
 * prefixes, as globs, or as "**" prefix globs. It also pins how prefix patterns are picked out and
 * made relative to the target.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListingUtilsTest {

    @Test
    void plainExclusionsArePrefixes() {
        List<String> exclusions = Arrays.asList("db/public/secret");
        // In plain mode an exclusion is a prefix, so "secret" also drops "secret_archive".
        assertFalse(ListingUtils.isIncluded("db/public/secret_archive", exclusions, "db", false, false, false));
        assertTrue(ListingUtils.isIncluded("db/public/orders", exclusions, "db", false, false, false));
    }

    @Test
    void globExclusionsMatchBelowTheTarget() {
        List<String> exclusions = Arrays.asList("db/public/sec*");
        // In glob mode the pattern must match the whole path: "sec*" drops "db/public/secret" but
        // keeps its column, and it keeps a table of the same name in another schema.
        assertFalse(ListingUtils.isIncluded("db/public/secret", exclusions, "db", true, false, false));
        assertTrue(ListingUtils.isIncluded("db/public/secret/col", exclusions, "db", true, false, false));
        assertTrue(ListingUtils.isIncluded("db/sales/secret", exclusions, "db", true, false, false));
        // In glob mode, a path outside the target "db" throws instead of returning a result.
        assertThrows(RuntimeException.class,
                () -> ListingUtils.isIncluded("other/public/secret", Arrays.asList("x/*"), "db", true, false, false));
    }

    @Test
    void prefixGlobsAreOnlyThoseEndingInTwoStars() {
        // Only patterns ending in two unescaped stars count as prefix patterns: "a*" has one star,
        // and in "x\\**" the first star is escaped.
        List<String> exclusions = Arrays.asList("db/public/**", "db/sales/a*", "db/hr/x\\**");
        assertEquals(Arrays.asList("db/public/**"), ListingUtils.getPrefixPatterns(exclusions));
        assertFalse(ListingUtils.isIncluded("db/public/orders/id", exclusions, "db", false, true, false));
        assertTrue(ListingUtils.isIncluded("db/sales/accounts", exclusions, "db", false, true, false));
        // The leading target "db/" is removed, leaving the pattern relative to the target.
        assertEquals(Arrays.asList("public/**"), ListingUtils.excludePatternsFromExcludePaths("db/", Arrays.asList("db/public/**")));
    }
}
