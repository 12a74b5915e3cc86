// Stand-in for the AWS SDK's S3 object metadata: content type and length.
package com.amazonaws.services.s3.model;

import lombok.Data;

@Data
public class ObjectMetadata {
    private String contentType;
    private long contentLength;
}
