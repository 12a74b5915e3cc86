// Stand-in for the AWS SDK's session credentials provider: only a type here, the folder-backed S3 needs no credentials.
package com.amazonaws.auth;

public interface AWSSessionCredentialsProvider {
}
