// Stand-in for S3 itself: object s3://bucket/key is the file <root>/bucket/key; writing into a file creates its folders.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FolderS3Client implements AmazonS3 {

    private final Path root;

    public FolderS3Client(Path root) {
        this.root = root;
    }

    private Path file(String bucket, String key) {
        return root.resolve(bucket).resolve(key);
    }

    @Override
    public ObjectMetadata getObject(GetObjectRequest request, File destination) {
        S3Object object = getObject(request.getBucketName(), request.getKey());
        try (InputStream in = object.getObjectContent()) {
            Files.createDirectories(destination.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to store s3://" + request.getBucketName() + "/" + request.getKey() + " in " + destination, e);
        }
        return object.getObjectMetadata();
    }

    @Override
    public S3Object getObject(String bucket, String key) {
        Path file = file(bucket, key);
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(Files.size(file));
            return new S3Object(metadata, Files.newInputStream(file));
        } catch (IOException e) {
            throw new AmazonClientException("Unable to read s3://" + bucket + "/" + key, e);
        }
    }

    @Override
    public void putObject(String bucket, String key, InputStream input, ObjectMetadata metadata) {
        Path file = file(bucket, key);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to write s3://" + bucket + "/" + key, e);
        }
    }

    @Override
    public boolean doesObjectExist(String bucket, String key) {
        return Files.isRegularFile(file(bucket, key));
    }
}
