package com.amazonaws.glue.crawler.jdbc.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class S3UtilsTest {

    @Test
    void convertsBetweenUrisAndPaths() {
        assertEquals("s3://bucket/dir/file.csv", S3Utils.toString(S3Utils.toS3URI("bucket", "dir/file.csv")));
        assertEquals("s3://bucket/", S3Utils.toString(S3Utils.toS3URI("bucket")));
        assertEquals("bucket/dir/", S3Utils.toStringWithoutURIPrefix(S3Utils.toS3URI("bucket/dir/")));
        assertEquals("bucket", S3Utils.getBucketFromS3Path("s3://bucket/dir/file.csv"));
        // A string with no scheme and no slash comes back whole as the bucket name.
        assertEquals("bucket", S3Utils.getBucketFromS3Path("bucket"));
        assertEquals("bucket/dir", S3Utils.stripPrefix("S3://bucket/dir"));
        assertEquals("s3://bucket/dir", S3Utils.addPrefix("bucket/dir"));
        assertTrue(S3Utils.isValidS3Path("s3://bucket/dir"));
        assertFalse(S3Utils.isValidS3Path("gcs://bucket/dir"));
    }

    @Test
    void readsLevelsParentsAndNames() {
        // The level counts path segments, and a trailing slash adds none: "/" is 0, "bucket/dir/"
        // is 2 and "bucket/dir/file" is 3.
        assertEquals(0, S3Utils.levelFromS3PathWithoutURI("/"));
        assertEquals(2, S3Utils.levelFromS3PathWithoutURI("bucket/dir/"));
        assertEquals(3, S3Utils.levelFromS3PathWithoutURI("bucket/dir/file"));
        assertEquals("bucket/", S3Utils.parentFromS3PathWithoutURI("bucket/dir/"));
        assertEquals("bucket/dir/", S3Utils.parentFromS3PathWithoutURI("bucket/dir/file"));
        // A single segment has no parent, and the result is the empty string rather than null.
        assertEquals("", S3Utils.parentFromS3PathWithoutURI("bucket"));
        assertEquals("dir", S3Utils.folderNameFromS3Path("bucket/dir/"));
        assertEquals("file", S3Utils.fileNameFromS3Path("bucket/dir/file"));
        assertEquals("bucket/dir", S3Utils.removeS3DelimiterIfPresent("bucket/dir/"));
        assertEquals("bucket/dir", S3Utils.stripLastSlash("bucket/dir/"));
        // Deeper paths sort first, so the three-level "a/b/c" comes before the two-level "a/z"
        // even though 'z' is the larger letter. "a/b" comes after its own child. At equal depth,
        // plain string order decides: "a/b" before "a/c".
        assertTrue(S3Utils.reverseLevelOrderPathCompareTo("a/b/c", "a/z") < 0);
        assertTrue(S3Utils.reverseLevelOrderPathCompareTo("a/b", "a/b/c") > 0);
        assertTrue(S3Utils.reverseLevelOrderPathCompareTo("a/b", "a/c") < 0);
    }
}
