// Stand-in for the AWS SDK's S3 URI: splits s3://bucket/key; no key gives null.
package com.amazonaws.services.s3;

import lombok.Getter;

@Getter
public class AmazonS3URI {

    private static final String PREFIX = "s3://";

    private final String bucket;
    private final String key;

    public AmazonS3URI(String uri) {
        if (!uri.toLowerCase().startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an S3 URI: " + uri);
        }
        String path = uri.substring(PREFIX.length());
        int slash = path.indexOf('/');
        this.bucket = slash < 0 ? path : path.substring(0, slash);
        this.key = slash < 0 || slash == path.length() - 1 ? null : path.substring(slash + 1);
    }
}
