// Stand-in for the AWS SDK's S3 object: its metadata and its content.
package com.amazonaws.services.s3.model;

import java.io.InputStream;

import lombok.Value;

@Value
public class S3Object {
    ObjectMetadata objectMetadata;
    InputStream objectContent;
}
