// Stand-in for the AWS SDK's S3 client interface: the four calls the crawler and the certificate import make.
package com.amazonaws.services.s3;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.InputStream;

public interface AmazonS3 {

    ObjectMetadata getObject(GetObjectRequest request, File destination);

    S3Object getObject(String bucket, String key);

    void putObject(String bucket, String key, InputStream input, ObjectMetadata metadata);

    boolean doesObjectExist(String bucket, String key);
}
