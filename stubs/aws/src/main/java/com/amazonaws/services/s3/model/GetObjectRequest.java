// Stand-in for the AWS SDK's S3 get request: the bucket and key of one object.
package com.amazonaws.services.s3.model;

import lombok.Value;

@Value
public class GetObjectRequest {
    String bucketName;
    String key;
}
